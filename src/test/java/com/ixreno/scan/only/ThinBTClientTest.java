/*
 * Exercises ThinBTClient's main screen under Robolectric: scanning, every menu action, the
 * server-address round trip through Result, uploads, CSV save and load, and picking a device to
 * connect. Every test starts with a freshly enabled adapter. Fake advertisements are pushed into
 * the registered scan callbacks, and then the main looper is drained so that posted list updates
 * have landed. Rows are read back by view id. Upload and file tests read outcomes mostly from the
 * latest toast. Tests that involve other screens build those activities from the exact intent
 * ThinBTClient started and feed their results back by hand.
 */
package com.ixreno.scan.only;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThinBTClientTest {
	/**
	 * A is always advertised before B, so the tests expect A in row 0 and B in row 1.
	 */
	private static final String A = "AA:BB:CC:DD:EE:01";
	private static final String B = "AA:BB:CC:DD:EE:02";
	private static final byte[] RECORD = {0x1e, 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};

	private BluetoothAdapter bt;

	/**
	 * Runs before each test, so every launch finds Bluetooth on unless the test turns it off.
	 */
	@Before
	public void bluetoothOn() {
		bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
	}

	/**
	 * setup() takes the activity through creation to a resumed, visible state, so a scan started
	 * at launch is already registered.
	 */
	private ThinBTClient launch() {
		return Robolectric.buildActivity(ThinBTClient.class).setup().get();
	}

	/**
	 * Unlike a bare callback, this drains the main looper afterwards, so updates the app posts
	 * from the callback are in the list before the caller checks.
	 */
	private void advertise(String mac, String name, int rssi) {
		BluetoothDevice device = bt.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(bt).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, RECORD);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of one row: RSSI, time, count, MAC, name. */
	private String[] row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.list);
		// A null convertView builds a fresh row view, so the texts reflect the adapter's current
		// data.
		View view = list.getAdapter().getView(position, null, list);
		int[] ids = {R.id.textView1, R.id.txt, R.id.scanedtimes, R.id.txt_sapce, R.id.meter_name};
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ((TextView) view.findViewById(ids[i])).getText().toString();
		}
		return texts;
	}

	private int rows(Activity activity) {
		return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
	}

	/** Sets the server address the way a person does: Set server IP, edit, confirm. */
	private void setServerIp(ThinBTClient main, String ip) {
		// The Result screen must be built from the intent ThinBTClient started, because that
		// intent carries the current address. Clicking getName finishes Result with its code and
		// data, which receiveResult then hands back to main.
		shadowOf(main).clickMenuItem(R.id.action_car);
		Intent toResult = shadowOf(main).getNextStartedActivityForResult().intent;
		Result result = Robolectric.buildActivity(Result.class, toResult).setup().get();
		((EditText) result.findViewById(R.id.editText2)).setText(ip);
		result.findViewById(R.id.getName).performClick();
		shadowOf(main).receiveResult(toResult, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
	}

	/**
	 * Sending runs off the main thread, so the loop sleeps for real time to let that work
	 * progress, and idles the looper to deliver posted toasts. After 10 s the assert fails and
	 * reports the last toast seen.
	 */
	private void waitForToast(String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private File csvFile(Activity activity) {
		return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/myfile.csv");
	}

	@Test
	public void scanListsEachDeviceOnceWithItsOwnTimeAndCountsSightings() {
		ThinBTClient main = launch();
		assertEquals(main.getString(R.string.scanning), main.getTitle().toString());

		advertise(A, "Sensor", -60);
		advertise(B, "Tag", -72);
		// The time column is filled as soon as a row appears, not only after a rescan.
		assertFalse(row(main, 0)[1].isEmpty());
		assertFalse(row(main, 1)[1].isEmpty());
		advertise(A, "Sensor", -55);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

		assertEquals(2, rows(main));
		String[] first = row(main, 0);
		assertEquals("RSSI = -55", first[0]);
		assertEquals("2", first[2]);
		assertEquals(A, first[3]);
		assertEquals("Sensor", first[4]);
		String[] second = row(main, 1);
		assertEquals("RSSI = -72", second[0]);
		assertEquals("1", second[2]);
		assertEquals(B, second[3]);
		assertEquals("Tag", second[4]);
		// The time text is matched only by shape: six digits with colons, three spaces, then a
		// slashed year, month and day.
		assertTrue(second[1].matches("\\d\\d:\\d\\d:\\d\\d   \\d{4}/\\d\\d/\\d\\d"));
		assertEquals("Total: 2", main.getTitle().toString());
	}

	@Test
	public void bluetoothOffAtStartAsksToEnableItAndNoBluetoothIsToldNotCrashed() {
		shadowOf(bt).setEnabled(false);
		ThinBTClient main = launch();
		// A disabled adapter makes launch ask the system to turn Bluetooth on.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

		// With no adapter supported, launch must toast instead of crashing. A clear on that
		// instance must also run through the looper without throwing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ThinBTClient noRadio = launch();
		assertEquals("Bluetooth is not available.", ShadowToast.getTextOfLatestToast());
		shadowOf(noRadio).clickMenuItem(R.id.clear);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stopScanEndsTheRescanLoopAndScanStartsItAgain() {
		ThinBTClient main = launch();
		shadowOf(main).clickMenuItem(R.id.stop_scan);
		// Five seconds of fake time lets any scheduled rescan come due. The checks then show that
		// none re-registered a callback and that the title went back to the app name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());
		assertEquals(main.getString(R.string.app_name), main.getTitle().toString());

		shadowOf(main).clickMenuItem(R.id.scan);
		assertEquals(main.getString(R.string.scanning), main.getTitle().toString());
		advertise(A, "Sensor", -60);
		assertEquals(1, rows(main));
	}

	@Test
	public void tappingARowToastsItsName() {
		ThinBTClient main = launch();
		advertise(A, "Sensor", -60);
		advertise(B, "Tag", -72);
		// Row 1 is Tag, so the toast carries that row's name.
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(1);
		assertEquals("You Clicked at Tag", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setServerIpReturnsTheNewAddressWhichIsKeptAcrossARestart() {
		ActivityController<ThinBTClient> controller = Robolectric.buildActivity(ThinBTClient.class).setup();
		ThinBTClient main = controller.get();
		shadowOf(main).clickMenuItem(R.id.action_car);
		IntentForResult toResult = shadowOf(main).getNextStartedActivityForResult();
		Result result = Robolectric.buildActivity(Result.class, toResult.intent).setup().get();
		EditText field = result.findViewById(R.id.editText2);
		// The field starts with the default address, and the cursor sits at its end.
		assertEquals("192.168.1.28", field.getText().toString());
		assertEquals(field.length(), field.getSelectionStart());
		field.setText("127.0.0.1");
		result.findViewById(R.id.getName).performClick();
		// Result finishes with code 6, and the test hands that same code back to main.
		assertEquals(6, shadowOf(result).getResultCode());
		shadowOf(main).receiveResult(toResult.intent, 6, shadowOf(result).getResultIntent());
		assertEquals("127.0.0.1", ShadowToast.getTextOfLatestToast());
		// Destroying the activity and launching a new one shows that the address outlives the
		// instance. The relaunch sends it to Result under "name".
		controller.pause().stop().destroy();

		ThinBTClient restarted = launch();
		shadowOf(restarted).clickMenuItem(R.id.action_car);
		assertEquals("127.0.0.1", shadowOf(restarted).getNextStartedActivity().getStringExtra("name"));
	}

	@Test
	public void upOnTheResultScreenReturnsTheOriginalAddress() {
		ThinBTClient main = launch();
		setServerIp(main, "127.0.0.1");
		shadowOf(main).clickMenuItem(R.id.action_car);
		Intent toResult = shadowOf(main).getNextStartedActivityForResult().intent;
		Result result = Robolectric.buildActivity(Result.class, toResult).setup().get();
		((EditText) result.findViewById(R.id.editText2)).setText("127.0.0.9");
		shadowOf(result).clickMenuItem(android.R.id.home);

		assertTrue(result.isFinishing());
		assertEquals(6, shadowOf(result).getResultCode());
		assertEquals("127.0.0.1", shadowOf(result).getResultIntent().getStringExtra("set_ip"));
	}

	@Test
	public void sendUploadsEachNameOnItsOwnConnectionOrReportsFailure() throws Exception {
		ThinBTClient main = launch();
		setServerIp(main, "127.0.0.1");
		advertise(A, "Sensor", -60);
		advertise(B, "Tag", -72);
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		// The listener plays the server at the set address on port 31000. The 10 s accept timeout
		// keeps a missing connection from hanging the test, and the thread then ends with fewer
		// names.
		try (ServerSocket server = new ServerSocket(31000, 2, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			Thread listener = new Thread(() -> {
				// Each accepted connection yields one line. Expecting exactly Sensor then Tag
				// shows one connection per name, sent in row order.
				for (int i = 0; i < 2; i++) {
					try (Socket s = server.accept();
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
						received.add(in.readLine());
					} catch (Exception e) {
						return;
					}
				}
			});
			listener.start();
			shadowOf(main).clickMenuItem(R.id.send);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			waitForToast("OK send finish");
			listener.join(10000);
		}
		assertEquals(List.of("Sensor", "Tag"), received);
		// The progress dialog is dismissed on the main thread shortly after the upload ends, so it
		// is checked only after 300 ms of fake time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The server socket is closed by now, so the second send must end with the failure toast.
		shadowOf(main).clickMenuItem(R.id.send);
		waitForToast("Failed upload");
	}

	@Test
	public void clearEmptiesTheList() {
		ThinBTClient main = launch();
		advertise(A, "Sensor", -60);
		advertise(B, "Tag", -72);
		shadowOf(main).clickMenuItem(R.id.clear);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(main));
	}

	@Test
	public void writeFileThenReadFileBringsBackEveryRow() throws Exception {
		// Environment reports external storage as mounted before launch, so the CSV path is
		// writable in this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ThinBTClient main = launch();
		advertise(A, "Sensor", -60);
		advertise(B, "Tag", -72);
		// B's second sighting leaves row 1 with RSSI -70 and count 2; this row is captured before
		// saving.
		advertise(B, "Tag", -70);
		String[] before = row(main, 1);

		shadowOf(main).clickMenuItem(R.id.write_file);
		File csv = csvFile(main);
		assertEquals(csv.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(csv.toPath());
		// Two rows give two lines, with no header. The columns are MAC, name, time, RSSI text and
		// count, each quoted; this order differs from the one row() reads.
		assertEquals(2, lines.size());
		assertEquals("\"" + B + "\",\"Tag\",\"" + before[1] + "\",\"RSSI = -70\",\"2\"", lines.get(1));

		shadowOf(main).clickMenuItem(R.id.clear);
		shadowOf(main).clickMenuItem(R.id.read_file);
		assertEquals(2, rows(main));
		assertEquals(A, row(main, 0)[3]);
		// After clear, reading the file restores every column of B's row, including its original
		// time and count.
		assertEquals(List.of(before), List.of(row(main, 1)));
	}

	@Test
	public void writeFileWithNoRowsWritesNothingAndReadFileWithNoFileKeepsTheList() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ThinBTClient main = launch();
		shadowOf(main).clickMenuItem(R.id.write_file);
		File csv = csvFile(main);
		// Saving an empty list creates no file at all.
		assertFalse(csv.exists());

		advertise(A, "Sensor", -60);
		advertise(B, "Tag", -72);
		shadowOf(main).clickMenuItem(R.id.read_file);
		// Loading a missing file toasts its path followed by " open failed" and leaves the two
		// current rows in place.
		assertEquals(csv.getAbsolutePath() + " open failed", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(main));
	}

	@Test
	public void aboutToastsTheVersion() {
		ThinBTClient main = launch();
		shadowOf(main).clickMenuItem(R.id.about);
		assertEquals(main.getString(R.string.version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitFinishesAndBackMovesTheTaskToTheBack() {
		ThinBTClient main = launch();
		// Back sends the task to the background without finishing the activity; only the exit item
		// finishes it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void connectPicksADeviceAndConnectsGattToIt() {
		ThinBTClient main = launch();
		shadowOf(main).clickMenuItem(R.id.connect);
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The picker is started for a result with request code 1, and the results below are
		// delivered under that same intent.
		assertEquals(1, picker.requestCode);

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, picker.intent).setup().get();
		advertise(A, "Sensor", -60);
		advertise(B, "Tag", -72);
		// Tapping row 1 picks B. The picker finishes with RESULT_OK and B's address in the extra.
		shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent picked = shadowOf(list).getResultIntent();
		assertEquals(B, picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
		assertEquals("connected to " + B, ShadowToast.getTextOfLatestToast());
		BluetoothDevice device = bt.getRemoteDevice(B);
		// This is the first GATT opened on B, the one the connect result started.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// The service added to the shadow shows up after the simulated connection, which shows
		// that discovery ran once connected.
		assertEquals(List.of(service), gatt.getServices());

		// A cancelled pick connects nothing and toasts the not_connected text.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}
}
