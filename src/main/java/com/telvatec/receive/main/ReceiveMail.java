package com.telvatec.receive.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.model.MailRecord;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.util.ArrayList;
import java.util.Date;

public class ReceiveMail extends ActionBarActivity implements SyncMessageListener {
	/*
	 * User interface for receipting for mail. Loads a list of all of user's
	 * recipient mailstops that currently have mail waiting and allows receipting
	 * for those recipients.
	 */
	public static EditText scanBox;
	public static ListView receiveList;
	MenuController toolbarHelper;
	public static android.support.v4.app.FragmentActivity actionBarContext;
	ArrayList<String> labels;
	ArrayList<String> folderNames;
	public static RecipientMailListAdapter adapter;
	public static Context appContext;
	public static ArrayList<TrackingNumber> folderItems;
	ArrayList<MailRecord> records;
	public String username;
	ArrayList<String> folderCodes;

	private void loadFolders() {
		/*
		 * Load the list of items that have mail waiting for them.
		 * We don't load all of the recipient list when this activity starts.
		 * Create lists to store the data.
		 */
		labels = new ArrayList<String>();
		folderNames = new ArrayList<String>();
		folderCodes = new ArrayList<String>();
		records = MailRecord.loadAll();

		// Load records that are:
		// Not deleted, not uploaded to the server yet, and were received by the current user
		if (records.size() > 0) {
			for (int t=0; t<(records.size()); t++) {
				// Only rows still awaiting upload count: status MAILREC, not deleted, not on the
				// server, and received by this user. The three lists are filled together, so index
				// i in labels, folderNames and folderCodes always describes the same folder.
				if ((records.get(t).hdmStatusCode.equals("MAILREC")) &&
						records.get(t).deleted == 0 &&
						records.get(t).onServer == 0 &&
						records.get(t).receivedBy.equals(username) &&
						!folderCodes.contains(records.get(t).recipientImportCode))
				{
					labels.add(records.get(t).mailStorageLocation);
					folderNames.add(records.get(t).recipientName);
					folderCodes.add(records.get(t).recipientImportCode);
				}
			}
		}
		adapter = new RecipientMailListAdapter(ReceiveMail.this,
				labels, folderNames, ReceiveMail.this);
		receiveList = (ListView) findViewById(R.id.receiveMailList);
		receiveList.setAdapter(adapter);
	}

	public void addFolder(Recipient r) {
		/*
		 * Add a record to the database, then tell the listview to reload item list.
		 */
		String folderStorageText = r.name + " " + getResources().getString(R.string.folder);
		MailRecord msr = new MailRecord();
		msr.recordId = null;
		msr.recipientName = r.name;
		// A recipient with no number is stored with id 0 rather than null.
		msr.recipientId = r.recipientNo == null?0:r.recipientNo;
		msr.receivedBy = username;
		msr.rcvDate = new Date();
		msr.signature =  0;
		msr.signedBy =  "";
		msr.statusChangedBy =  "";
		msr.recipientImportCode =  r.importCode.isEmpty()?"":r.importCode;
		msr.statusChangeDate =  new Date();
		msr.mailStorageLocation =  folderStorageText;
		msr.deliveryLocationId =  0;
		msr.deliveryLocation =  "";
		msr.noSignReason =  "";
		msr.hdmStatusCode =  "MAILREC";
		msr.deleted =  0;
		msr.internalId =  0;
		msr.onServer =  0;
		// The record is saved before the duplicate check, so scanning the same recipient twice
		// stores two records but shows one row.
		MailRecord.save(msr);

		// Check if name is already in list, and if so, don't add a new one.
		boolean inList = false;
		// Rows are matched by import code, not by name or label.
		for (int i=0; i<folderCodes.size(); i++) {
			if (r.importCode.equals(folderCodes.get(i))) {
				inList = true;
				break;
			}
		}
		// New entries go into all three lists at once to keep their indexes aligned.
		if (inList != true) {
			labels.add(folderStorageText);
			folderNames.add(r.name);
			folderCodes.add(r.importCode);
		}
		adapter = new RecipientMailListAdapter(ReceiveMail.this,
				labels, folderNames, ReceiveMail.this);
		receiveList.setAdapter(adapter);
		ReceiveMail.scanBox.setText("");
	}

	@Override
	public void onNotice(String s) {
		// Delegate to remove folder item from list after mail has been receipted,
		// and delete the record
		for (int i=0; i<folderNames.size(); i++) {
			// Only the first row whose name matches is removed, at the same index in every list; a
			// name not in the list changes nothing but the adapter.
			if (folderNames.get(i).equals(s)) {
				labels.remove(i);
				folderNames.remove(i);
				folderCodes.remove(i);
				MailRecord.deleteByName(s);
				break;
			}
		}
		adapter = new RecipientMailListAdapter(ReceiveMail.this,
				labels, folderNames, ReceiveMail.this);
		receiveList.setAdapter(adapter);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.receive_mail);
		toolbarHelper = new MenuController();
		toolbarHelper.setupSimple(ReceiveMail.this, true);
		this.getSupportActionBar().setTitle(getResources().getString(R.string.receive_mail));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.getSharedPreferences("com.telvatec.sqbx",
				Context.MODE_PRIVATE);
		username = SecureStorage.charsToString(SecureStorage.readSecret(getApplicationContext(),
				"username").getChars());
		scanBox = (EditText) findViewById(R.id.scanBadge);
		// Set the background for the scan box.
		scanBox.setBackgroundResource(R.drawable.editbox_background);
		// Must run after username is read, since the filter compares each record's receivedBy with
		// it.
		loadFolders();
		// Set up the listener for the editable textbox.
		final AutocompleteSetup autocomplete = new AutocompleteSetup(3, scanBox);

		autocomplete.setListener(new AutocompleteSetup.SelectionListener() {
			@Override
			public void onValueSelected(Object firstChoice, int selectionType) {
				// Check if a value has been selected
				if (firstChoice != null) {
					// Retrieve record for the folder that was selected
					Recipient.RecipientSummary rs = (Recipient.RecipientSummary) firstChoice;
					Recipient r = Recipient.findById(rs.recipientNo);
					// A selection only adds a folder while the autocomplete field has focus.
					if (autocomplete.isFocused()) {
						try {
							addFolder(r);
							scanBox.setText("");
							// Focus is given back to the scan box 300 ms later on the main thread,
							// after the selection handling has run.
							new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
								@Override
								public void run() {
									// Looks like focus moved somehow by this point. Set back
									// to textbox.
									scanBox.requestFocus();
								}
							}, 300);
						} catch (NullPointerException e) {
							AppLogger.logInfo("ReceiveMail: Couldn't find textbox : " + e.toString());
						}
					}
				} else {
					// The not-found message appears only when the box holds text; the box is cleared
					// either way.
					if (!scanBox.getText().toString().isEmpty()) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.folder_not_found),
								Toast.LENGTH_LONG).show();
					}
					scanBox.setText("");
				}
			}
			@Override
			public void onTextChanged2(String changedText) {
			}
		});

		autocomplete.setupView(ReceiveMail.this);
		scanBox.clearFocus();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		receiveList = null;
	}

	@Override
	public void onPause() {
		// Android turned off activity
		super.onPause();
		// The static context fields are cleared whenever the activity pauses.
		actionBarContext = null;
		appContext = null;
	}

	@Override
	public void onResume() {
		// Activity loaded from background.
		super.onResume();
	}
}
