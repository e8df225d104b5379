/*
 * Tests of the Receive mail screen, opened from the last row of the action list. Each scanned
 * badge or chosen name becomes a row in hdmmailrecords of the receipts database. Deleting only
 * marks the row, and a sync then takes the rows away. The records helper reads name, import code,
 * receiver, status and the deleted and on-server flags as one string per row, in insertion order.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveMailTest {
	/** Opens Receive mail from the action list, as a user does. */
	static ReceiveMail open(MainActivity main) throws Exception {
		Action action = AppRun.start(ActionTest.tapMenu(main, R.string.menu_action), Action.class);
		ListView list = (ListView) action.findViewById(R.id.actionList);
		// Receive mail is the last row of the action list.
		return AppRun.start(ActionTest.tapRow(action, list, list.getAdapter().getCount() - 1), ReceiveMail.class);
	}

	/** Scans a badge or types a name into the box, waits for that many suggestions and ends it with Enter. */
	static void scan(ReceiveMail mail, String text, int suggestions) throws Exception {
		AutoCompleteTextView box = (AutoCompleteTextView) mail.findViewById(R.id.scanBadge);
		box.requestFocus();
		box.setText(text);
		// The box shows a spinning drawable while it searches for suggestions.
		AppRun.waitFor(() -> box.getCompoundDrawables()[2] == null && box.getAdapter().getCount() == suggestions);
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done ends the entry, and idling runs what it posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> folders(ReceiveMail mail) {
		ListView list = (ListView) mail.findViewById(R.id.receiveMailList);
		return ActionTest.rows(list);
	}

	/** The recipient's mail records as name/import code/received by/status/deleted/on server. */
	static List<String> records(String name) {
		return RecipientsTest.table(DatabaseManager.receiptsDb, "SELECT recipientname, recipientimportcode, receivedby, hdmstatuscode,"
				+ " deleted, onserver FROM hdmmailrecords WHERE recipientname = '" + name + "' ORDER BY internalid");
	}

	@Test
	public void scannedBadgeIsSavedAsAMailFolderAndCanBeDeleted() throws Exception {
		ReceiveMail mail = open(AppRun.signIn("clerk", "clerk1"));
		scan(mail, "A100", 0);
		assertEquals(List.of("Alice Adams Folder"), folders(mail));
		// The badge saves one record, received by the signed-in clerk with status MAILREC, not
		// deleted and not yet on the server.
		assertEquals(List.of("Alice Adams/A100/clerk/MAILREC/0/0"), records("Alice Adams"));

		ListView list = (ListView) mail.findViewById(R.id.receiveMailList);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.deleteHDMItemIcon).performClick();
		assertEquals(List.of(), folders(mail));
		// The delete icon sets deleted to 1 and keeps the row, while the folder drops out of the
		// list.
		assertEquals(List.of("Alice Adams/A100/clerk/MAILREC/1/0"), records("Alice Adams"));
	}

	@Test
	public void onlyThisUsersWaitingFoldersAreListedUntilSyncTakesThem() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		ReceiveMail mail = open(main);
		scan(mail, "Z999", 0);
		// A badge matching nobody shows folder_not_found and saves nothing.
		assertEquals(mail.getString(R.string.folder_not_found), ShadowToast.getTextOfLatestToast());
		scan(mail, "Bob Brown", 1);
		scan(mail, "M300", 0);
		// After the notice, Bob's record is marked deleted.
		mail.onNotice("Bob Brown");
		assertEquals(List.of("Bob Brown/B200/clerk/MAILREC/1/0"), records("Bob Brown"));
		DatabaseManager.receiptsDb.execSQL("UPDATE hdmmailrecords SET receivedby = 'admin'");
		// A freshly opened screen lists only the folders received by the signed-in user.
		assertEquals(List.of(), folders(open(main)));
		DatabaseManager.receiptsDb.execSQL("UPDATE hdmmailrecords SET receivedby = 'clerk'");
		mail = open(main);
		// Of this user's records, Bob's is hidden as deleted and Mona's is still listed.
		assertEquals(List.of("Mona Mailstop Folder"), folders(mail));

		ActionTest.tapMenu(mail, R.string.menu_sync);
		AppRun.waitFor(() -> !SyncManager.syncing);
		// The sync removes the deleted record and marks the other as on the server, after which
		// nothing is listed.
		assertEquals(List.of(), records("Bob Brown"));
		assertEquals(List.of("Mona Mailstop/M300/clerk/MAILREC/0/1"), records("Mona Mailstop"));
		assertEquals(List.of(), folders(open(main)));
	}
}
