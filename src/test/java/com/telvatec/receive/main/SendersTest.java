/*
 * Covers the admin sender list and form, reusing RecipientsTest's table, type and sync helpers for
 * the add, edit and delete flow and its change rows. officeAdds writes the next served version of
 * the client database into the local server files, so the following sync downloads the office's
 * sender. The second test deletes a sender that never synced, lets the office add one under the
 * same number, and checks the sync keeps that sender.
 */
package com.telvatec.receive.main;

import static com.telvatec.receive.main.RecipientsTest.table;
import static com.telvatec.receive.main.RecipientsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import com.telvatec.sqbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendersTest {
	/** Opens the form for the named sender, or for a new one with null. */
	static SenderDetails form(MainActivity main, String name) throws Exception {
		SenderList list = AppRun.start(ActionTest.tapMenu(main, R.string.menu_admin, R.string.menu_senders), SenderList.class);
		if (name == null) {
			list.findViewById(R.id.addSender).performClick();
			return AppRun.start(shadowOf(list).getNextStartedActivity(), SenderDetails.class);
		}
		ListView rows = (ListView) list.findViewById(R.id.sendersList);
		return AppRun.start(ActionTest.tapRow(list, rows, ActionTest.rows(rows).indexOf(name)), SenderDetails.class);
	}

	@Test
	public void sendersAreAddedEditedAndDeletedAndTheNextSyncUploadsThem() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		SenderDetails form = form(main, null);
		type(form, R.id.senderName, "Zed Shipping");
		type(form, R.id.senderCity, "Shelbyville");
		((Spinner) form.findViewById(R.id.senderState)).setSelection(14);
		form.findViewById(R.id.addSender).performClick();
		assertTrue(form.isFinishing());
		String zed = "SELECT senderno, sendercity, senderstate, senderemail, fromhandheld FROM senders WHERE sendername = 'Zed Shipping'";
		String number = table(zed).get(0).split("/")[0];
		// Spinner position 14 is stored as IL, the email stays empty and fromhandheld is 1 until a
		// sync.
		assertEquals(List.of(number + "/Shelbyville/IL//1"), table(zed));
		assertEquals(List.of("1001/" + number + "/senders/"), table("SELECT customerno, changedid, tablename, value FROM changes"));

		RecipientsTest.sync(main);
		assertEquals(List.of(), table("SELECT * FROM changes"));
		number = table(zed).get(0).split("/")[0];
		assertEquals(List.of(number + "/Shelbyville/IL//0"), table(zed));

		form = form(main, "Zed Shipping");
		assertEquals("IL", ((Spinner) form.findViewById(R.id.senderState)).getSelectedItem().toString());
		type(form, R.id.senderEmail, "zed@example.com");
		form.findViewById(R.id.addSender).performClick();
		assertEquals(List.of(number + "/Shelbyville/IL/zed@example.com/0"), table(zed));
		form(main, "Zed Shipping").findViewById(R.id.deleteSender).performClick();
		assertEquals(List.of(), table(zed));
		// Editing leaves an empty-value change and deleting a "delete" change, both under the
		// sender's number.
		assertEquals(List.of(number + "/", number + "/delete"), table("SELECT changedid, value FROM changes"));

		RecipientsTest.sync(main);
		assertEquals(List.of(), table("SELECT * FROM changes"));
		assertEquals(List.of(), table(zed));
	}

	/** The office adds a sender on the stand-in server: the next served version of the main database holds it. */
	static void officeAdds(String sender, String number) throws Exception {
		// The server files live in the phone's work folder.
		Path work = AppRun.work(AppRun.phone());
		try (Connection server = AppRun.open(work.resolve("server.sqlite"))) {
			// The newest served client version and its passphrase are read, and the new version is
			// the next number: after version 5 comes 6.
			ResultSet last = server.createStatement().executeQuery("SELECT version, passphrase FROM served WHERE db = 'client' ORDER BY version DESC LIMIT 1");
			int version = last.getInt(1) + 1;
			String passphrase = last.getString(2);
			last.close();
			Path file = work.resolve("client/" + version + ".sqlite");
			// The new file starts as a copy of the previous version. It gets the sender and a
			// raised CurrentDataVersion, and is then registered with its MD5 in hex and the same
			// passphrase.
			Files.copy(work.resolve("client/" + (version - 1) + ".sqlite"), file);
			try (Connection db = AppRun.open(file)) {
				exec(db, "INSERT INTO senders (senderno, sendername) VALUES (?, ?)", number, sender);
				exec(db, "UPDATE version SET CurrentDataVersion = ?", version);
			}
			exec(server, "INSERT INTO served (db, version, md5, passphrase) VALUES ('client', ?, ?, ?)", version, AppRun.hex("MD5", Files.readAllBytes(file)), passphrase);
		}
	}

	/**
	 * Binds each value to its placeholder in order, counting from 1, and runs the statement as an
	 * update.
	 */
	private static void exec(Connection db, String statement, Object... values) throws SQLException {
		try (PreparedStatement s = db.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			s.executeUpdate();
		}
	}

	@Test
	public void blankNamesAreRefusedAndOnlyServerSendersLeaveADeleteChangeSoTheOfficesSenderOfThatNumberStays() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		List<String> before = table("SELECT senderno FROM senders");
		SenderDetails form = form(main, null);
		type(form, R.id.senderName, " ");
		form.findViewById(R.id.addSender).performClick();
		// A name of a single space keeps the form open and adds no row.
		assertEquals(false, form.isFinishing());
		assertEquals(before, table("SELECT senderno FROM senders"));

		type(form, R.id.senderName, "Yan Post");
		form.findViewById(R.id.addSender).performClick();
		String number = table("SELECT senderno FROM senders WHERE sendername = 'Yan Post'").get(0);
		form(main, "Yan Post").findViewById(R.id.deleteSender).performClick();
		assertEquals(before, table("SELECT senderno FROM senders"));
		// The sender never reached the server, so only the add's empty-value change remains and no
		// delete goes up.
		assertEquals(List.of(""), table("SELECT value FROM changes"));

		officeAdds("Initech Couriers", number);
		// With no delete change for that number, the sync keeps the office's sender, listed with
		// fromhandheld 0 among senders numbered above 1.
		RecipientsTest.sync(main);
		assertEquals(List.of(number + "/Initech Couriers/0"), table("SELECT senderno, sendername, fromhandheld FROM senders WHERE senderno > 1"));
	}
}
