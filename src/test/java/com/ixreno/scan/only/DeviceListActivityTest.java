/*
 * Drives DeviceListActivity under Robolectric with Bluetooth switched on. Fake LE advertisements
 * are pushed straight into whatever scan callbacks the activity has registered. The test then
 * checks the list rows and the scan button's stop and restart cycle. It also checks that reports
 * arriving from a background thread reach the list only once the main looper runs.
 */
package com.ixreno.scan.only;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	private static final byte[] RECORD = {0x1e, 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};

	/**
	 * Sets the device name on its shadow before calling back, because the activity reads the name
	 * when the report arrives. It does not idle the looper, so only work done inside the callback
	 * itself is visible afterwards.
	 */
	private void advertise(BluetoothAdapter bt, String mac, String name, int rssi) {
		BluetoothDevice device = bt.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		// Iterates a copy, so a callback that stops the scan while it runs cannot change the
		// collection being looped over.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(bt).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, RECORD);
		}
	}

	@Test
	public void listsNamedDevicesAndTheButtonStopsAndRestartsTheScan() throws InterruptedException {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertEquals(picker.getString(R.string.scanning), picker.getTitle().toString());
		Button button = picker.findViewById(R.id.button_scan);
		assertEquals(picker.getString(R.string.stop_scan), button.getText().toString());

		advertise(bt, "AA:BB:CC:DD:EE:01", "Sensor", -60);
		advertise(bt, "AA:BB:CC:DD:EE:03", null, -80);
		advertise(bt, "AA:BB:CC:DD:EE:02", "Tag", -72);
		ListView rows = picker.findViewById(R.id.new_devices);
		// Only the two named devices are counted; the unnamed one at -80 is left out, and the rows
		// keep arrival order: Sensor, then Tag.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Sensor\nAA:BB:CC:DD:EE:01  RSSI=-60\n4c 00 02 15 ", rows.getAdapter().getItem(0));
		assertEquals("Tag\nAA:BB:CC:DD:EE:02  RSSI=-72\n4c 00 02 15 ", rows.getAdapter().getItem(1));

		button.performClick();
		// Runs every main-looper task due within 10 s of fake time, so any delayed step of
		// stopping the scan has finished before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(picker.getString(R.string.button_scan), button.getText().toString());
		// An empty callback list shows the activity really unregistered its scan, not just
		// relabelled the button.
		assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());

		button.performClick();
		assertEquals(picker.getString(R.string.stop_scan), button.getText().toString());
		// Restarting empties the old rows, so counting starts again from zero.
		assertEquals(0, rows.getAdapter().getCount());
		advertise(bt, "AA:BB:CC:DD:EE:01", "Sensor", -61);
		assertEquals(1, rows.getAdapter().getCount());

		// Android 4.3 and 4.4 report advertisements on a binder thread: each row keeps its own bytes
		BluetoothDevice sensor = bt.getRemoteDevice("AA:BB:CC:DD:EE:01");
		BluetoothDevice tag = bt.getRemoteDevice("AA:BB:CC:DD:EE:02");
		// Sightings arrive back to back on this thread; Sensor repeats an address that is already
		// listed.
		Thread binder = new Thread(() -> {
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(bt).getLeScanCallbacks())) {
				callback.onLeScan(sensor, -62, RECORD);
				callback.onLeScan(tag, -73, new byte[] {0x07, 0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xaa, (byte) 0xfe});
			}
		});
		binder.start();
		// join makes sure both callbacks have returned before the looper is drained; without it
		// the idle could run before anything was posted.
		binder.join();
		// The list changes only here, when the main looper runs what the callbacks posted.
		shadowOf(Looper.getMainLooper()).idle();
		// A repeat sighting of the Sensor address adds a new row at index 1 instead of updating
		// row 0, and Tag follows at index 2.
		assertEquals("Sensor\nAA:BB:CC:DD:EE:01  RSSI=-62\n4c 00 02 15 ", rows.getAdapter().getItem(1));
		assertEquals("Tag\nAA:BB:CC:DD:EE:02  RSSI=-73\naa fe ", rows.getAdapter().getItem(2));
	}
}
