/*
 * Robolectric tests of shelf storage, retrieval by badge, and the package search against the
 * seeded data. Each test signs in afresh and starts screens from intents shaped like the action
 * list's. The tests share DeliveryTest's helpers. rows returns a query's rows joined by newlines,
 * with columns joined by '|'. confirm accepts the latest dialog.
 */
package com.telvatec.receive.main;

import static com.telvatec.receive.main.DeliveryTest.ALICE1;
import static com.telvatec.receive.main.DeliveryTest.ALICE2;
import static com.telvatec.receive.main.DeliveryTest.confirm;
import static com.telvatec.receive.main.DeliveryTest.rows;
import static com.telvatec.receive.main.DeliveryTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatec.sqbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/** Storing packages at a shelf, retrieving a recipient's packages, and the package search. */
@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
	/**
	 * A second tracking number used alongside ALICE1. It shows up as receipt 3 in the assertions
	 * below.
	 */
	static final String BOB = "1Z999AA10300000033";

	/** The screen the action list opens for a status row (Action.loadActions). */
	static Intent action(MainActivity main, Class<?> screen, String code, String word, int signature, int release) {
		// Storing passes release 0 and fetching passes release 1. The extras are what the tested
		// screens read to choose their mode.
		return new Intent(main, screen).putExtra("codeword", word).putExtra("code", code).putExtra("signature", signature)
				.putExtra("release", release);
	}

	@Test
	public void storesScannedPackagesAtAShelf() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		Storage store = AppRun.start(action(main, Storage.class, "STORE", "Store", 0, 0), Storage.class);
		// A shelf code goes into the same field as tracking numbers. The packages scanned after it
		// are listed at that shelf.
		scan(store, R.id.storageLocation, "SLOC1");
		scan(store, R.id.storageLocation, ALICE1);
		scan(store, R.id.storageLocation, BOB);
		store.findViewById(R.id.submitNums).performClick();
		// Both scanned receipts end in state 1 at the shelf's description, each with delivery 1 in
		// status STORE by the signed-in clerk.
		assertEquals("1|1|Shelf A: Front shelf|1|STORE|clerk\n3|1|Shelf A: Front shelf|1|STORE|clerk", rows("SELECT r.internalid, r.state,"
				+ " r.location, d.id, d.statuscode, d.deliverer FROM receipt r JOIN delivery d ON d.receipt_internalid = r.internalid ORDER BY 1"));
		assertTrue(store.isFinishing());
	}

	@Test
	public void retrievesARecipientsPackagesAndReleasesThemToALocation() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		// The controller is kept so that the screen can later be paused and resumed.
		ActivityController<RetrievePackagePager> pager = Robolectric.buildActivity(RetrievePackagePager.class,
				action(main, RetrievePackagePager.class, "FETCH", "Fetch", 0, 1)).setup();
		RetrievePackagePager fetch = pager.get();
		AutoCompleteTextView badge = (AutoCompleteTextView) fetch.findViewById(R.id.scanBadge);
		badge.setText("A100");
		// Done on the badge box starts the lookup of the recipient's packages. The list adapter is
		// set later, hence the wait.
		badge.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ListView list = (ListView) fetch.findViewById(R.id.retrieveList);
		AppRun.waitFor(() -> list.getAdapter() != null);
		for (int row = 0; row < list.getAdapter().getCount(); row++)
			if (list.getAdapter().getItemViewType(row) == 1)
				list.getAdapter().getView(row, null, list).findViewById(R.id.checkBox1).performClick();
		fetch.findViewById(R.id.retrievePackages).performClick();
		AddDelivered release = AppRun.start(shadowOf(fetch).getNextStartedActivity(), AddDelivered.class);
		release.findViewById(R.id.button1).performClick();
		((AutoCompleteTextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.autoCompleteTextView1)).setText("Office 101");
		confirm();
		assertEquals("1|1|FETCH|Office 101|clerk\n2|1|FETCH|Office 101|clerk", rows("SELECT r.internalid, r.state, d.statuscode,"
				+ " d.deliverylocation, d.deliverer FROM receipt r JOIN delivery d ON d.receipt_internalid = r.internalid ORDER BY 1"));
		assertTrue(release.isFinishing());
		// Back on the list, it offers the next badge; No closes it.
		pager.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fetch.isFinishing());
	}

	@Test
	public void searchesViewsDeliversReprintsModifiesAndDeletes() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		Storage store = AppRun.start(action(main, Storage.class, "STORE", "Store", 0, 0), Storage.class);
		scan(store, R.id.storageLocation, "SLOC1");
		scan(store, R.id.storageLocation, ALICE1);
		store.findViewById(R.id.submitNums).performClick();
		// Mobile printing on, with a label printer linked (as the printer settings do).
		main.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE).edit().putBoolean("mobilePrinting", true).commit();
		MainActivity.printerTask.connect("00:11:22:33:44:55");
		AppRun.waitFor(MainActivity.printerTask::isConnected);

		PackageSearch search = AppRun.start(DeliveryTest.menu(main, MenuController.MenuIds.PACKAGES), PackageSearch.class);
		((EditText) search.findViewById(R.id.searchPackageContent)).setText("Alice");
		search.findViewById(R.id.searchPackage).performClick();
		ListView list = (ListView) search.findViewById(R.id.packageListView);
		assertEquals(2, list.getAdapter().getCount());
		// Selecting row 1 and menu item 17 starts delivery for that row. Its tracking list holds "
		// 2", and its code is DELV.
		list.performItemClick(null, 1, 1);
		shadowOf(search).clickMenuItem(17);
		Intent deliver = shadowOf(search).getNextStartedActivity();
		assertEquals(Arrays.asList(" 2"), deliver.getStringArrayListExtra("trackingnumbers"));
		assertEquals("DELV", deliver.getStringExtra("code"));
		shadowOf(search).clickMenuItem(19);
		BluetoothSocket printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		InputStream sent = shadowOf(printer).getOutputStreamSink();
		AppRun.waitFor(MainActivity.printerTask::isReady);
		// Every byte written so far is read once the task reports ready. The label must hold the
		// recipient's name and ALICE2.
		String label = new String(sent.readNBytes(sent.available()));
		assertTrue(label, label.startsWith("^XA") && label.contains("Alice Adams") && label.contains(ALICE2));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("Office 101", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.locationD)).getText().toString());
		// In the long-click details dialog, the neutral button starts the modify screen with the
		// tracking number and receive mode 4.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent modify = shadowOf(search).getNextStartedActivity();
		assertEquals(ALICE1 + " 4", modify.getStringExtra("tracking") + " " + modify.getIntExtra("receive", 0));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		// Deleting asks twice. After both confirmations, no package, receipt or delivery row is
		// left for internal id 1, and the list shrinks to one row.
		confirm();
		assertEquals("", rows("SELECT * FROM package p, receipt r, delivery d WHERE p.internalid = 1 OR r.internalid = 1 OR d.receipt_internalid = 1"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void deliveryIdsCountUpPerReceipt() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		Storage store = AppRun.start(action(main, Storage.class, "STORE", "Store", 0, 0), Storage.class);
		scan(store, R.id.storageLocation, "SLOC1");
		scan(store, R.id.storageLocation, ALICE1);
		// Choosing the next shelf first stores what is listed at the shelf before.
		scan(store, R.id.storageLocation, "SLOC2");
		scan(store, R.id.storageLocation, ALICE1);
		scan(store, R.id.storageLocation, BOB);
		store.findViewById(R.id.submitNums).performClick();
		// Released from the retrieve list (PackagesFragment's intent for one package).
		AddDelivered release = AppRun.start(action(main, AddDelivered.class, "FETCH", "Fetch", 0, 1).putExtra("tracking", ALICE1), AddDelivered.class);
		release.findViewById(R.id.button1).performClick();
		((AutoCompleteTextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.autoCompleteTextView1)).setText("Office 101");
		confirm();
		// Delivery ids count up within each receipt: receipt 1 gets 1, 2 and then 3 for the fetch,
		// while receipt 3 starts at 1.
		assertEquals("1|1|STORE|\n1|2|STORE|\n1|3|FETCH|Office 101\n3|1|STORE|", rows("SELECT receipt_internalid, id, statuscode, deliverylocation"
				+ " FROM delivery ORDER BY 1, 2"));
		// The fetch leaves the receipt's location at the last shelf it was stored at.
		assertEquals("Shelf B: Back shelf", rows("SELECT location FROM receipt WHERE internalid = 1"));
	}
}
