package com.ixreno.scan.only;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter for meter entries. Each row shows the display strings of one MeterWrapper.
 */
public class CustomList extends ArrayAdapter<MeterWrapper> {
	public final ThinBTClient context;
	public final ArrayList<MeterWrapper> web;
    private ThinBTClient callback;
    private static final int REQUEST_SETNAME_BT = 3;
	public CustomList(ThinBTClient context, ArrayList<MeterWrapper> web) {
        
		// The list is handed to ArrayAdapter as is, so web and the adapter share the same items.
		super(context, R.layout.list_single, web);
		this.context = context;
		this.web = web;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view is never reused. With a null
		// root, the attach flag has no effect.
		View rowView = context.getLayoutInflater().inflate(R.layout.list_single, null, true);
		MeterWrapper item = getItem(position);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.textView1);
        txtTitle.setText(item.vol_hz);
        TextView txtTitle1 = (TextView) rowView.findViewById(R.id.txt);
        txtTitle1.setText(item.current_time_date);
        TextView txtTitle2 = (TextView) rowView.findViewById(R.id.scanedtimes);
        txtTitle2.setText(item.scaned_times);
        TextView txtTitle3 = (TextView) rowView.findViewById(R.id.txt_sapce);
        txtTitle3.setText(item.mac);
        TextView txtTitle4 = (TextView) rowView.findViewById(R.id.meter_name);
        txtTitle4.setText(item.name);
		return rowView;
	}
	
	public void setCallback(ThinBTClient callback){
		this.callback=callback;
	}
}
