/*
 * Fills the info tab of the admin screen with read-only figures: receipt counts by state,
 * recipient and user counts from the two databases, the stored service URL, the connection mode
 * and the app version. onCreateView binds the text views and opens the shared preferences before
 * it calls refreshInfo, which reads them. refreshInfo is private and runs only from onCreateView,
 * so the figures are computed once each time the view is created.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.CustomField;

public class AdminInfoFragment extends Fragment {
	TextView activeReceiptsView;
	TextView newReceiptsView;
	TextView updatedReceiptsView;
	TextView recipientsView;
	TextView usersView;
	TextView connectionView;
	TextView connectUsingView;
	TextView clientVersionView;

	SharedPreferences prefs;

	private void refreshInfo() {
		Resources resources = getResources();

		// The recipient label comes from a custom field definition. If the field's maximum length
		// is 1 its hint is used, otherwise its localized name; if there is no such field, the
		// literal "Recipient" is used.
		CustomField recipientField = CustomField.findField("Recipient Name", false);
		String recipientName;

		if (recipientField != null) {
			if (recipientField.getMaxLength() == 1) {
				recipientName = recipientField.getHint();
			} else {
				recipientName = recipientField.getLocalizedName();
			}
		} else {
			recipientName = "Recipient";
		}

		// One cursor variable is reused by all five count queries, and each block closes its own
		// cursor in finally even if the query or the text update throws.
		Cursor query = null;

		try {
			query = DatabaseManager.receiptsDb.rawQuery("SELECT COUNT(*) FROM receipt WHERE state = 0", null);
			// COUNT(*) returns a single row, so the else branch only covers an empty cursor, and
			// it shows 0.
			query.moveToFirst();
			if (!query.isAfterLast()) {
				activeReceiptsView.setText("" + query.getInt(0) + " " + resources.getString(R.string.admin_info_active_receipts));
			} else {
				activeReceiptsView.setText("0 " + resources.getString(R.string.admin_info_active_receipts));
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

		try {
			// New receipts are those in state 3 or 5; active receipts are state 0 and updated
			// receipts are state 1.
			query = DatabaseManager.receiptsDb.rawQuery("SELECT COUNT(*) FROM receipt WHERE state = 3 OR state = 5", null);
			query.moveToFirst();
			if (!query.isAfterLast()) {
				newReceiptsView.setText("" + query.getInt(0) + " " + resources.getString(R.string.admin_info_new_receipts));
			} else {
				newReceiptsView.setText("0 " + resources.getString(R.string.admin_info_new_receipts));
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

		try {
			query = DatabaseManager.receiptsDb.rawQuery("SELECT COUNT(*) FROM receipt WHERE state = 1", null);
			query.moveToFirst();
			if (!query.isAfterLast()) {
				updatedReceiptsView.setText("" + query.getInt(0) + " " + resources.getString(R.string.admin_info_updated_receipts));
			} else {
				updatedReceiptsView.setText("0 " + resources.getString(R.string.admin_info_updated_receipts));
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

		try {
			query = DatabaseManager.mainDb.rawQuery("SELECT COUNT(*) FROM recipients", null);
			query.moveToFirst();
			if (!query.isAfterLast()) {
				// The plural is made by lowercasing the label and adding "s"; for example, 12 rows
				// and "Recipient" give "12 recipients".
				recipientsView.setText("" + query.getInt(0) + " " + recipientName.toLowerCase() + "s");
			} else {
				recipientsView.setText("0 " + recipientName.toLowerCase() + "s");
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

		try {
			query = DatabaseManager.mainDb.rawQuery("SELECT COUNT(*) FROM users", null);
			query.moveToFirst();
			if (!query.isAfterLast()) {
				usersView.setText("" + query.getInt(0) + " " + resources.getString(R.string.admin_info_users));
			} else {
				usersView.setText("0 " + resources.getString(R.string.admin_info_users));
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

		// Math.max keeps the end index at 0 or more. A 30-character URL shows its first 12
		// characters, and a URL of 18 characters or fewer shows nothing after the label.
		String connecctionUrl = prefs.getString("serviceURL", "");

		// Shown without the last 18 characters of the stored service URL
		connectionView.setText(resources.getString(R.string.admin_info_connection) + connecctionUrl.substring(0, Math.max(0, connecctionUrl.length() - 18)));

		// httpType defaults to 2, the automatic mode. A stored value outside 0 to 2 leaves the
		// label's layout text unchanged.
		switch (prefs.getInt("httpType", 2)) {
			case 0:
				connectUsingView.setText(resources.getString(R.string.admin_client_http_only));
				break;

			case 1:
				connectUsingView.setText(resources.getString(R.string.admin_client_https_only));
				break;

			case 2:
				connectUsingView.setText(resources.getString(R.string.admin_client_auto));
				break;
		}

		// If the package lookup fails, the version shows as "Unknown" and the error is logged
		// instead of being thrown.
		try {
			clientVersionView.setText(resources.getString(R.string.admin_info_client_version) + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException pe) {
			clientVersionView.setText(resources.getString(R.string.admin_info_client_version) + "Unknown");
			AppLogger.logInfo("AdminClient: Name not found!: " + pe);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.admin_info, null);

		activeReceiptsView = (TextView) rootView.findViewById(R.id.activeReceipts);
		newReceiptsView = (TextView) rootView.findViewById(R.id.newReceipts);
		updatedReceiptsView = (TextView) rootView.findViewById(R.id.updatedReceipts);
		recipientsView = (TextView) rootView.findViewById(R.id.numberRecipients);
		usersView = (TextView) rootView.findViewById(R.id.numberUsers);
		connectionView = (TextView) rootView.findViewById(R.id.connectionURL);
		connectUsingView = (TextView) rootView.findViewById(R.id.connectUsing);
		clientVersionView = (TextView) rootView.findViewById(R.id.clientVersion);

		prefs = this.getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);

		refreshInfo();

		return rootView;
	}
}
