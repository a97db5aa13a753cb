package com.ixreno.scan.only;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Lists BLE devices found by a repeating LE scan, together with their RSSI
 * and the raw bytes of their scan record.
 */
public class DeviceListActivity extends Activity {
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;
    private Handler mHandler;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    
    private static final long SCAN_PERIOD = 5000;
    Button scanButton;
    boolean scanning=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature above must run before setContentView, or Android throws.
        setContentView(R.layout.device_list);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        scanButton = (Button) findViewById(R.id.button_scan);
        // The screen starts scanning straight away, so the button first offers to stop.
        scanButton.setText(R.string.stop_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
      	    if (scanning==true){//stop scan
      		  scanButton.setText(R.string.button_scan);
      		  setProgressBarIndeterminateVisibility(false);
      		  // Pending restarts are dropped so Scan_Notify cannot start scanning again after a
      		  // stop.
      		  mHandler.removeCallbacks(Scan_Notify);
      		  if (mBtAdapter != null) {
      		    	mBtAdapter.cancelDiscovery();
      		    	mBtAdapter.stopLeScan(mLeScanCallback);
      		  }
      		  invalidateOptionsMenu();
      		  scanning=false;
      	    }else{
      	    	scanButton.setText(R.string.stop_scan);      	    		
      	    	scanning=true; 
      	    	// doDiscovery posts a new Scan_Notify. The stop branch cleared the old one, so
      	    	// only one restart chain runs.
      	    	doDiscovery(); 
      	       	mNewDevicesArrayAdapter.clear();
      	       	mNewDevicesArrayAdapter.notifyDataSetChanged();          	    	
      	    }
          }
        });
        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        // A tap returns the row's address, the start of its second line, to the caller
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String info = mNewDevicesArrayAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info.split("\n")[1].substring(0, 17));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Must come after mBtAdapter is set, because doDiscovery dereferences it.
        doDiscovery();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        mHandler.removeCallbacks(Scan_Notify);
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }
    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()");
        // Without a Bluetooth adapter there is nothing to scan with
        if (mBtAdapter == null) return;
        // Indicate scanning in the title
    	    setProgressBarIndeterminateVisibility(true);
            setTitle(R.string.scanning);
        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBtAdapter.startLeScan(mLeScanCallback);
        // The first restart comes after 5000 ms. Scan_Notify then repeats on its own.
        mHandler.postDelayed(Scan_Notify, SCAN_PERIOD);
    }

    // Posted to mHandler on the main thread: restarts the LE scan and reschedules itself
    Runnable Scan_Notify = new Runnable() {
	   @Override
	   public void run()
	   {
		   // The progress indicator is hidden on the first restart and is not shown again while
		   // the loop keeps scanning.
		   setProgressBarIndeterminateVisibility(false);

	       if (mBtAdapter != null) {
	           mBtAdapter.cancelDiscovery();
	           mBtAdapter.stopLeScan(mLeScanCallback);
	       }
	       invalidateOptionsMenu();
		   mBtAdapter.startLeScan(mLeScanCallback);
		   // Later restarts come every 5000 - 2000 = 3000 ms.
		   mHandler.postDelayed(this, SCAN_PERIOD-2000);


	   }
    };
    
    
    String ibeacon_buf="";
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        String hh;
 
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Hex dump of the scan record bytes following the first advertising header, built per call
        // because a binder thread may report the next advertisement before the UI runnable runs
        String ibeacon_buf="";
        // scanRecord[0] is a signed byte, so values over 127, or under 6, give a count of zero or
        // less and nothing is dumped. Example: scanRecord[0]=30 with a 62-byte record gives
        // min(25, 56) = 25 bytes, indexes 6 to 30.
        int count = (scanRecord != null && scanRecord.length > 0)
                ? Math.min(scanRecord[0] - 5, scanRecord.length - 6) : 0;
        for(int i=0;i<count;i++){
        	Log.d("h",String.format("scanRecord[%d]=0x%02x",i+6, scanRecord[i+6]));
        	ibeacon_buf+=String.format("%02x ", scanRecord[i+6]);
        }
        Log.d("i",ibeacon_buf);
        final String record_hex = ibeacon_buf;
            // Adapter changes are posted to the UI thread because onLeScan is not guaranteed to
            // run on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Unnamed devices are skipped. Every report adds a new row, so the same device
                	// appears once per advertisement.
                	if (device.getName()!=null) {
                	    Log.d("ttttttttttttttttt",device.getName());

						mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress() +
					               String.format("  RSSI=%d", rssi) +"\n"+
                    			   record_hex );
						hh = mNewDevicesArrayAdapter.getItem(0);
						hh  += "1";
					         mNewDevicesArrayAdapter.notifyDataSetChanged();  
                	}
                }
            });
        }
    };
    
}
