/*
 * Exercises the admin recipient list and form against the main database and the changes table that
 * a sync uploads. Helpers open the list from the admin menu, open the form for a named row or a
 * new recipient, and set field text. Others flatten query rows into "/"-joined strings and run a
 * sync, waiting for it to end. The tests check which edits leave change rows, that fromhandheld
 * marks a local row until a sync clears it, and that blank names are refused.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {
	static RecipientList list(MainActivity main) throws Exception {
		return AppRun.start(ActionTest.tapMenu(main, R.string.menu_admin, R.string.menu_recipients), RecipientList.class);
	}

	static void type(Activity form, int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	/** The rows of a query, each as its columns joined with "/". */
	static List<String> table(String query) {
		return table(DatabaseManager.mainDb, query);
	}

	/**
	 * Rows come in cursor order and an empty result gives an empty list. A SQL NULL becomes "null"
	 * in the joined string, while an empty value leaves two slashes together.
	 */
	static List<String> table(SQLiteDatabase db, String query) {
		List<String> rows = new ArrayList<>();
		Cursor c = db.rawQuery(query, null);
		while (c.moveToNext()) {
			List<String> row = new ArrayList<>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.add(c.getString(i));
			}
			rows.add(String.join("/", row));
		}
		c.close();
		return rows;
	}

	/** Opens the form for the named recipient, or for a new one with null. */
	static RecipientDetails form(MainActivity main, String name) throws Exception {
		RecipientList list = list(main);
		// With null, the Add button starts a blank form. Otherwise the row is found by its shown
		// text, and a name not in the list gives index -1.
		if (name == null) {
			list.findViewById(R.id.addRecipient).performClick();
			return AppRun.start(shadowOf(list).getNextStartedActivity(), RecipientDetails.class);
		}
		ListView rows = (ListView) list.findViewById(R.id.recipientsList);
		return AppRun.start(ActionTest.tapRow(list, rows, ActionTest.rows(rows).indexOf(name)), RecipientDetails.class);
	}

	static void sync(MainActivity main) throws Exception {
		ActionTest.tapMenu(main, R.string.menu_sync);
		// The sync runs in the background, so the helper returns only once SyncManager.syncing is
		// false.
		AppRun.waitFor(() -> !SyncManager.syncing);
	}

	@Test
	public void recipientsAreAddedEditedAndDeletedAndTheNextSyncUploadsThem() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		assertTrue(ActionTest.rows((ListView) list(main).findViewById(R.id.recipientsList)).contains("Alice Adams"));

		RecipientDetails form = form(main, null);
		type(form, R.id.recipientName, "Carol Clark");
		type(form, R.id.recipientLocation, "Office 101: Accounts");
		((Spinner) form.findViewById(R.id.recipientState)).setSelection(5);
		form.findViewById(R.id.addrecipient).performClick();
		assertTrue(form.isFinishing());
		String carol = "SELECT recipientno, recipientstate, locationid, recipientemail, fromhandheld FROM recipients WHERE recipientname = 'Carol Clark'";
		// The number given to the new recipient is read back, so the expected rows can include it.
		String number = table(carol).get(0).split("/")[0];
		// Spinner position 5 is stored as CA, the label "Office 101: Accounts" resolves to
		// location 3, the email stays empty and fromhandheld is 1.
		assertEquals(List.of(number + "/CA/3//1"), table(carol));
		// Adding leaves one change row: customer 1001, the new number, table recipients and an
		// empty value.
		assertEquals(List.of("1001/" + number + "/recipients/"), table("SELECT customerno, changedid, tablename, value FROM changes"));
		// A seeded recipient edited with its location left alone keeps it.
		form = form(main, "Bob Brown");
		type(form, R.id.recipientCell, "5550199");
		form.findViewById(R.id.addrecipient).performClick();
		String bob = "SELECT recipientcell, locationid FROM recipients WHERE recipientname = 'Bob Brown'";
		// Changing only the cell number leaves the seeded recipient's location id 4 as it was.
		assertEquals(List.of("5550199/4"), table(bob));

		sync(main);
		assertEquals(List.of(), table("SELECT * FROM changes"));
		// The number is read again after the sync rather than assumed unchanged. The row then
		// shows fromhandheld 0.
		number = table(carol).get(0).split("/")[0];
		assertEquals(List.of(number + "/CA/3//0"), table(carol));
		assertEquals(List.of("5550199/4"), table(bob));

		form = form(main, "Carol Clark");
		assertEquals("CA", ((Spinner) form.findViewById(R.id.recipientState)).getSelectedItem().toString());
		type(form, R.id.recipientEmail, "carol@example.com");
		form.findViewById(R.id.addrecipient).performClick();
		assertEquals(List.of(number + "/CA/3/carol@example.com/0"), table(carol));
		form(main, "Carol Clark").findViewById(R.id.deleterecipient).performClick();
		assertEquals(List.of(), table(carol));
		// The edit leaves a change with an empty value and the delete one with "delete", both
		// under the same number and in that order.
		assertEquals(List.of(number + "/", number + "/delete"), table("SELECT changedid, value FROM changes"));

		sync(main);
		assertEquals(List.of(), table("SELECT * FROM changes"));
		assertEquals(List.of(), table(carol));
	}

	@Test
	public void blankNamesAreRefusedAndOnlyServerRecipientsLeaveADeleteChange() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		List<String> before = table("SELECT recipientno FROM recipients");
		RecipientDetails form = form(main, null);
		type(form, R.id.recipientName, "  ");
		form.findViewById(R.id.addrecipient).performClick();
		// A name of only spaces keeps the form open and adds no row.
		assertEquals(false, form.isFinishing());
		assertEquals(before, table("SELECT recipientno FROM recipients"));

		type(form, R.id.recipientName, "Dora Dean");
		type(form, R.id.recipientLocation, "Office 101: Sales");
		form.findViewById(R.id.addrecipient).performClick();
		// "Office 101: Sales" matches no location and is stored as location 0, with fromhandheld
		// 1.
		assertEquals(List.of("0/1"), table("SELECT locationid, fromhandheld FROM recipients WHERE recipientname = 'Dora Dean'"));
		form(main, "Dora Dean").findViewById(R.id.deleterecipient).performClick();
		assertEquals(before, table("SELECT recipientno FROM recipients"));
		// The recipient never reached the server, so deleting it leaves only the add's change row
		// and no "delete" row.
		assertEquals(List.of(""), table("SELECT value FROM changes"));
	}
}
