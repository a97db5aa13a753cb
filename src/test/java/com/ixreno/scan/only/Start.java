/*
 * Runs the app for a person to watch rather than to test it. The launcher class is looked up from
 * the manifest when the test runs, so whichever activity the manifest names is the one started.
 */
package com.ixreno.scan.only;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its host does, for the README's start command:
 * mvn -q test -Dtest=Start -Ddevices="AA:BB:CC:DD:EE:01,Sensor,-60;AA:BB:CC:DD:EE:02,Tag,-72"
 * It turns Bluetooth on, launches the manifest's launcher activity, hands the LE advertisement of
 * each device given to the callback that the app registered, lets one 2 s rescan pass, and
 * prints the title and each row of the list. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws ClassNotFoundException {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixreno.scan.only");
		// The class name comes from the package manager's launch intent, not from a fixed
		// reference in the code.
		String launcher = launch.getComponent().getClassName();
		// asSubclass throws ClassCastException if the launcher class is not an Activity. The
		// launch intent is passed on, so the activity sees the same intent its host would send.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

		byte[] record = new byte[] {0x1e, 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
		// The devices property holds entries separated by ";", each "mac,name,rssi". For example,
		// "AA:BB:CC:DD:EE:01,Sensor,-60" gives the name Sensor and rssi -60. With no property set,
		// the split yields one empty string, which the next line skips.
		for (String given : System.getProperty("devices", "").split(";")) {
			if (given.trim().isEmpty()) continue;
			// An entry with fewer than three fields throws ArrayIndexOutOfBoundsException, and an
			// rssi that is not a number throws NumberFormatException.
			String[] f = given.split(",");
			BluetoothDevice device = bt.getRemoteDevice(f[0].trim());
			shadowOf(device).setName(f[1].trim());
			for (BluetoothAdapter.LeScanCallback callback : shadowOf(bt).getLeScanCallbacks()) {
				callback.onLeScan(device, Integer.parseInt(f[2].trim()), record);
			}
		}
		// Runs the main-looper tasks due within 2 s of fake time, including anything the app
		// scheduled after the reports.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

		System.out.println(activity.getTitle());
		ListView list = activity.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row. The casts assume each row is
			// a ViewGroup whose children are all TextViews, whose texts are joined with " | ".
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			StringBuilder line = new StringBuilder();
			for (int c = 0; c < row.getChildCount(); c++) {
				View v = row.getChildAt(c);
				if (c > 0) line.append(" | ");
				line.append(((TextView) v).getText());
			}
			System.out.println(line);
		}
	}
}
