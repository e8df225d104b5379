/*
 * Alert rows are loaded from the main database's alerts table, matched against the package being
 * handled, and shown in a paged dialog. queryAlerts builds the match. showUnseenAlerts drops
 * alerts already shown, using the static shownAlertIds list, then calls showDialog, which hands
 * the list to an AlertPager that renders one alert at a time. clearShown empties that list so
 * matching alerts can appear again. Dates are stored as "yyyy-MM-dd HH:mm:ss" text and are parsed
 * into Date fields by the setters.
 */
package com.telvatec.sqbx.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.CustomField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Alert {

	public Integer alertId = null;
	public String recipientName = null;
	public String senderName = null;
	public String trackingNo = null;
	public String message = null;
	public String event = null;
	public Date expiryDate = null;
	public String carrier = null;
	public String reassignRecipient =null;
	public Date startDate = null;
	public String poNumber = null;

	/**
	 * Ids of alerts already displayed, shared by every caller for the life of the class; it only
	 * grows until clearShown runs.
	 */
	private static ArrayList<Integer> shownAlertIds = new ArrayList<>();

	public Alert() {
		this(false);
	}


	/**
	 * With useDefaults true, each field gets an empty string, zero or the current time; the
	 * no-argument constructor leaves them all null.
	 */
	public Alert(boolean useDefaults) {
		if (useDefaults) {
			this.alertId = 0;
			this.recipientName = "";
			this.senderName = "";
			this.trackingNo = "";
			this.message = "";
			this.event = "";
			this.expiryDate = new Date();
			this.carrier = "";
			this.reassignRecipient = "";
			this.startDate = new Date();
			this.poNumber = "";
		}
	}


	public static Alert fromCursor(Cursor c) {
		Alert alert = new Alert();
		alert.alertId = c.getInt(c.getColumnIndexOrThrow("alertid"));
		alert.recipientName = c.getString(c.getColumnIndexOrThrow("recipientname"));
		alert.senderName = c.getString(c.getColumnIndexOrThrow("sendername"));
		alert.trackingNo = c.getString(c.getColumnIndexOrThrow("trackingno"));
		alert.message = c.getString(c.getColumnIndexOrThrow("message"));
		alert.event = c.getString(c.getColumnIndexOrThrow("event"));
		// Dates go through the setters, so text that does not match the full date-time pattern
		// becomes null instead of failing the load.
		alert.setExpiryDate(c.getString(c.getColumnIndexOrThrow("ExpiryDate")));
		alert.carrier = c.getString(c.getColumnIndexOrThrow("carrier"));
		alert.reassignRecipient = c.getString(c.getColumnIndexOrThrow("reassignrecipient"));
		alert.setStartDate(c.getString(c.getColumnIndexOrThrow("StartDate")));
		// The ponumber column is optional: getColumnIndex gives -1 when the result lacks it, and
		// the alert then gets an empty PO number.
		int idx = c.getColumnIndex("ponumber");
		alert.poNumber = (idx == -1 ? "" : c.getString(c.getColumnIndexOrThrow("ponumber")));

		return alert;
	}


	public static ArrayList<Alert> findAlerts(String recipientName, String senderName, String trackingNo, String caption) {
		// Passing an empty PO number means only alerts whose ponumber is also empty can match.
		return queryAlerts(recipientName, senderName, trackingNo, caption, "");
	}


	public static ArrayList<Alert> queryAlerts(String recipientName, String senderName, String trackingNo, String caption, String poNum) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		// A blank caption, or one matching no carrier, yields a carrier with empty code and name,
		// so only alerts with an empty carrier column pass the carrier test.
		Carrier carrier = Carrier.findCarrier(caption);
		// In each clause an empty column acts as a wildcard: an alert with an empty recipientname
		// matches every recipient, and one with a value matches only that exact value. The carrier
		// may be stored as either code or display name. Expired alerts are left out unless their
		// expiry is null or the zero date.
		String where = "SELECT * FROM alerts WHERE (recipientname = '' or recipientname = ?) AND (sendername = '' or sendername = ?) AND (trackingno = '' or trackingno = ?) AND (ExpiryDate = '0000-00-00' OR ExpiryDate > date() OR ExpiryDate IS NULL) AND (carrier = '' or carrier = ? or carrier = ?) AND (ponumber = '' OR ponumber = ?)";
		String[] whereArgs = new String[6];
		whereArgs[0] = recipientName;
		whereArgs[1] = senderName;
		whereArgs[2] = trackingNo;
		whereArgs[3] = carrier.carrierCode;
		whereArgs[4] = carrier.displayName;
		whereArgs[5] = poNum;
		Cursor c = DatabaseManager.mainDb.rawQuery(where, whereArgs);

		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				Alert a = Alert.fromCursor(c);
				alerts.add(a);

				c.moveToNext();
			}
		}

		if (c != null) c.close();

		return alerts;
	}


	public static void showAlerts(final Context context, String recipientName, String senderName, String trackingNo, String caption, String poNum) {
		showUnseenAlerts(context, recipientName, senderName, trackingNo, caption, poNum, true);
	}


	// Set "unseenOnly" = true to just show alerts that have not already been displayed.
	public static void showUnseenAlerts(final Context context, String recipientName, String senderName, String trackingNo, String caption, String poNum, boolean unseenOnly) {
		ArrayList<Alert> list = queryAlerts(recipientName, senderName, trackingNo, caption, poNum);

		// Each kept alert's id is recorded as it passes, so a second call for the same package
		// shows nothing new, and a repeated id within one result is dropped after its first
		// appearance.
		if (unseenOnly && list.size() > 0) {
			Iterator<Alert> i = list.iterator();
			while (i.hasNext()) {
				Alert a = i.next();
				if (shownAlertIds.contains(a.alertId)) {
					i.remove();
				}
				else {
					shownAlertIds.add(a.alertId);
				}
			}
		}

		// The dialog and sound happen only when something is left after filtering, which also
		// keeps AlertPager from rendering an empty list.
		if (list.size() > 0) {
			showDialog(context, list);
			final MediaPlayer mp = MediaPlayer.create(context.getApplicationContext(), R.raw.visited);
			mp.start();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					mp.release();
				}
			});
		}
	}


	/**
	 * class AlertPager
	 * @purpose(The alert pager gets attached to the alert dialog and used to move through the list
	 *          of available alerts)
	 *
	 */
	public static class AlertPager {
		ArrayList<Alert> alerts;
		View v;
		/**
		 * One-based index of the alert on screen; the constructor sets it to 1 and render reads
		 * alerts.get(position - 1).
		 */
		Integer position = 0;
		/**
		 * Bold captions in the same order as render's value and view arrays: 0 tracking number, 1
		 * recipient, 2 sender, 3 carrier, 4 PO number; a caption stays empty when no matching
		 * custom field exists.
		 */
		private String[] labels;

		public AlertPager(View view, ArrayList<Alert> a) {
			this.alerts = a;
			this.v = view;
			position = 1;

			labels = new String[5];
			labels[0] = labels[1] = labels[2] = labels[3] = labels[4] = "";

			TextView tv = ((TextView)v.findViewById(R.id.viewHeader));
			Resources res = v.getResources();
			tv.setText(res.getString(R.string.packages_alert));

			tv = ((TextView)v.findViewById(R.id.alertMessage));
			tv.setMovementMethod(new ScrollingMovementMethod());

			labels[0] = res.getString(R.string.receive_tracking_number) + ":";
			labels[3] = res.getString(R.string.receive_carrier) + ":";
			// Recipient, sender and PO captions come from the configured custom fields; a field
			// whose maximum length is 1 shows its hint instead of its localized name.
			for (int i = 0; i < CustomField.instances.size(); i++) {
				CustomField cf = CustomField.instances.get(i);

				String name;

				if (cf.getMaxLength() == 1) {
					name = cf.getHint();
				}
				else {
					name = cf.getLocalizedName();
				}

				if (cf.name.equals("Recipient Name")) {
					labels[1] = name + ":";
				}
				else if (cf.name.equals("Consignor")) {
					labels[2] = name + ":";
				}
				else if (cf.name.equals("PO Number")) {
					labels[4] = name + ":";
				}
			}
		}

		/**
		 * Stops at the last alert: with 3 alerts and position 3, nothing changes and no redraw
		 * happens.
		 */
		public void next() {
			if (alerts != null && position < alerts.size()) {
				position++;
				render();
			}
		}

		public void previous() {
			if (alerts != null && position > 1) {
				position--;
				render();
			}
		}

		public void render() {
			// Needs a non-empty list; showDialog is reached from showUnseenAlerts only after a
			// size check.
			Alert a = alerts.get(position - 1);

			String[] valueArray = new String[5];
			valueArray[0] = a.trackingNo;
			valueArray[1] = a.recipientName;
			valueArray[2] = a.senderName;
			valueArray[3] = a.carrier;
			valueArray[4] = a.poNumber;

			Integer[] idArray = new Integer[5];
			idArray[0] = R.id.trackingnoText;
			idArray[1] = R.id.recipientText;
			idArray[2] = R.id.senderText;
			idArray[3] = R.id.carrierText;
			idArray[4] = R.id.ponumberText;

			// A row with an empty value is set to GONE, so it takes no space, and its old text is
			// left in place.
			for (int i = 0; i < valueArray.length; i++) {
				boolean hasVal = !valueArray[i].isEmpty();
				TextView tv = ((TextView)v.findViewById(idArray[i]));

				if (hasVal) {
					tv.setText(Html.fromHtml("<b>" + labels[i] + "</b> " + valueArray[i]));
				}

				tv.setVisibility(hasVal ? View.VISIBLE : View.GONE);
			}

			TextView tvReassign = ((TextView)v.findViewById(R.id.reassignText));
			// Both reassignment lines appear only when reassignRecipient is non-empty; the
			// recipient is substituted into the string resource before HTML parsing.
			tvReassign.setText(Html.fromHtml(String.format(v.getResources().getString(R.string.packages_alert_reassign), a.reassignRecipient)));
			tvReassign.setVisibility(!a.reassignRecipient.isEmpty() ? View.VISIBLE : View.GONE);

			tvReassign = ((TextView)v.findViewById(R.id.reassignNote));
			tvReassign.setText(Html.fromHtml(v.getResources().getString(R.string.packages_alert_reassign_note)));
			tvReassign.setVisibility(!a.reassignRecipient.isEmpty() ? View.VISIBLE : View.GONE);

			((TextView)v.findViewById(R.id.alertMessage)).setText(a.message);

			((TextView)v.findViewById(R.id.currPosition)).setText(position + " " + v.getResources().getString(R.string.common_of) + " " + alerts.size());
		}
	}//class

	public static void showDialog(final Context context, ArrayList<Alert> alerts) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		final AlertDialog ad = alert.create();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.alert_dialog, null);

		Button nAlert = (Button)v.findViewById(R.id.nextAlert);
		nAlert.setBackgroundResource(R.drawable.btn_default_holo_light);
		// A null transformation method shows the button text as written instead of the theme's
		// all-caps style.
		nAlert.setTransformationMethod(null);

		Button pAlert = (Button)v.findViewById(R.id.prevAlert);
		pAlert.setBackgroundResource(R.drawable.btn_default_holo_light);
		pAlert.setTransformationMethod(null);

		// Strip borders from the alert
		ad.setView(v, 0, 0, 0, 0);
		// The first alert is rendered before the dialog is shown, so it opens already filled in;
		// the arrow buttons only move the pager.
		final AlertPager pager = new AlertPager(v, alerts);
		pager.render();

		pAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.previous();
			}
		});

		nAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.next();
			}
		});

		ad.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ad.show();

		// getButton returns the OK button only after show(), so this styling has to stay after
		// that call.
		Button okBtn = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
		okBtn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_default_holo_light));
	}


	public static void clearShown() {
		shownAlertIds.clear();
	}


	public String getExpiryDate() {
		if (this.expiryDate == null) {
			return "0000-00-00 00:00:00";
		}

		java.text.DateFormat ft = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return ft.format(this.expiryDate);
	}


	/**
	 * Null or unparseable text leaves the field null; the pattern needs both date and time, so a
	 * date alone does not parse.
	 */
	public void setExpiryDate(String expiryDate) {
		java.text.DateFormat ft = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try  {
			this.expiryDate = (expiryDate == null ? null : ft.parse(expiryDate));
		}
		catch (ParseException e) {
			this.expiryDate = null;
		}
	}


	public String getStartDate() {
		if (this.startDate == null) {
			return "0000-00-00 00:00:00";
		}

		java.text.DateFormat ft = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return ft.format(this.startDate);
	}


	public void setStartDate(String startDate) {
		java.text.DateFormat ft = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try  {
			this.startDate = (startDate == null ? null : ft.parse(startDate));
		}
		catch (ParseException e) {
			this.startDate = null;
		}
	}


	@Override
	public String toString() {
		return this.message;
	}

}//class
