package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
	/** Rows of the receipts database, one string per row, columns joined by "|". */
	static List<String> rows(String sql, String... args) {
		List<String> rows = new ArrayList<String>();
		try (Cursor c = DatabaseManager.receiptsDb.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	static MultiReceivePager openVerify(MainActivity main) throws Exception {
		MenuTest.tap(main, 0);
		MenuTest.tap(main, 2);
		return AppRun.start(MenuTest.opened(main), MultiReceivePager.class);
	}

	static void enter(MultiReceivePager verify, String text) {
		EditText field = (EditText) verify.findViewById(R.id.verifyScanTrackingEdit);
		AppRun.type(field, text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void verifiesTypedTrackingNumbersAsReceipts() throws Exception {
		MultiReceivePager verify = openVerify(AppRun.signIn("clerk", "clerk1"));
		enter(verify, "1Z999AA10123456784");
		enter(verify, "VERIFY0042");
		verify.findViewById(R.id.verifySubmit).performClick();
		List<String> receipts = rows("SELECT r.id, r.state, p.carrier_name, p.recipient_name, u.username FROM receipt r JOIN package p ON p.receipt_internalid = r.internalid"
				+ " JOIN user u ON u.receipt_internalid = r.internalid WHERE p.trackingnumber IN ('1Z999AA10123456784', 'VERIFY0042') ORDER BY r.internalid");
		System.out.println(receipts);
		System.out.println(rows("SELECT receipt_internalid, name, value FROM customfield"));
		assertTrue(verify.isFinishing());
	}
}
