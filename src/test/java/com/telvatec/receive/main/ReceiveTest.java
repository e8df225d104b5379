/*
 * Drives the receive, modify and multi-receive screens end to end under Robolectric, then checks
 * what they wrote to the receipts database, the Images folder and the printer's socket. Static
 * helpers open a screen from the Intent the menu controller starts, type into fields, take the
 * single autocomplete suggestion and tap Receive with real touch events. rows() flattens a query
 * into text, so a whole record can be compared as one string. Every test signs in before opening a
 * screen and waits with AppRun.waitFor wherever the app finishes its work later.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.a.BluetoothPrinter;
import com.telvatec.sqbx.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	/** Opens the screen the radial menu item starts, with the Intent the menu builds. */
	static MultiReceivePager open(MainActivity main, int item) {
		// A fresh MenuController is set up on the signed-in activity. Selecting the item starts
		// the screen from main rather than returning it, so the Intent is taken from main's shadow
		// and built with setup(), which runs create, start and resume.
		MenuController menu = new MenuController();
		menu.setupSimple(main, false);
		menu.onItemSelected(item);
		return Robolectric.buildActivity(MultiReceivePager.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The rows of a query on the receipts database, one line each, columns joined by "|". */
	static String rows(String sql, Object... args) {
		StringBuilder s = new StringBuilder();
		// rawQuery binds only strings, so each argument goes through String.valueOf. An int id 7
		// binds as "7".
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
		Cursor c = DatabaseManager.receiptsDb.rawQuery(sql, values);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Columns are joined with "|" and each row ends in "\n". An empty result gives "", and
			// a row holding 3 and 1 gives "3|1\n". A SQL NULL comes back from getString as null,
			// which StringBuilder appends as "null".
			for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
			s.append("\n");
		}
		c.close();
		return s.toString();
	}

	/** Types into an autocomplete field and takes its one suggestion with the keyboard's Next. */
	static void pick(AutoCompleteTextView field, String text) throws InterruptedException {
		field.requestFocus();
		AppRun.type(field, text);
		// The Next action takes the suggestion on show, so the wait holds until filtering leaves
		// exactly one match. With zero or several matches the condition never becomes true.
		AppRun.waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 1);
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
	}


	/** Receives a package on the open receive screen with a tracking number and a recipient. */
	static void receive(MultiReceivePager screen, String number, String recipient) throws InterruptedException {
		EditText tracking = (EditText) screen.findViewById(R.id.trackingEdit);
		tracking.requestFocus();
		AppRun.type(tracking, number);
		// Next on the tracking field makes the form look up the number, which fills carrier and
		// service, so the recipient is picked only after it.
		tracking.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		pick((AutoCompleteTextView) screen.findViewById(R.id.nameEdit), recipient);
		tapReceive();
		// The form empties the tracking field once a package is stored, so an empty field marks
		// the receive as done and the form as ready for the next number.
		AppRun.waitFor(() -> tracking.getText().length() == 0);
	}

	/** Types into a text field (Robolectric's Activity reports focus only when told). */
	static void edit(MultiReceivePager screen, int id, String text) {
		EditText field = (EditText) screen.findViewById(id);
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
		// The text is set directly rather than typed, so no per-key events or suggestion filtering
		// run for this field.
		field.setText(text);
	}

	/** Taps the Receive (Modify) button: its touch lets the focused field keep its value, then it clicks. */
	static void tapReceive() throws InterruptedException {
		// The button comes from the fragment's static instance, so it only reaches the form on
		// screen while that instance points at it.
		android.widget.Button button = ReceiveFragment.instance.receiveButton;
		// performClick would skip the button's touch handling, so the tap is sent as a down and an
		// up event at (1,1), with times 0 and no meta state.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		AppRun.waitFor(() -> true);
	}

	@Test
	public void receivesOnePackage() throws Exception {
		// A paired label printer, chosen earlier in the printing settings.
		Context app = RuntimeEnvironment.getApplication();
		// With Bluetooth on and the printing preferences committed before sign-in, sign-in
		// connects to the chosen printer, which the wait below checks.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// commit() writes synchronously, so the preferences are stored before sign-in reads them.
		app.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE).edit().putBoolean("mobilePrinting", true)
				.putString("mobilePrinterName", "Label printer").putString("mobilePrinterAddress", "00:11:22:33:44:55").commit();
		AppRun.camera();

		MainActivity main = AppRun.signIn("clerk", "clerk1");
		AppRun.waitFor(() -> MainActivity.printerTask.isConnected());
		MultiReceivePager screen = open(main, MenuController.MenuIds.RECEIVE);
		ReceiveFragment form = ReceiveFragment.instance;

		EditText tracking = (EditText) screen.findViewById(R.id.trackingEdit);
		tracking.requestFocus();
		// The number is typed in lower case with a trailing space. The stored package row later
		// holds it upper-cased and without the space.
		AppRun.type(tracking, "1z999aa10312345678 ");
		tracking.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		Spinner service = (Spinner) screen.findViewById(R.id.serviceSpinner);
		// The service spinner is filled after the lookup, so the test waits for a selection past
		// position 0 before it reads carrier and service.
		AppRun.waitFor(() -> service.getSelectedItemPosition() > 0);
		assertEquals("UPS Ground", ((Spinner) screen.findViewById(R.id.carrierSpinner)).getSelectedItem() + " " + service.getSelectedItem());

		// Alice's alert has no expiry date: it still shows when she is picked.
		DatabaseManager.mainDb.execSQL("UPDATE alerts SET ExpiryDate = NULL");
		pick((AutoCompleteTextView) screen.findViewById(R.id.nameEdit), "Alice");
		// Picking the recipient raises the alert dialog and also fills the location field with the
		// recipient's location label.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call Alice before delivery", ((TextView) alert.findViewById(R.id.alertMessage)).getText().toString());
		alert.dismiss();
		assertEquals("Office 101: Accounts", ((EditText) screen.findViewById(R.id.locationEdit)).getText().toString());
		// Picking "Fin" stores "Finance" as the My List value. Combined with the import code, it
		// also gives UserField1 "Fin-A100".
		pick((AutoCompleteTextView) screen.findViewById(R.id.mylistvalues1), "Fin");

		screen.findViewById(R.id.cameraButton).performClick();
		// The camera button starts an activity for result whose EXTRA_OUTPUT names the Uri for the
		// photo. The test writes a 64x48 JPEG there itself, then returns RESULT_OK as if the
		// camera had taken it.
		Intent shot = shadowOf(screen).getNextStartedActivityForResult().intent;
		try (OutputStream out = app.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(shot, android.app.Activity.RESULT_OK, null);

		screen.findViewById(R.id.noteButton).performClick();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) note.findViewById(R.id.noteText)).setText("Left at the desk");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Saving closes the note dialog, and waiting for it to close makes sure the note is held
		// before View notes opens its own dialog.
		AppRun.waitFor(() -> !note.isShowing());
		screen.findViewById(R.id.viewNotesButton).performClick();
		assertEquals("Left at the desk", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.field1Text)).getText().toString());

		((android.widget.CheckBox) screen.findViewById(R.id.deliverCheckbox)).setChecked(true);
		// With Deliver checked, receiving finishes the screen and starts the signature screen,
		// instead of clearing the form for the next package.
		tapReceive();
		AppRun.waitFor(() -> screen.isFinishing());

		// The newest receipt whose id starts with "disconnected" is taken as the one just stored.
		// trim drops the row's newline, so the internal id can be bound.
		String id = rows("SELECT internalid FROM receipt WHERE id LIKE 'disconnected%' ORDER BY internalid DESC LIMIT 1").trim();
		// Expects state 3, sendemail 1 and sendsms 0, and exactly one receipt row with that
		// internal id.
		assertEquals("3|1|0|1\n", rows("SELECT state, sendemail, sendsms, count(*) FROM receipt WHERE internalid = ?", id));
		String pkg = rows("SELECT trackingnumber, carrier_name, service, recipient_name, recipient_location, importcode, imagefilename, generatednumber FROM package WHERE receipt_internalid = ?", id);
		// The pattern checks the normalised number, the carrier and service codes, the full name
		// and location, the import code, an image file named by digits ending .jpg, and a
		// generated number of exactly 12 word characters.
		assertTrue(pkg, pkg.matches("1Z999AA10312345678\\|UPS\\|GND\\|Alice Adams\\|Office 101\\|A100\\|\\d+\\.jpg\\|\\w{12}\n"));
		assertEquals("Office 101|3|1\n", rows("SELECT name, id, routeid FROM location WHERE receipt_internalid = ?", id));
		assertEquals("cell|5550101\nemail|alice@example.com\n", rows("SELECT type, content FROM contact WHERE receipt_internalid = ? ORDER BY type", id));
		// Custom fields come back in name order. My List2 was never filled and is stored as an
		// empty string rather than left out.
		assertEquals("My List|Finance\nMy List2|\nUserField1|Fin-A100\n", rows("SELECT name, value FROM customfield WHERE receipt_internalid = ? ORDER BY name", id));
		assertEquals("Left at the desk|clerk\n", rows("SELECT notetext, noteby FROM notes WHERE internalreceiptid = ?", id));
		assertEquals("clerk\n", rows("SELECT username FROM user WHERE receipt_internalid = ?", id));
		// Column 7 of the package row is the image file. Swapping .jpg for .json names the
		// metadata file beside it in Images, which must carry the tracking number.
		String image = pkg.split("\\|")[6].replace(".jpg", ".json");
		assertTrue(new String(Files.readAllBytes(MainActivity.getFileByName("Images/" + image).toPath())).contains("\"trackingNo\":\"1Z999AA10312345678\""));

		// The label went to the printer, and the package on to the signature.
		Field link = BluetoothPrinter.class.getDeclaredField("socket");
		link.setAccessible(true);
		InputStream sent = shadowOf((BluetoothSocket) link.get(MainActivity.printerTask)).getOutputStreamSink();
		// available() is taken as everything written so far, and the whole of it is read in one
		// call.
		byte[] zpl = new byte[sent.available()];
		sent.read(zpl);
		String label = new String(zpl);
		// The label must begin "^XA" and hold both the recipient's full name and the generated
		// number from column 8 of the package row.
		assertTrue(label, label.startsWith("^XA") && label.contains("Alice Adams") && label.contains(pkg.split("\\|")[7].trim()));
		// Its barcode, scanned later, finds the package.
		assertEquals("1Z999AA10312345678", MainActivity.findReceipt(pkg.split("\\|")[7].trim()).getTrackingNo());
		// The next started activity is the signature screen, carrying code "DELV", so delivery
		// carries on straight from the receive.
		Intent sign = shadowOf(screen).getNextStartedActivity();
		assertEquals(SignaturePager.class.getName(), sign.getComponent().getClassName());
		assertEquals("DELV", sign.getStringExtra("code"));
	}

	@Test
	public void modifiesOnePackageThenSeveral() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		MultiReceivePager screen = open(main, MenuController.MenuIds.RECEIVE);
		// Two packages for the same recipient are stored first, so the modify and multi-modify
		// steps have rows to change.
		receive(screen, "1Z999AA10300000001", "Bob");
		receive(screen, "1Z999AA10100000002", "Bob");
		// Finishing the receive screen leaves the modify screen opened next as the form that
		// ReceiveFragment.instance and tapReceive work on.
		screen.finish();

		// Modify: the number typed on the modify screen loads its package.
		MultiReceivePager modify = open(main, MenuController.MenuIds.MODIFY);
		EditText tracking = (EditText) modify.findViewById(R.id.trackingEdit);
		tracking.requestFocus();
		AppRun.type(tracking, "1Z999AA10300000001");
		tracking.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		AutoCompleteTextView name = (AutoCompleteTextView) modify.findViewById(R.id.nameEdit);
		// The stored package loads after Next, so the test waits until the recipient's full name
		// shows.
		AppRun.waitFor(() -> name.getText().toString().equals("Bob Brown"));
		assertEquals("Modify", modify.getSupportActionBar().getTitle());
		// A number that is not stored turns the screen back to Receive.
		tracking.requestFocus();
		tracking.setText("1Z999AA10399999999");
		tracking.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals("Receive", modify.getSupportActionBar().getTitle());
		// Entering the stored number again switches back to modify and reloads the package.
		tracking.setText("1Z999AA10300000001");
		tracking.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		AppRun.waitFor(() -> name.getText().toString().equals("Bob Brown"));
		// The name is cleared so that only the newly typed text drives the suggestion filter.
		name.setText("");
		pick(name, "Alice");
		edit(modify, R.id.descriptionEdit, "Books");
		tapReceive();
		// An update shows the updated toast, not the added one. The row keeps state 1 and takes
		// the new recipient, her location and the new description.
		assertEquals(modify.getString(R.string.receive_package_updated), ShadowToast.getTextOfLatestToast());
		String one = "1Z999AA10300000001";
		assertEquals("1|Alice Adams|Books|Office 101\n", rows("SELECT r.state, p.recipient_name, p.description, p.recipient_location FROM receipt r JOIN package p"
				+ " ON p.receipt_internalid = r.internalid WHERE p.trackingnumber = ?", one));
		modify.finish();

		// Multi-modify, from the packages the search screen selects: only the edited field is written to each.
		ArrayList<String> numbers = new ArrayList<>(Arrays.asList(one, "1Z999AA10100000002"));
		// The extras give the two numbers, multimodify 1 and receive 4. The title then counts the
		// packages, and the name field starts empty instead of showing either package's recipient.
		MultiReceivePager multi = AppRun.start(new Intent(main.getApplicationContext(), MultiReceivePager.class)
				.putExtra("trackingnumbers", numbers).putExtra("multimodify", 1).putExtra("receive", 4), MultiReceivePager.class);
		assertEquals("Modify 2 packages", multi.getSupportActionBar().getTitle());
		assertEquals("", ((EditText) multi.findViewById(R.id.nameEdit)).getText().toString());
		edit(multi, R.id.descriptionEdit, "Toys");
		tapReceive();
		AppRun.waitFor(() -> multi.isFinishing());
		// Each receipt is joined to its MODIFY deliveries by the clerk, which are counted per
		// receipt. The first package was modified twice (once alone, once in the batch) and the
		// second once. Each package keeps its own recipient, while both get the new description.
		String packages = "SELECT p.trackingnumber, r.state, p.recipient_name, p.description, count(d.id) FROM receipt r JOIN package p"
				+ " ON p.receipt_internalid = r.internalid JOIN delivery d ON d.receipt_internalid = r.internalid AND d.statuscode = 'MODIFY'"
				+ " AND d.statuschangedby = 'clerk' WHERE p.trackingnumber IN (?, ?) GROUP BY r.internalid ORDER BY p.trackingnumber";
		assertEquals("1Z999AA10100000002|1|Bob Brown|Toys|1\n1Z999AA10300000001|1|Alice Adams|Toys|2\n", rows(packages, numbers.get(1), one));
	}

	@Test
	public void receivesSeveralFromTheScanList() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		MultiReceivePager screen = open(main, MenuController.MenuIds.MULTIRECEIVE);
		// In multi-receive the Receive button is hidden, and packages are sent with the scan
		// page's submit button instead.
		assertEquals(View.GONE, ReceiveFragment.instance.receiveButton.getVisibility());
		pick((AutoCompleteTextView) screen.findViewById(R.id.nameEdit), "Bob");
		// The scan page: each number entered joins the list once, whatever its case.
		EditText scan = (EditText) screen.findViewById(R.id.scanListTrackingEdit);
		// The third entry is the first number in lower case with a trailing space. It is refused
		// as a duplicate, which leaves two numbers in the list.
		for (String number : new String[] {"1Z999AA10100000003", "1Z999AA10300000004", "1z999aa10100000003 "}) {
			scan.requestFocus();
			AppRun.type(scan, number);
			scan.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		}
		assertEquals(screen.getString(R.string.error_tracking_number_already_added), ShadowToast.getTextOfLatestToast());
		Button submit = (Button) screen.findViewById(R.id.button1);
		// The submit label carries the list count in parentheses, here "(2)".
		assertEquals(screen.getString(R.string.common_submit) + "(2)", submit.getText().toString());
		submit.performClick();
		AppRun.waitFor(() -> screen.isFinishing());
		assertEquals(screen.getString(R.string.receive_package_added), ShadowToast.getTextOfLatestToast());
		// Each number gets its own receipt, with carrier and service from its own number, while
		// recipient and location come from the one pick.
		assertEquals("1Z999AA10100000003|UPS|NDA|Bob Brown|Office 102|3|Office 102\n1Z999AA10300000004|UPS|GND|Bob Brown|Office 102|3|Office 102\n",
				rows("SELECT p.trackingnumber, p.carrier_name, p.service, p.recipient_name, p.recipient_location, r.state, l.name FROM receipt r"
						+ " JOIN package p ON p.receipt_internalid = r.internalid JOIN location l ON l.receipt_internalid = r.internalid"
						+ " WHERE p.trackingnumber IN (?, ?) ORDER BY p.trackingnumber", "1Z999AA10100000003", "1Z999AA10300000004"));

		// A package checked with Verify and synced since is received from the list: its receipt keeps the server's id.
		String verified = "1Z999AA10100000005", receipt = "SELECT r.id, r.state, p.recipient_name FROM receipt r"
				+ " JOIN package p ON p.receipt_internalid = r.internalid WHERE p.trackingnumber = ?";
		MultiReceivePager verify = VerifyTest.openVerify(main);
		VerifyTest.enter(verify, verified);
		verify.findViewById(R.id.verifySubmit).performClick();
		MenuController menu = new MenuController();
		menu.setupSimple(main, false);
		menu.onItemSelected(MenuController.MenuIds.SYNC);
		// The wait ends only when the sync flag is clear and the verified package's receipt shows
		// a numeric id, state 0 and recipient VERIFY.
		AppRun.waitFor(() -> !SyncManager.syncing && rows(receipt, verified).matches("\\d+\\|0\\|VERIFY\n"));
		String synced = rows(receipt, verified);
		MultiReceivePager again = open(main, MenuController.MenuIds.MULTIRECEIVE);
		pick((AutoCompleteTextView) again.findViewById(R.id.nameEdit), "Bob");
		scan = (EditText) again.findViewById(R.id.scanListTrackingEdit);
		scan.requestFocus();
		AppRun.type(scan, verified);
		scan.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		again.findViewById(R.id.button1).performClick();
		AppRun.waitFor(() -> again.isFinishing());
		// Receiving reuses that receipt row. The id stays the same, the state goes from 0 to 1 and
		// the recipient from VERIFY to the picked full name.
		assertEquals(synced.replace("|0|VERIFY", "|1|Bob Brown"), rows(receipt, verified));
	}

	@Test
	public void receivesWithTheLocationFieldOff() throws Exception {
		// The office turned the Location field off; the main screen opened next loads the form without it.
		AppRun.signIn("clerk", "clerk1");
		DatabaseManager.mainDb.execSQL("UPDATE customfielddesc SET isfieldon = 0 WHERE defaultfieldname = 'Location'");
		MultiReceivePager screen = open(AppRun.start(MainActivity.class), MenuController.MenuIds.RECEIVE);
		// With the field off, the location view is never created, so findViewById returns null,
		// yet a receive still completes and shows the added toast.
		assertNull(screen.findViewById(R.id.locationEdit));
		receive(screen, "1Z999AA10300000006", "Bob");
		assertEquals(screen.getString(R.string.receive_package_added), ShadowToast.getTextOfLatestToast());
	}
}
