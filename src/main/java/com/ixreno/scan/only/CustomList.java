/*
 * Turns a list of MeterWrapper items into rows of a ListView for the ThinBTClient screen. Each row
 * shows the item's RSSI string, time and date, scan count, MAC and name. Items are read by
 * position from the same list the caller keeps in meters.
 */
package com.ixreno.scan.only;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomList extends ArrayAdapter<MeterWrapper> {
	public final ThinBTClient context;
	public final ArrayList<MeterWrapper> meters;
    private ThinBTClient callback;
    private static final int REQUEST_SETNAME_BT = 3;
	public CustomList(ThinBTClient context, ArrayList<MeterWrapper> meters) {
        
		// The list is handed to ArrayAdapter as is, so meters and the adapter share the same items.
		super(context, R.layout.list_single, meters);
		this.context = context;
		this.meters = meters;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A new row is inflated from list_single on every call, and the passed-in view is not
		// reused.
		View rowView = context.getLayoutInflater().inflate(R.layout.list_single, null, true);
		MeterWrapper item = getItem(position);
		TextView txtRssi = (TextView) rowView.findViewById(R.id.textView1);
        txtRssi.setText(item.rssi_str);
        TextView txtTime = (TextView) rowView.findViewById(R.id.txt);
        txtTime.setText(item.current_time_date);
        // Shows the string scaned_times rather than the int scanedtimes, because setText with an
        // int looks up a string resource id.
        TextView txtCount = (TextView) rowView.findViewById(R.id.scanedtimes);
        txtCount.setText(item.scaned_times);
        TextView txtMac = (TextView) rowView.findViewById(R.id.txt_sapce);
        txtMac.setText(item.mac);
        TextView txtName = (TextView) rowView.findViewById(R.id.meter_name);
        txtName.setText(item.name);
		return rowView;
	}
	
	public void setCallback(ThinBTClient callback){
		this.callback=callback;
	}
}
