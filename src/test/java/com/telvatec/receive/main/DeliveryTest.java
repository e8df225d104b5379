/*
 * Tests for the delivery screens, run as a clerk on a freshly synced device. Each test drives
 * AddDelivered and SignaturePager through their widgets, then reads the receipts database directly
 * to check what was stored. The helpers work like this: menu starts a screen the way a radial-menu
 * pick does, scan types a number and presses Done, check ticks a row, confirm presses the latest
 * dialog's positive button, and rows returns query results as text. The seed tracking numbers come
 * from the first sync.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Delivering, picking up and scanning to modify (AddDelivered), and signing (SignaturePager). */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
	// Seed packages of the stand-in server (stubs/server/receipts.sql), downloaded by the first sync.
	static final String ALICE1 = "1Z999AA10100000011", ALICE2 = "1Z999AA10100000022", PICKUP = "1Z999AA10300000044";

	/** Picks a radial menu item on a screen, as a tap on it does; returns the screen it starts. */
	static Intent menu(ActionBarActivity host, int item) {
		// A fresh MenuController is set up on the host and given the item id directly, without the
		// radial view. The next started intent is returned, or null if none was started.
		MenuController controller = new MenuController();
		controller.setupSimple(host, false);
		controller.onItemSelected(item);
		return shadowOf(host).getNextStartedActivity();
	}

	/** Types a number into a scan field and presses Done. */
	static void scan(Activity screen, int field, String number) {
		// Setting the text and then sending IME_ACTION_DONE fires the field's editor-action
		// handling, as pressing Done after typing a number does.
		EditText edit = (EditText) screen.findViewById(field);
		edit.setText(number);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Taps the check box of a list row. */
	static void check(Activity screen, int list, int row) {
		// The row view is built through the adapter with no view to reuse, and the tap goes to
		// that row's listCheck box.
		ListView view = (ListView) screen.findViewById(list);
		view.getAdapter().getView(row, null, view).findViewById(R.id.listCheck).performClick();
	}

	static void confirm() {
		// The idle after the click lets work the dialog's handler posts run before the caller
		// asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of a query on the device's receipts database, columns joined by |, rows by newlines. */
	static String rows(String query, String... args) {
		// Columns are joined by | and rows by newlines, with none after the last row; for example,
		// rows (4,1) and (5,0) give "4|1\n5|0". No rows give an empty string. A NULL column comes
		// back as null from getString and is appended as the text "null". Try-with-resources
		// closes the cursor.
		StringBuilder text = new StringBuilder();
		try (Cursor c = DatabaseManager.receiptsDb.rawQuery(query, args)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++)
					text.append(i == 0 ? "" : "|").append(c.getString(i));
				text.append(c.isLast() ? "" : "\n");
			}
		}
		return text.toString();
	}

	@Test
	public void deliversPicksUpAndScansToModify() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		AddDelivered deliver = AppRun.start(menu(main, MenuController.MenuIds.DELIVERY), AddDelivered.class);
		scan(deliver, R.id.scanListTrackingEdit, "1Z999AA10100000099");
		scan(deliver, R.id.scanListTrackingEdit, ALICE1);
		// A number the device has no record of gets a new receipt, disconnected1 with carrier UPS,
		// so the signature intent counts 2 packages.
		deliver.findViewById(R.id.button1).performClick();
		// A number the device does not hold gets a receipt of its own before the signature screen.
		assertEquals("disconnected1|UPS", rows("SELECT r.id, p.carrier_name FROM receipt r JOIN package p ON p.receipt_internalid = r.internalid"
				+ " WHERE p.trackingnumber = '1Z999AA10100000099'"));
		Intent sign = shadowOf(deliver).getNextStartedActivity();
		assertEquals(SignaturePager.class.getName(), sign.getComponent().getClassName());
		assertEquals("DELV 2", sign.getStringExtra("code") + " " + sign.getIntExtra("numPackages", 0));

		// In scan-to-modify, only ALICE2 is passed on in trackingnumbers; the number with the
		// trailing X is not. The receive extra is 4.
		AddDelivered modify = AppRun.start(menu(main, MenuController.MenuIds.SCANTOMODIFY2), AddDelivered.class);
		scan(modify, R.id.scanListTrackingEdit, "1Z999AA10100000099X");
		scan(modify, R.id.scanListTrackingEdit, ALICE2);
		modify.findViewById(R.id.button1).performClick();
		Intent receive = shadowOf(modify).getNextStartedActivity();
		assertEquals(Arrays.asList(ALICE2), receive.getStringArrayListExtra("trackingnumbers"));
		assertEquals(4, receive.getIntExtra("receive", 0));

		// Pickups: the package screen of Office 102 on Route A, as the location screen opens it.
		Intent office = new Intent(main, Routing.class).setAction(Routing.ROUTE_PACKAGE_ACTION).putExtra("routeId", 1).putExtra("locationId", 4);
		Routing route = AppRun.start(office, Routing.class);
		route.findViewById(R.id.switchMode).performClick();
		check(route, R.id.pickupList, 0);
		route.findViewById(R.id.deliverButton).performClick();
		AddDelivered pickup = AppRun.start(shadowOf(route).getNextStartedActivity(), AddDelivered.class);
		pickup.findViewById(R.id.button1).performClick();
		confirm();
		assertEquals("4|1", rows("SELECT r.internalid, p.state FROM receipt r JOIN pickupreceipt p ON p.internalid = r.internalid"));
		assertTrue(pickup.isFinishing());
	}

	@Test
	public void signsForOnePackageAndDeliversTheOtherWithAReason() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		AddDelivered deliver = AppRun.start(menu(main, MenuController.MenuIds.DELIVERY), AddDelivered.class);
		scan(deliver, R.id.scanListTrackingEdit, ALICE1);
		deliver.findViewById(R.id.button1).performClick();
		SignaturePager pager = AppRun.start(shadowOf(deliver).getNextStartedActivity(), SignaturePager.class);
		// The pad is the first child of signaturePanel. Down at (10,10), move to (40,30) and up at
		// (80,50) draw one stroke, and the stored XML holds the holder's name and the point
		// (40,30).
		View pad = ((ViewGroup) pager.findViewById(R.id.signaturePanel)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 50, 0));
		((EditText) pager.findViewById(R.id.signatureSignedBy)).setText("Alice Adams");
		pager.findViewById(R.id.signatureButtonSubmit).performClick();
		assertTrue(pager.isFinishing());
		// A signed delivery stores receipt state 2, code DELV, signature id 1 and location Office
		// 101.
		assertEquals("2|DELV|1|Office 101", rows("SELECT r.state, d.statuscode, d.signatureid, d.deliverylocation FROM receipt r"
				+ " JOIN delivery d ON d.receipt_internalid = r.internalid WHERE r.internalid = 1"));
		String xml = rows("SELECT signature FROM signature WHERE rowid = 1");
		assertTrue(xml, xml.contains("holder=\"Alice Adams\"") && xml.contains("<points x=\"40.0\" y=\"30.0\""));

		deliver = AppRun.start(menu(main, MenuController.MenuIds.DELIVERY), AddDelivered.class);
		scan(deliver, R.id.scanListTrackingEdit, ALICE2);
		deliver.findViewById(R.id.button1).performClick();
		pager = AppRun.start(shadowOf(deliver).getNextStartedActivity(), SignaturePager.class);
		((EditText) pager.findViewById(R.id.note)).setText("Left with the porter");
		pager.findViewById(R.id.addNote).performClick();
		((Spinner) pager.findViewById(R.id.noSignReason)).setSelection(1);
		pager.findViewById(R.id.submitDelivery).performClick();
		assertEquals("2|DELV|-1|Left at location|Office 101", rows("SELECT r.state, d.statuscode, d.signatureid, d.nosignreason,"
				+ " d.deliverylocation FROM receipt r JOIN delivery d ON d.receipt_internalid = r.internalid WHERE r.internalid = 2"));
		assertEquals("Left with the porter|clerk", rows("SELECT notetext, noteby FROM notes WHERE internalreceiptid = 2"));
	}

	@Test
	public void previewOfAPhotoLostFromTheCacheOpensEmpty() throws Exception {
		// Delivering allows a photo instead of a signature.
		AppRun.camera();
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		DatabaseManager.mainDb.execSQL("UPDATE receiptstatus SET contactlessdelivery = 1 WHERE code = 'DELV'");
		AddDelivered deliver = AppRun.start(menu(main, MenuController.MenuIds.DELIVERY), AddDelivered.class);
		scan(deliver, R.id.scanListTrackingEdit, ALICE1);
		deliver.findViewById(R.id.button1).performClick();
		SignaturePager pager = AppRun.start(shadowOf(deliver).getNextStartedActivity(), SignaturePager.class);
		// Both fragments are cast to Fragment to reach their views; the button is tapped on each
		// page below.
		View sign = ((Fragment) pager.captureFragment).getView(), reason = ((Fragment) pager.signFragment).getView();
		sign.findViewById(R.id.takePicture).performClick();
		// While the camera is open the system clears the app's cache, photo file included, then the camera reports OK.
		Intent shot = shadowOf(pager).getNextStartedActivityForResult().intent;
		// The photo is deleted through its content URI before the result comes back OK with no
		// data, which is the state a cleared cache leaves.
		pager.getContentResolver().delete((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
		shadowOf(pager).receiveResult(shot, Activity.RESULT_OK, null);
		// The preview opens, without a picture, on the signature page and on the reason page.
		for (View page : new View[] {sign, reason}) {
			page.findViewById(R.id.takePicture).performClick();
			AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(preview.isShowing() && ((ImageView) preview.findViewById(R.id.deliveryImage)).getDrawable() == null);
			preview.dismiss();
		}
	}

	@Test
	public void submitAsksForWhatTheStatusRequires() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		// A status that releases packages refuses an empty location.
		AddDelivered release = AppRun.start(PackagesTest.action(main, AddDelivered.class, "DELV", "Deliver", 0, 1), AddDelivered.class);
		scan(release, R.id.scanListTrackingEdit, ALICE1);
		release.findViewById(R.id.button1).performClick();
		confirm();
		assertEquals(0, DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT count(*) FROM delivery"));
		// Neither releasing (1) nor handing over (0): nothing is asked and the screen stays.
		AddDelivered other = AppRun.start(PackagesTest.action(main, AddDelivered.class, "DELV", "Deliver", 0, 2), AddDelivered.class);
		scan(other, R.id.scanListTrackingEdit, ALICE1);
		// The dialog is captured before the submit. After the submit it is still the latest dialog
		// and the screen is not finishing, so submitting with argument 2 asked nothing.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		other.findViewById(R.id.button1).performClick();
		assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog() && !other.isFinishing());
		// Handing over asks for a confirmation only.
		AddDelivered hand = AppRun.start(PackagesTest.action(main, AddDelivered.class, "DELV", "Deliver", 0, 0), AddDelivered.class);
		scan(hand, R.id.scanListTrackingEdit, ALICE1);
		hand.findViewById(R.id.button1).performClick();
		confirm();
		assertEquals("1|DELV|-1|", rows("SELECT r.state, d.statuscode, d.signatureid, d.deliverylocation FROM receipt r"
				+ " JOIN delivery d ON d.receipt_internalid = r.internalid"));

		// Without a signature: "other" needs a reason typed, and on a route a released package needs a location.
		AddDelivered deliver = AppRun.start(menu(main, MenuController.MenuIds.DELIVERY), AddDelivered.class);
		scan(deliver, R.id.scanListTrackingEdit, ALICE2);
		deliver.findViewById(R.id.button1).performClick();
		SignaturePager pager = AppRun.start(shadowOf(deliver).getNextStartedActivity(), SignaturePager.class);
		// A submit with no reason is refused with a toast, and so is a submit with a reason but an
		// empty location. The single delivery row is the one from the hand-over, so neither
		// refused submit stored anything.
		pager.findViewById(R.id.submitDelivery).performClick();
		assertEquals(pager.getString(R.string.signature_other_reason_required), ShadowToast.getTextOfLatestToast());
		((EditText) pager.findViewById(R.id.otherReason)).setText("At the door");
		((EditText) pager.findViewById(R.id.noSignLocation)).setText("");
		pager.findViewById(R.id.submitDelivery).performClick();
		assertEquals(pager.getString(R.string.signature_location_required), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT count(*) FROM delivery"));
	}
}
