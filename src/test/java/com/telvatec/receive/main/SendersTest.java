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
		assertEquals(List.of(number + "/", number + "/delete"), table("SELECT changedid, value FROM changes"));

		RecipientsTest.sync(main);
		assertEquals(List.of(), table("SELECT * FROM changes"));
		assertEquals(List.of(), table(zed));
	}

	@Test
	public void blankNamesAreRefusedAndOnlyServerSendersLeaveADeleteChange() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		List<String> before = table("SELECT senderno FROM senders");
		SenderDetails form = form(main, null);
		type(form, R.id.senderName, " ");
		form.findViewById(R.id.addSender).performClick();
		assertEquals(false, form.isFinishing());
		assertEquals(before, table("SELECT senderno FROM senders"));

		type(form, R.id.senderName, "Yan Post");
		form.findViewById(R.id.addSender).performClick();
		form(main, "Yan Post").findViewById(R.id.deleteSender).performClick();
		assertEquals(before, table("SELECT senderno FROM senders"));
		assertEquals(List.of(""), table("SELECT value FROM changes"));
	}
}
