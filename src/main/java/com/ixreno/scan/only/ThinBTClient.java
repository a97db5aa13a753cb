/*
 * Runs repeated Bluetooth LE scans and keeps one list entry per advertising device, keyed by MAC
 * address and shown through CustomList. Each scan callback updates a known entry in place or hands
 * a new entry to mMessageHandler, which adds it on the main thread. Scan_Notify restarts the scan
 * every SCAN_PERIOD and refreshes the list. The same list can be uploaded to a TCP server from a
 * worker thread that works on a copy, saved to or loaded from a CSV file, and a device chosen in
 * DeviceListActivity can be connected over GATT. onCreate must set mHandler and the adapter before
 * onResume calls doDiscovery, and pausing or destroying removes the scan loop.
 */
package com.ixreno.scan.only;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class ThinBTClient extends Activity {
	// Debugging
	private static final String TAG = "BLE_SCAN";
	private static final boolean D = true;

	/**
	 * SendAction uses this characteristic UUID and the service UUID below to find its target on
	 * the connected GATT server.
	 */
	private static final String DEVICE_SOUND_SENSOR_CHARACTERISTIC_UUID = "00002a06-0000-1000-8000-00805f9b34fb";
	
	private static final String DEVICE_SOUND_SENSOR_SERVICE_UUID = "00001802-0000-1000-8000-00805f9b34fb";
	/**
	 * Only onConnectionStateChange changes state: it sets BluetoothState, which SendAction checks,
	 * and starts service discovery once connected. The other callbacks only log.
	 */
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (D) Log.d(TAG, "onDescriptorWrite: " + status);
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (D) Log.d(TAG, "onConnectionStateChange: " + status + " -> " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (D) Log.d(TAG, "Device: " + gatt.getDevice());
				BluetoothState = true;
				// Discovery runs asynchronously, and its result arrives in onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				BluetoothState = false;
	    	}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (D) Log.d(TAG, "onServicesDiscovered received: " + status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (D) Log.d(TAG, "onCharacteristicRead: " + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if (D) Log.d(TAG, "onCharacteristicChanged");
		}

	};
	
	/**
	 * At most one GATT connection is held, because onActivityResult closes the previous one before
	 * connecting again.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	
	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mMessageHandler has cases only for STATE_CHANGE, READ, TCP and PROGRESS_DIALOG_CLOSE, so the
     * other codes do nothing there.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_TCP = 6;
    public static final int MESSAGE_PROGRESS_DIALOG_CLOSE = 7;

	// Key names
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SETNAME_BT = 3;
	/**
	 * This is compared against the result code returned by Result, not against a request code.
	 */
	protected static final int REQUEST_SET_NAME_BT = 6;
	private BluetoothAdapter mBtAdapter;
	/**
	 * Written from the GATT callback and read by SendAction.
	 */
	private boolean BluetoothState = false;

    // Rescan interval in milliseconds.
    private static final long SCAN_PERIOD = 2000;
	/**
	 * Created in onCreate on the main thread, so the runnables posted to it run there.
	 */
	private Handler mHandler;

    ProgressDialog barProgressDialog;
	int send_i;
	/**
	 * Set by the upload thread and read by mMessageHandler when MESSAGE_TCP is handled, so the
	 * dialog shows the value at handling time, not at send time.
	 */
	int progress;
	String kk;
	    
	/**
	 * Scratch reference reused by the scan callback, item clicks and CSV reading.
	 */
	MeterWrapper mw_instance;
	/**
	 * Holds the last row the upload reached, which is also passed with the close message.
	 */
	MeterWrapper mw_instance_tcp;
	MeterWrapper mw_instance_time;
	/**
	 * Backs the adapter directly. Entries are added by mMessageHandler and read_csv_file and
	 * removed by the clear menu item.
	 */
	ArrayList<MeterWrapper> mw_ArrayList = new ArrayList<MeterWrapper>();
	public CustomList adapter;
	ListView list;
	public String server_ip = "192.168.1.28";
	public int port_num = 31000;

	/**
	 * Set true at the start of runTcpClient and false on each exit path, so the send menu item
	 * starts no second upload while one is running.
	 */
	boolean thread_running = false;
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		}
		return super.onKeyDown(keycode, event);
	}
	
	/**
	 * Each run stops and restarts the LE scan, then reposts itself SCAN_PERIOD later, which keeps
	 * the cycle going until stop_scan, onPause or onDestroy removes it. It then refreshes the list
	 * and title.
	 */
	Runnable Scan_Notify = new Runnable() {
		public void run() {
          if(mBtAdapter!=null) {
        	  mBtAdapter.stopLeScan(mLeScanCallback);
          }

          mBtAdapter.startLeScan(mLeScanCallback);
          mHandler.postDelayed(this, SCAN_PERIOD);
	      if(mw_ArrayList.size() > 0) {
	    	  updateList();
	      }
	      // With three tracked devices the title reads "Total: 3".
	      ThinBTClient.this.setTitle("Total: "+ mw_ArrayList.size());
		}
    };
    
    int ggyy = 0;

	String ibeacon_buf = "";
	/**
	 * The flag and hh live in the callback object across calls, so the flag is reset at the start
	 * of every scan.
	 */
	private LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		boolean found_ble_in_mw_ArrayList = false;
		String hh;

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
		// Example iBeacon scan record:
		//    0  1  2  3  4  5  6  7  8  9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41 42 43 44 45 46 47 48 49 50 51 52 53 54 55 56 57 58 59 60 61 62 63 64 65 66 67
		// 1e 02 01 06 1a ff 4c 00 02 15 37 a9 5c a9 22 09 49 cd a8 99 9d 2a 8a 1e 6d b5 00 49 00 00 00 00 60 9b 9a 9d 9e 9f a0 9f 9e 9e a0 a2 00 00 00 ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff
			int i;
		    // ibeacon_buf is a shared field, so it is emptied before each record is formatted.
		    ibeacon_buf = "";
			// Copies scanRecord[0]-5 bytes from offset 6 as two-digit hex plus a space. With a
			// first byte of 10, offsets 6 to 10 are formatted into 15 characters. The second bound
			// stops at the array end, and a first byte above 127 reads as negative, so nothing is
			// copied.
			for(i=0;i<scanRecord[0]-5 && 6+i<scanRecord.length;i++)
			{			
				ibeacon_buf += String.format("%02x ", scanRecord[6+i]);
			}
			Log.d("i", ibeacon_buf);

			found_ble_in_mw_ArrayList = false;
			// Linear search by MAC address. A match is updated in place and re-timed, and the
			// return keeps it from being added again.
			for(i=0;i<mw_ArrayList.size();i++) {			
				mw_instance = mw_ArrayList.get(i);
				if(mw_instance.mac.equals(device.getAddress()))
				{
					found_ble_in_mw_ArrayList = true;
					// 用已經存在的instance mw_instance
					mw_instance.rssi_str  = String.format("RSSI = %d", rssi);
					mw_instance.scanedtimes ++;
					mw_instance.scaned_times = String.format("%d", mw_instance.scanedtimes);
					// The name is taken again on every sighting, so a later scan can replace it.
					mw_instance.name = device.getName();
				    update_time(i);
					return;
				}				
			}//end for(i=0;i<mw_ArrayList.size();i++)

			// If found device but not in mw_ArrayList, add to mw_ArrayList.
			if(!found_ble_in_mw_ArrayList)
			{					
					// scanedtimes keeps the MeterWrapper default here, and scaned_times is
					// formatted from that value.
					mw_instance = new MeterWrapper();	
					mw_instance.rssi_str  = String.format("RSSI = %d", rssi);					
					mw_instance.record_hex = ibeacon_buf;
					mw_instance.mac = device.getAddress();
					mw_instance.name = device.getName();
					mw_instance.scaned_times = String.format("%d", mw_instance.scanedtimes);
					// The new entry is not added here. The handler adds it to mw_ArrayList on the
					// main thread, where the adapter is also notified and the sighting's time is
					// stamped on it. Until that message runs, the list does not hold this device.
					mMessageHandler.obtainMessage(MESSAGE_READ, 1, -1, mw_instance).sendToTarget();		
			}//end of if(!found_ble_in_mw_ArrayList)
		}
	 };

	/**
	 * Built while the activity is constructed, so it uses the main thread's looper and its cases
	 * run on the UI thread.
	 */
	public final Handler mMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// Only logs; no state changes.
				Log.i("BLE_SCAN", "Vibrator>>>>>>>>>>>>>>>>>>>>..");
				break;
			case MESSAGE_READ:
				Log.i("BLE_SCAN", "MESSAGE_READ>>>>>>>>>>>>>>>>>>>.."+msg.obj);
				// A device that advertised again before its entry was added is counted, not listed twice
				for (MeterWrapper known : mw_ArrayList) {
					if (known.mac.equals(((MeterWrapper) msg.obj).mac)) {
						known.scaned_times = String.format("%d", ++known.scanedtimes);
						return;
					}
				}
				// The new entry is last, so its index is size-1. With two entries already present,
				// index 2 gets the timestamp before the adapter redraws.
				mw_ArrayList.add((MeterWrapper) msg.obj);
				update_time(mw_ArrayList.size()-1);
				adapter.notifyDataSetChanged();
				break;
			case MESSAGE_TCP:
				// Applies the current percentage to the dialog made by launchBarDialog.
				barProgressDialog.setProgress(progress);
				
				Log.i("BLE_SCAN", "MESSAGE_TCP>>>>>>>>>>>>>>>>>>>.. "+ progress);
				break;
			case MESSAGE_PROGRESS_DIALOG_CLOSE:
				// Dismissal is scheduled 300 ms later on mHandler instead of at once.
				mHandler.postDelayed(Close_Dialog, 300);
				
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Dismisses the dialog that launchBarDialog created for the current upload.
	 */
	Runnable Close_Dialog = new Runnable() {
		public void run() {
          barProgressDialog.dismiss();
        }
    };
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		
        // Passes the current server IP to Result under the key "name". The new value returns
        // through onActivityResult with REQUEST_SETNAME_BT.
        case R.id.action_car:
        	// Launch the Result activity to set the server IP
            Intent serverIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("name", server_ip);
            serverIntent.putExtras(bundle);

            serverIntent.setClass(ThinBTClient.this, Result.class);
            startActivityForResult(serverIntent, REQUEST_SETNAME_BT);
			return true;
		case R.id.connect:
			// Launch DeviceListActivity to pick a device to connect to
			startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.scan:
			// Start scanning for BLE devices
			doDiscovery();
			return true;
		case R.id.stop_scan:
			// The pending restart is removed first, or Scan_Notify would start the scan again
			// within SCAN_PERIOD.
			if(mBtAdapter!=null) 
			{
        	  mHandler.removeCallbacks(Scan_Notify);
      		  mBtAdapter.cancelDiscovery();
      		  mBtAdapter.stopLeScan(mLeScanCallback); 
      		  setTitle(R.string.app_name);
			}
			return true;
		// Network I/O runs on a worker thread because Android rejects it on the main thread.
		case R.id.send:
			ggyy = 1;
			if(thread_running==false) {
		    	Thread thread = new Thread(){
		    		public void run() {
		    			runTcpClient(); 					
		    		}
		    	};
		    	
		   		thread.start();
				// This runs on the main thread before any queued MESSAGE_TCP is handled, so the
				// dialog exists when the first progress update arrives.
				launchBarDialog();
			}		
			return true;
		case R.id.clear:
			// Scan_Notify only refreshes a non-empty list, so this explicit refresh is what shows
			// the emptied list.
			mw_ArrayList.clear();
			updateList();
			return true;
		// These items break instead of returning true, so the item also reaches the superclass
		// handler.
		case R.id.write_file:
			  write_csv_file();
			  break;

		case R.id.read_file:    
			  read_csv_file(); 
			  break;
		case R.id.about:
			Toast.makeText(this, R.string.version, Toast.LENGTH_LONG).show();
			AdBuddiz.showAd(this);
			break;
		case R.id.exit:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the window layout
		setContentView(R.layout.main);

		SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);    
	    // Restores the IP that onPause stored under LAUNCH_IP, with a built-in default on first
	    // launch.
	    server_ip = settings.getString("LAUNCH_IP", "192.168.1.28"); 

	    AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);
		AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
		AdBuddiz.cacheAds(this);

		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	     // Initializes Bluetooth adapter.
	     mHandler = new Handler();
	     
		     mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		        // If the adapter is null, then Bluetooth is not supported
		        if (mBtAdapter == null) {
		            Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
		        	Log.e(TAG, "Bluetooth not enabled");
		            // Returning here leaves adapter and list unset, so no scan starts and the list
		            // refreshes check for a null adapter.
		            return;
		        }
	     
			// The adapter holds mw_ArrayList itself, so notifyDataSetChanged after any change is
			// what redraws the rows.
			adapter = new CustomList(this, mw_ArrayList);
			adapter.setCallback(this);		    
			list=(ListView)findViewById(R.id.list);
			list.setAdapter(adapter);
		    list.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,	View view, int position, long id) {
					Log.d("jolly12", "onItemLongClick = " +position);
					// Returning false leaves the long press unconsumed.
					return false;
				}
		    });
		    
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			      @Override
			      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {		    	  
					  // Looks up the entry by its position, which matches the adapter order
					  // because both use the same list.
					  mw_instance = mw_ArrayList.get(position);
			    	  Toast.makeText(ThinBTClient.this, "You Clicked at " +mw_instance.name, Toast.LENGTH_SHORT).show();
			    	  
			    	  Log.d("jolly1", "onItemClick = " + position);
			      }
			    });		
        }
			

	@Override
	public void onStart() {
		super.onStart();
		if(D) Log.d(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            // The result of this request is ignored in onActivityResult, and scanning is started
            // by onResume either way.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

	}

	@Override
	public void onResume() {
		if(D) Log.e(TAG, "-- onResume --");
		super.onResume();
	    // Paired with the stop in onPause, so scanning runs only while the activity is in the
	    // foreground.
	    doDiscovery();
	}
	@Override
	public void onPause() {
		if(D) Log.e(TAG, "-- onPause --");
		super.onPause();
  	  // Stops both the active scan and the restart loop, so no callback re-arms scanning in the
  	  // background.
  	  if(mBtAdapter!=null) {
        	  mBtAdapter.cancelDiscovery();
        	  mBtAdapter.stopLeScan(mLeScanCallback); 
        	  mHandler.removeCallbacks(Scan_Notify);		        	  
      }
	  // Stores a timestamp string and the current server IP. commit writes them synchronously
	  // before onPause returns.
	  Date date = new Date(System.currentTimeMillis());
      SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
	  SharedPreferences.Editor editor = settings.edit(); 
	  editor.putString("LAUNCH_DATE", date.toString());
	  editor.putString("LAUNCH_IP", server_ip);
      editor.commit();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {

				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				BluetoothDevice device = mBtAdapter.getRemoteDevice(address);

				if(mBluetoothGatt != null) {
					// Closes the old connection before a new one replaces the reference.
					mBluetoothGatt.close();
				}
				
				// autoConnect is false, so this is a direct connection attempt, and
				// mBluetoothGattCallback receives its state changes.
				mBluetoothGatt = device.connectGatt(this, false, mBluetoothGattCallback);
				Toast.makeText(this, "connected to " + address,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case REQUEST_ENABLE_BT:
			break;
		case REQUEST_SETNAME_BT:
			// When the Result activity returns with a new server IP
			if (resultCode == REQUEST_SET_NAME_BT) {
			    Bundle extras = data.getExtras();
			    Toast.makeText(this, extras.getString("set_ip"), Toast.LENGTH_SHORT).show();
				server_ip = extras.getString("set_ip");
				 Log.d(TAG, "server_ip: " + server_ip);
			}
			break;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		AdBuddiz.onDestroy();
		if(mBtAdapter!=null) {
			  mBtAdapter.cancelDiscovery();
			  mBtAdapter.stopLeScan(mLeScanCallback); 
	  	      mHandler.removeCallbacks(Scan_Notify);
	        }
	}

	/**
	 * Starts a scan at once and schedules the first Scan_Notify restart SCAN_PERIOD later.
	 */
	private void doDiscovery() {
		if(D) Log.d(TAG, "doDiscovery()");
		// Without a Bluetooth adapter there is nothing to scan with
		if (mBtAdapter == null) return;

        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
		// Removing any pending restart first means repeated calls, such as the scan item plus
		// onResume, still leave a single loop.
		mHandler.removeCallbacks(Scan_Notify);
		if (mBtAdapter.isDiscovering()) {
    		// Cancels a classic discovery if one is running.
    		mBtAdapter.cancelDiscovery();
		}
  	    mBtAdapter.startLeScan(mLeScanCallback); 
  	    mHandler.postDelayed(Scan_Notify, SCAN_PERIOD);
	}
	// Writes a single byte to the sound sensor characteristic
	private void SendAction(byte action) {
		try{
		   if(BluetoothState)	
		   {
			  BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID.fromString(DEVICE_SOUND_SENSOR_SERVICE_UUID)).
			          getCharacteristic(UUID.fromString(DEVICE_SOUND_SENSOR_CHARACTERISTIC_UUID));
			     
			  characteristic.setValue(new byte[]{action});
			  mBluetoothGatt.writeCharacteristic(characteristic);
		   }
		} catch(Exception e) {}
	}
	private void updateList() {
		// Posts to the UI thread, so callers on other threads can use it. A null adapter is
		// skipped.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				if (adapter != null) adapter.notifyDataSetChanged();
		    }
		});
	}
	/**
	 * Opens a fresh socket per row and writes only that row's name, with 5 s limits on connect and
	 * read. A row with a null name still connects but sends nothing. outMsg is only logged.
	 */
	private void runTcpClient() {
		try {
			thread_running = true;
			// Sends the rows listed when the upload starts, since the main thread may clear or add
			// to the list while it runs.
			ArrayList<MeterWrapper> rows = new ArrayList<MeterWrapper>(mw_ArrayList);
			for(int send_i=0;send_i<rows.size();send_i++) {

				// Percentage of rows started. With four rows it steps 0, 25, 50, 75, and the line
				// after the loop sets 100.
				progress = (send_i*100)/(rows.size());
				// Connect
				Socket s = new Socket();
				s.setSoTimeout(5000);
		   		s.connect(new InetSocketAddress(server_ip, port_num), 5000);
	 			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
	 			
	 			String outMsg = "progress k = " + progress + System.getProperty("line.separator");
	 		   	mw_instance_tcp = rows.get(send_i);
	 			if(mw_instance_tcp!=null && mw_instance_tcp.name!=null) {
					out.write(mw_instance_tcp.name);
					out.flush();
		       		Log.e("rreee","sent: " + outMsg);
		 			mMessageHandler.obtainMessage(MESSAGE_TCP, 1, -1, mw_instance_tcp).sendToTarget();	   									
	 			}
				out.close();
				s.close();
		   	
			}
			progress = 100;
  			// Closing is requested after the final 100, so the last shown value can be full.
  			mMessageHandler.obtainMessage(MESSAGE_PROGRESS_DIALOG_CLOSE, 1, -1, mw_instance_tcp).sendToTarget();	   									
			runOnUiThread(new Runnable() {
		  		 public void run() {
		  	   		Toast.makeText(ThinBTClient.this, "OK send finish",
		  	  		    	     Toast.LENGTH_SHORT).show();
		  		 }
		  	});
			thread_running = false;
			Log.i("runTcpClient", "runTcpClient 881 881 ");
		} catch(UnknownHostException e) {
  		    thread_running = false;
  			mMessageHandler.obtainMessage(MESSAGE_PROGRESS_DIALOG_CLOSE, 1, -1, mw_instance_tcp).sendToTarget();
			runOnUiThread(new Runnable() {
	  		 public void run() {
	  	   		Toast.makeText(ThinBTClient.this, "connection refused",
	  	  		    	     Toast.LENGTH_SHORT).show();
	  		 }
	  	});
			e.printStackTrace();
		} catch (IOException e) {
		    // Every failure path clears the running flag and closes the dialog, which allows
		    // another upload to start.
		    ggyy = 1;
		    thread_running = false;
  			mMessageHandler.obtainMessage(MESSAGE_PROGRESS_DIALOG_CLOSE, 1, -1, mw_instance_tcp).sendToTarget();	   									

			runOnUiThread(new Runnable() {
		  		 public void run() {
		  	   		Toast.makeText(ThinBTClient.this, "Failed upload",
		  	  		    	     Toast.LENGTH_SHORT).show();
		  		 }
		  	});
			e.printStackTrace();
		}
	}
	/**
	 * The range of 0 to 100 matches the percentages runTcpClient computes.
	 */
	public void launchBarDialog() {
	        barProgressDialog = new ProgressDialog(ThinBTClient.this);
	        barProgressDialog.setTitle("Uploading Beacon data ...");
	        barProgressDialog.setMessage("Uploading in progress ...");
	        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        barProgressDialog.setProgress(0);
	        barProgressDialog.setMax(100);
	        barProgressDialog.show();
    }
	
	/**
	 * Stamps the entry at index i with the current local time and builds its display string.
	 */
	private void update_time(int i) {
    	// A negative index returns without touching the list.
    	if(i < 0)
    		return;

    	Calendar c = Calendar.getInstance();
        mw_instance_time = mw_ArrayList.get(i);
        mw_instance_time.ss  = c.get(Calendar.SECOND);
        mw_instance_time.mm  = c.get(Calendar.MINUTE);
        // HOUR_OF_DAY gives 0 to 23, not a 12-hour value.
        mw_instance_time.hh  = c.get(Calendar.HOUR_OF_DAY); //HOUR 12時
        mw_instance_time.date  = c.get(Calendar.DATE);
        mw_instance_time.month  = c.get(Calendar.MONTH);
        // Stored but not used in the display string.
        mw_instance_time.day  = c.get(Calendar.DAY_OF_WEEK);
        mw_instance_time.year  = c.get(Calendar.YEAR);          
        // Zero-padded: 9 h 5 min 7 s gives "09:05:07".
        mw_instance_time.current_time_date = String.format("%02d:%02d:%02d", mw_instance_time.hh, mw_instance_time.mm, mw_instance_time.ss);                
        // Calendar months start at 0, so January is stored as 0 and shown as 01.
        mw_instance_time.current_time_date += String.format("   %d/%02d/%02d", mw_instance_time.year, (mw_instance_time.month+1), mw_instance_time.date);
       }

	/**
	 * Reads <external storage>/<app_name>/myfile.csv and replaces the list with its rows. If the
	 * file can't be opened, the method returns before clearing, so the current list stays.
	 */
	private void read_csv_file() {
		Resources res = getResources();
		File myDataPath;
	 	File SDCardpath;
		
		SDCardpath = Environment.getExternalStorageDirectory();
		myDataPath = new File(SDCardpath.getAbsolutePath() + "/"+ res.getString(R.string.app_name));
		
		CSVReader reader = null ;
		try {
			reader = new CSVReader(new FileReader(myDataPath.getAbsolutePath() + "/myfile.csv"));
		} catch (FileNotFoundException e) {
			Toast.makeText(this, myDataPath.getAbsolutePath() + "/myfile.csv" + " open failed",  Toast.LENGTH_SHORT).show();		
			e.printStackTrace();
			return;
		}
		// The list is cleared only once the file is open, so the rows read replace the current
		// entries.
		mw_ArrayList.clear();
		String[] nextLine ;
		try {
			while ((nextLine = reader.readNext()) != null) {
			                           // nextLine[] is an array of values from the line
			    mw_instance = new MeterWrapper();

			    // The column order matches write_csv_file: MAC, name, time text, RSSI text and
			    // scan count.
			    mw_instance.mac  = nextLine[0];
			    mw_instance.name   = nextLine[1];
			    mw_instance.current_time_date = nextLine[2];			
			    mw_instance.rssi_str = nextLine[3];
			    mw_instance.scaned_times   = nextLine[4];
			    // Column 4 is parsed again as a number so later sightings can keep counting from
			    // it.
			    mw_instance.scanedtimes  = Integer.valueOf(nextLine[4]);
			    mw_ArrayList.add(mw_instance);
			    
			    System.out.println(nextLine[0] + "#" + nextLine[1] + "#" + nextLine[2] + "#" + nextLine[3] + "#" + nextLine[4]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The reader is closed whether or not reading failed.
			try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
	/**
	 * Writes every entry as five CSV columns to myfile.csv under the app folder on external
	 * storage. An empty list writes nothing.
	 */
	private void write_csv_file() {
		 
		if (mw_ArrayList.size() <= 0)
			return;
		Resources res = getResources();
 		File myDataPath;
 		File SDCardpath;
		// When external storage is removed, nothing is written and no message is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			
		}
		else {
			try{
				SDCardpath = Environment.getExternalStorageDirectory();
				myDataPath = new File(SDCardpath.getAbsolutePath() + "/"+ res.getString(R.string.app_name));			
				// Creates the app folder on first use so the writers below can open their files.
				if(!myDataPath.exists()) {
					myDataPath.mkdirs();
				}
				
					// Writes a small test.txt file to the same folder before the CSV.
					FileWriter myFile = new FileWriter(myDataPath.getAbsolutePath() + "/test.txt");
					myFile.write("write test.txt");
					myFile.close();

				CSVWriter writer = new CSVWriter(new FileWriter(myDataPath.getAbsolutePath() + "/myfile.csv"), ',');
				for(int i=0;i<mw_ArrayList.size();i++) {	
					MeterWrapper mw = mw_ArrayList.get(i);						
					//Write the record to file			    	
					String[] entries = {mw.mac, mw.name, mw.current_time_date, mw.rssi_str, mw.scaned_times};
					// One row per entry, in list order, so read_csv_file restores the same order.
					writer.writeNext(entries);
			    }
				writer.close();
				
				// Shows the path written. An IOException skips this message and is only printed.
				Toast.makeText(this, myDataPath.getAbsolutePath() + "/myfile.csv",  Toast.LENGTH_SHORT).show();		
					
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
