/*
 * Tests the verify screen, MultiReceivePager, opened from the main menu: typed tracking numbers
 * become receipts, while repeats and numbers already stored are refused. openVerify taps menu
 * items 0 then 2 through MenuTest and starts the screen from the intent that opened; enter types a
 * number and sends the Done action as the keyboard would; rows reads results back from the
 * receipts database as pipe-joined strings.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.CustomField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
					// A NULL column is appended as the text "null", and only columns after the
					// first get a "|" before them, e.g. "1|null".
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
		// Starts MultiReceivePager from the intent the second tap opened.
		return AppRun.start(MenuTest.opened(main), MultiReceivePager.class);
	}

	static void enter(MultiReceivePager verify, String text) {
		EditText field = (EditText) verify.findViewById(R.id.verifyScanTrackingEdit);
		AppRun.type(field, text);
		// IME_ACTION_DONE adds the typed number, as pressing Done on the keyboard would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void verifiesTypedTrackingNumbersAsReceipts() throws Exception {
		MultiReceivePager verify = openVerify(MenuTest.signIn("clerk", "clerk1").get());
		enter(verify, "1Z999AA10123456784");
		enter(verify, "VERIFY0042");
		verify.findViewById(R.id.verifySubmit).performClick();
		// Both typed numbers must end up as receipts in state 5 with recipient VERIFY and user
		// clerk; the first gets a disconnected id and a carrier found from its format, the second
		// carrier Other.
		List<String> receipts = rows("SELECT r.internalid, r.id, r.state, p.carrier_name, p.recipient_name, u.username FROM receipt r"
				+ " JOIN package p ON p.receipt_internalid = r.internalid JOIN user u ON u.receipt_internalid = r.internalid"
				+ " WHERE p.trackingnumber IN ('1Z999AA10123456784', 'VERIFY0042') ORDER BY r.internalid");
		assertEquals(2, receipts.size());
		assertTrue(receipts.get(0).matches("\\d+\\|disconnected\\d+\\|5\\|UPS\\|VERIFY\\|clerk"));
		assertTrue(receipts.get(1).endsWith("|5|Other|VERIFY|clerk"));
		// The second receipt's custom fields are the two lists followed by every CustomField with
		// a positive minLength, in that order, each with an empty value.
		List<String> fields = new ArrayList<String>(List.of("My List|", "My List2|"));
		for (CustomField field : CustomField.instances) {
			if (field.minLength > 0) {
				fields.add(field.name + "|");
			}
		}
		assertEquals(fields, rows("SELECT name, value FROM customfield WHERE receipt_internalid = ?", receipts.get(1).split("\\|")[0]));
		assertTrue(verify.isFinishing());
	}

	@Test
	public void verifyRefusesRepeatsAndNumbersAfterTheLastDisconnectedReceipt() throws Exception {
		MultiReceivePager verify = openVerify(MenuTest.signIn("clerk", "clerk1").get());
		// Submitting with no number entered shows the must-add-package toast and saves nothing.
		verify.findViewById(R.id.verifySubmit).performClick();
		assertEquals(verify.getString(R.string.verify_must_add_package), ShadowToast.getTextOfLatestToast());
		ContentValues receipt = new ContentValues();
		receipt.put("id", "disconnected7");
		// A stored receipt disconnected7 holding VERIFY0001 makes that number already in the
		// system.
		long internalId = DatabaseManager.receiptsDb.insert("receipt", null, receipt);
		ContentValues known = new ContentValues();
		known.put("receipt_internalid", internalId);
		known.put("trackingnumber", "VERIFY0001");
		DatabaseManager.receiptsDb.insert("package", null, known);

		enter(verify, "VERIFY0001");
		assertEquals(verify.getString(R.string.error_tracking_number_already_in_system),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString());
		enter(verify, "VERIFY0002");
		// Entering the same new number twice gives the already-added toast, so the list keeps one
		// copy.
		enter(verify, "VERIFY0002");
		assertEquals(verify.getString(R.string.error_tracking_number_already_added), ShadowToast.getTextOfLatestToast());
		verify.findViewById(R.id.verifySubmit).performClick();
		// Only VERIFY0002 is saved, in state 5 under disconnected8, one past the highest
		// disconnected id stored.
		assertEquals(List.of("disconnected8"), rows("SELECT r.id FROM receipt r JOIN package p ON p.receipt_internalid = r.internalid WHERE p.trackingnumber LIKE 'VERIFY000%' AND r.state = 5"));
	}
}
