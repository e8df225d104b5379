package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.a.AppState;
import com.telvatec.sqbx.a.BluetoothConnector;
import com.telvatec.sqbx.a.BluetoothSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Turns Bluetooth on with one paired device; returns it. */
	static BluetoothDevice paired(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Set.of(device));
		return device;
	}

	static int waiting(InputStream sent) {
		try {
			return sent.available();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void scannerChosenInAdminSendsScansToTheFocusedField() throws Exception {
		BluetoothDevice scanner = paired("Scanner 1", "00:11:22:33:44:55");
		ActivityController<MainActivity> main = MenuTest.signIn("clerk", "clerk1");
		AdminPager admin = AdminTest.openAdmin(main.get());
		Fragment settings = AdminTest.tab(admin, R.string.admin_title_bluetooth);
		settings.getView().findViewById(R.id.selectScanner).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(admin).getNextStartedActivityForResult();
		DeviceListActivity list = AppRun.start(choose.intent, DeviceListActivity.class);
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		shadowOf(admin).receiveResult(choose.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The task's spinner is shown first, then its result dialog.
		AppRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(admin.getString(R.string.admin_bluetooth_connected_device) + "Scanner 1", AdminTest.text(settings, R.id.connectedDevice));

		// Back on the main screen, whose handler broadcasts the scans, then on to Verify.
		admin.finish();
		main.pause().resume();
		MultiReceivePager verify = VerifyTest.openVerify(main.get());
		EditText field = (EditText) verify.findViewById(R.id.verifyScanTrackingEdit);
		field.requestFocus();
		// Robolectric's activity reports the focused view only when told.
		shadowOf(verify).setCurrentFocus(field);
		BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(SERIAL_PORT);
		shadowOf(socket).getInputStreamFeeder().write("1Z999AA10123456784\r\n".getBytes(StandardCharsets.US_ASCII));
		Button submit = (Button) verify.findViewById(R.id.verifySubmit);
		AppRun.waitFor(() -> submit.isEnabled());
		assertEquals(verify.getString(R.string.common_verify) + "(1)", submit.getText().toString());
		assertEquals(6, shadowOf(socket).getOutputStreamSink().read());
		// Leaving the main screen drops the link.
		main.pause().stop().destroy();
	}

	@Test
	public void deviceListsPlaceholderRowsChooseNothing() throws Exception {
		DeviceListActivity list = AppRun.start(DeviceListActivity.class);
		// Nothing is paired, and a scan finds nothing: each list shows only its placeholder row.
		list.findViewById(R.id.button_scan).performClick();
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] {R.id.paired_devices, R.id.new_devices}) {
			ListView rows = (ListView) list.findViewById(id);
			rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
			assertFalse(list.isFinishing());
		}
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void scanWithNoFieldFocusedLeavesTheScreensUpAndStorageTakesItAsTheLocation() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		AppRun.start(new Intent(main, Routing.class).putExtra("routeId", 1).setAction(Routing.ROUTE_LOCATION_ACTION), Routing.class);
		AppRun.start(DeliveryTest.menu(main, MenuController.MenuIds.PACKAGES), PackageSearch.class);
		AppRun.start(DeliveryTest.menu(main, MenuController.MenuIds.DELIVERY), AddDelivered.class);
		AppRun.start(PackagesTest.action(main, RetrievePackagePager.class, "FETCH", "Fetch", 0, 1), RetrievePackagePager.class);
		Storage store = AppRun.start(PackagesTest.action(main, Storage.class, "STORE", "Store", 0, 0), Storage.class);
		// The scanner sends a shelf code to the open screens, none of which has a focused field.
		main.sendBroadcast(new Intent(MainActivity.bluetoothConnectAction).putExtra("message", "SLOC1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shelf A", ((TextView) store.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void labelPrinterFoundConnectedAndPrinting() throws Exception {
		BluetoothDevice printer = paired("Printer 1", "00:11:22:33:44:66");
		MainActivity main = MenuTest.signIn("admin", "admin1").get();
		MultiReceivePager verify = VerifyTest.openVerify(main);
		VerifyTest.enter(verify, "1Z999AA10123456784");
		verify.findViewById(R.id.verifySubmit).performClick();

		AdminPager admin = AdminTest.openAdmin(main);
		Fragment printing = AdminTest.tab(admin, R.string.admin_title_printing);
		printing.getView().findViewById(R.id.enablePrinting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner printers = (Spinner) printing.getView().findViewById(R.id.selectPrinterDropdown);
		assertEquals("Printer 1", printers.getItemAtPosition(1).toString());
		long picked = System.nanoTime();
		printers.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The UI thread is not held while the printer connects; the status follows two seconds on.
		assertTrue(System.nanoTime() - picked < 1500000000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(admin.getString(R.string.admin_printing_connected), AdminTest.text(printing, R.id.connectStatus));
		// A new scan keeps the chosen printer.
		printing.getView().findViewById(R.id.refreshPrinters).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:11:22:33:44:66", admin.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE).getString("mobilePrinterAddress", ""));
		printing.getView().findViewById(R.id.locatePrinter).performClick();
		InputStream sent = shadowOf(printer.createRfcommSocketToServiceRecord(SERIAL_PORT)).getOutputStreamSink();
		assertEquals("~WC", new String(sent.readNBytes(3), StandardCharsets.US_ASCII));

		MenuTest.tap(main, 3);
		PackageSearch search = AppRun.start(MenuTest.opened(main), PackageSearch.class);
		((EditText) search.findViewById(R.id.searchPackageContent)).setText("1Z999AA10123456784");
		search.findViewById(R.id.searchPackage).performClick();
		search.findViewById(R.id.selectAll).performClick();
		shadowOf(search).clickMenuItem(19);
		// The printer's own thread sends the label.
		AppRun.waitFor(() -> waiting(sent) > 0);
		StringBuilder label = new StringBuilder();
		while (label.indexOf("^XZ") < 0) {
			label.append((char) sent.read());
		}
		assertTrue(label.toString().startsWith("^XA") && label.indexOf("1Z999AA10123456784") > 0);
	}

	@Test
	public void sessionFramesScansAndConnectorReportsItsLink() throws Exception {
		List<String> posted = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what + ":" + (msg.what == 1 ? "" + msg.arg1 : msg.what == 4 ? msg.getData().getString("device_name")
						: new String((byte[]) msg.obj, StandardCharsets.US_ASCII)));
			}
		};
		BluetoothSession session = new BluetoothSession(RuntimeEnvironment.getApplication(), handler);
		for (byte b : "AB".getBytes(StandardCharsets.US_ASCII)) {
			session.receiveByte(b);
		}
		// A new link drops what was left of a scan; CR LF and a lone line end frame the scans.
		session.setConnected(true);
		for (byte b : "CD\r\n\nEF\n".getBytes(StandardCharsets.US_ASCII)) {
			session.receiveByte(b);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("6:CD", "7:\u0006", "6:EF", "7:\u0006"), posted);

		posted.clear();
		BluetoothDevice scanner = paired("Scanner 2", "00:11:22:33:44:77");
		BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(SERIAL_PORT);
		BluetoothConnector connector = new BluetoothConnector(RuntimeEnvironment.getApplication(), handler);
		connector.connect(scanner);
		shadowOf(socket).getInputStreamFeeder().write('X');
		AppRun.waitFor(() -> posted.size() == 4);
		connector.write(new byte[] {'Y'});
		shadowOf(socket).getInputStreamFeeder().close();
		AppRun.waitFor(() -> posted.size() == 6);
		assertFalse(AppState.connected);
		// A device that does not answer: its socket fails to connect.
		socket.close();
		connector.connect(scanner);
		AppRun.waitFor(() -> posted.size() == 8);
		assertEquals(List.of("1:2", "4:Scanner 2", "1:3", "2:X", "3:Y", "1:4", "1:2", "1:5"), posted);
		assertFalse(AppState.connected || AppState.connecting);
		assertEquals('Y', shadowOf(socket).getOutputStreamSink().read());
	}
}
