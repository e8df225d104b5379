package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.FormBinder;
import com.telvatec.sqbx.utilities.TrackingNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReceiveRulesTest {
	/** Carrier, tracking number and service that the program reads from a scan. */
	static String scan(String input) {
		TrackingNumber number = MainActivity.findReceipt(input);
		return number.getCarrierCode() + " " + number.getTrackingNo() + " " + number.getService() + " " + number.getResults().size();
	}

	@Test
	public void trackingNumbersFollowTheSeededRules() throws Exception {
		AppRun.signIn("clerk", "clerk1");
		// UPS: the service is the rule's value for the code in the number, an unknown code stays as it is.
		assertEquals("UPS 1Z999AA10312345678 GND 0", scan("1Z999AA10312345678"));
		assertEquals("UPS 1Z999AA10112345678 NDA 0", scan("1Z999AA10112345678"));
		assertEquals("UPS 1Z999AA19912345678 99 0", scan("1Z999AA19912345678"));
		// USPS: the ZIP code in front is cut off; a bare 420 number is USPS as it is.
		assertEquals("USPS 9400111899223100001234 null 0", scan("420123459400111899223100001234"));
		assertEquals("USPS 42012345 null 0", scan("42012345"));
		// A 34-digit FedEx barcode gives its last 12 digits when its check digit holds; a number no rule takes is Other.
		assertEquals("FEDEX 001234567894 null 0", scan("9612019000000000000000001234567894"));
		assertEquals("Other 9612019000000000000000001234567895 null 0", scan("9612019000000000000000001234567895"));
		// Two rules match: the first wins, the other and "Other" remain to choose from.
		assertEquals("FEDEX 9212345678901234567890 null 2", scan("9212345678901234567890"));
		assertEquals("USPS Other", MainActivity.findReceipt("9212345678901234567890").getResults().get(0).get("carriercode") + " "
				+ MainActivity.findReceipt("9212345678901234567890").getResults().get(1).get("carriercode"));
		// Scanned text keeps only characters that need no URL encoding, and spaces.
		assertEquals("1z 999-_.*x", TrackingNumber.stripInvalidChars("1z 99#9/é-_.~*x").toString());
	}

	/** The text a formula puts in its field when field [a] holds a. */
	static String formula(String formula, String a) {
		Context app = RuntimeEnvironment.getApplication();
		FormBinder form = new FormBinder();
		EditText field = new EditText(app);
		EditText result = new EditText(app);
		form.bindField(field, "A", "");
		form.bindField(result, "Result", formula);
		field.setText(a);
		form.refreshAll();
		String error = form.formulasByKey.get("Result").error;
		return error != null ? error : result.getText().toString();
	}

	@Test
	public void formulasComputeFromTheirFields() {
		// Arithmetic runs left to right, * and / before + and -.
		assertEquals("5.0", formula("=10-2-3", ""));
		assertEquals("2.0", formula("=8/2/2", ""));
		assertEquals("14.0", formula("=2+3*4", ""));
		assertEquals("89.0", formula("=100-[a]*2-3", "4"));
		assertEquals("20.0", formula("=(2+3)*4", ""));
		// A quoted number stays text; . joins text.
		assertEquals("007", formula("=\"007\"", ""));
		assertEquals("7.0", formula("=007", ""));
		assertEquals("ab4", formula("=\"ab\".[a]", "4"));
		// Function names in any case.
		assertEquals("ab", formula("=left(\"abcdef\",2)", ""));
		assertEquals("bcd|ef|6|6|a4b", formula("=CONCATENATE(MID(\"abcdef\",2,3),\"|\",RIGHT(\"abcdef\",2),\"|\",LEN(\"abcdef\"),\"|\","
				+ "FIND(\"abcabc\",\"c\",3),\"|\",concatenate(\"a\",[a],\"b\"))", "4"));
		// Comparisons choose the IF branch.
		assertEquals("big", formula("=IF([a]>3,\"big\",\"small\")", "4"));
		assertEquals("small", formula("=IF([a]>3,\"big\",\"small\")", "2"));
		assertEquals("four", formula("=IF([a]=\"4\",\"four\",\"other\")", "4"));
		assertEquals("ge", formula("=IF([a]>=\"4\",\"ge\",\"lt\")", "4"));
		assertEquals("yes", formula("=IF([a]!=\"4\",\"yes\",\"no\")", "5"));
		// A comparison in brackets ends at its ')', and what follows the IF still joins.
		assertEquals("big!", formula("=IF(([a]>3),\"big\",\"small\").\"!\"", "4"));
		// Dates: a month added to the 31st ends on the last day of the next month.
		assertEquals("2024-02-29", formula("=DATEADD(\"2024-01-31\",\"month\",1,\"Y-m-d\")", ""));
		assertEquals("2024-03-10", formula("=DATEADD([a],\"days\",9,\"Y-m-d\")", "2024-03-01"));
		// A negative count goes back.
		assertEquals("2024-03-07", formula("=DATEADD(\"2024-03-10\",\"days\",-3,\"Y-m-d\")", ""));
		assertEquals("60", formula("=DATEDIFF(\"2024-01-01\",\"2024-03-01\",\"days\")", ""));
		assertEquals("199", formula("=DATEDIFF(\"2024-01-01\",\"2024-07-18\",\"days\")", ""));
		assertEquals("2024-02-29 2024-02-01", formula("=ENDOFMONTH(\"2024-02-10\",\"Y-m-d\").\" \".STARTOFMONTH([a],\"Y-m-d\")", "2024-02-10"));
		// On a device whose clock moves to summer time, March still has 31 days.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals("31", formula("=DATEDIFF(\"2024-03-01\",\"2024-04-01\",\"days\")", ""));
		}
		finally {
			TimeZone.setDefault(zone);
		}
		// A quote after text is a syntax error, and the field stays empty.
		assertEquals("Syntax error: =x\"y\" at char 2", formula("=x\"y\"", ""));
	}

	@Test
	public void datesShowInTheDeviceFormatAndAreStoredAsIso() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("3/5/2024", DateFormatter.formatDateTimeOptional(app, "2024-03-05", false));
		assertEquals("3/5/2024, 2:30\u202fPM", DateFormatter.formatDateTime(app, "2024-03-05 14:30:00"));
		assertEquals("2:30\u202fPM", DateFormatter.formatTimeOnly(app, "2024-03-05 14:30:00"));
		assertEquals("", DateFormatter.formatDateTimeOptional(app, "05.03.2024", true));
		// A date the picker wrote back as stored text, with or without the time.
		String picked = DateFormatter.formatCalendar(app, new GregorianCalendar(2024, 11, 31, 23, 5), false);
		assertEquals("12/31/2024", picked);
		assertEquals("2024-12-31", DateFormatter.normalizeDate(app, picked, false));
		assertEquals("2024-12-31 00:00:00", DateFormatter.normalizeDate(app, picked, true));
		assertNull(DateFormatter.normalizeDate(app, "", false));
		assertNull(DateFormatter.normalizeDate(app, "junk", false));
	}

	@Test
	public void theReceiveFormChecksItsFields() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		MultiReceivePager screen = ReceiveTest.open(main, MenuController.MenuIds.RECEIVE);
		String count = ReceiveTest.rows("SELECT count(*) FROM receipt");
		// Required: the recipient always, the location while routing is on.
		ReceiveTest.tapReceive();
		assertEquals(main.getString(R.string.error_missing_fields, "'Recipient Name', 'Location'"), ShadowToast.getTextOfLatestToast());
		// The tracking field drops what a URL would have to encode.
		EditText tracking = (EditText) screen.findViewById(R.id.trackingEdit);
		tracking.requestFocus();
		AppRun.type(tracking, "92123456#78901/234567890é");
		assertEquals("9212345678901234567890", tracking.getText().toString());
		// Two carriers match: the user picks the second.
		tracking.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup buttons = (ViewGroup) choice.findViewById(R.id.carrierMultiLayout);
		assertEquals("FEDEX USPS Other", ((Button) buttons.getChildAt(0)).getText() + " " + ((Button) buttons.getChildAt(1)).getText() + " "
				+ ((Button) buttons.getChildAt(2)).getText());
		buttons.getChildAt(1).performClick();
		Spinner carrier = (Spinner) screen.findViewById(R.id.carrierSpinner);
		AppRun.waitFor(() -> "USPS".equals(carrier.getSelectedItem().toString()));
		// My List offers the values of its own list.
		AutoCompleteTextView list = (AutoCompleteTextView) screen.findViewById(R.id.mylistvalues1);
		assertEquals(2, list.getAdapter().getCount());
		// Printing labels needs their number.
		ReceiveTest.pick((AutoCompleteTextView) screen.findViewById(R.id.nameEdit), "Bob");
		((EditText) screen.findViewById(R.id.numLabelsEdit)).setText("");
		ReceiveTest.tapReceive();
		assertEquals(main.getString(R.string.error_missing_number_labels), ShadowToast.getTextOfLatestToast());
		assertEquals(count, ReceiveTest.rows("SELECT count(*) FROM receipt"));
	}
}
