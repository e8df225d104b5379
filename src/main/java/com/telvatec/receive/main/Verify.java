/*
 * Collects tracking numbers for verification and stores them in one database transaction. Input
 * comes from typing or from a Bluetooth scan broadcast, and an add is attempted when the field
 * loses focus or on Done, Next or Enter. addPackage parses the input and rejects numbers already
 * in the list or already in the package table. When the number matches several carriers, it hands
 * off to a carrier dialog whose choice comes back through onResult. The submit button writes a
 * receipt, package, user and custom field rows for each collected package. onCreateView must
 * assign the view fields before setupViews runs. onResume and onPause attach and detach the scan
 * receiver and the focus listener as a pair.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.Alert;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Verify extends android.support.v4.app.Fragment implements CustomDialogFragment.ResultListener {

	/**
	 * Writes the scanned text from the "message" extra into whichever view holds focus. It only
	 * receives while registered, which is between onResume and onPause.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extra = intent.getStringExtra("message");
			try {
				// The focused view may not be an EditText, hence the ClassCastException catch, and
				// null means no view has focus at all.
				EditText focused = (EditText)getActivity().getCurrentFocus();
				if (focused == null) {
					AppLogger.logInfo("Focus not on an edittext, could not return bluetooth scan");
					return;
				}
				focused.setBackgroundResource(R.drawable.editbox_background);
				focused.setText(extra);
				// Clearing focus fires focusListener with hasFocus false, which runs addFromInput
				// on the scanned text. Focus is then requested again so the next scan lands in the
				// same field.
				focused.clearFocus();
				focused.requestFocus();
			} catch (ClassCastException e) {
				AppLogger.logInfo("Focus not on an edittext, could not return bluetooth scan" + e);
			}
		}		
	};

	/**
	 * Dereferences packageList, trackingInput, submitButton and packages, so onCreateView must
	 * have assigned them first.
	 */
	private void setupViews() {

		final Resources resources = getResources();

		packageAdapter = new DeliveryDetailsAdapter(getActivity().getApplicationContext(), packages);
		packageList.setAdapter(packageAdapter);
		registerForContextMenu(packageList);

		// Kept in a field so onResume can reattach it after onPause removes it.
		focusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)	{
					addFromInput();
				}
			}            	
		};

		trackingInput.setOnFocusChangeListener(focusListener);
		trackingInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int arg1,
					KeyEvent arg2) {

				// Done, Next and the release of Enter all trigger an add. Returning true reports
				// every editor action as handled, including those that add nothing.
				if (arg1==EditorInfo.IME_ACTION_DONE || arg1==EditorInfo.IME_ACTION_NEXT
						|| (arg2!=null && arg2.getKeyCode()==KeyEvent.KEYCODE_ENTER
						&& arg2.getAction()==KeyEvent.ACTION_UP)) {
					addFromInput();
				}
				return true;
			}

		});


		//package list at the top has a listener for the item clicking. 
		//creates a view and dialog that pops up with package information
		packageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// pos is final because the remove button's listener uses it after this method returns.
			public void onItemClick(AdapterView<?> adapter, View v, final int pos, long id) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();            	
				final View view = layoutInflater.inflate(R.layout.multi_receive_dialog, null);
				TextView fullTracking = (TextView) view.findViewById(R.id.fullTrackingNumberD);
				TextView tracking = (TextView) view.findViewById(R.id.trackingNumberD);
				TextView carrier = (TextView) view.findViewById(R.id.carrierD);
				TextView weight = (TextView) view.findViewById(R.id.weightD);

				fullTracking.setText(packages.get(pos).getRawInput());
				tracking.setText(packages.get(pos).getTrackingNo());
				carrier.setText(packages.get(pos).getCarrierCode());
				weight.setText(packages.get(pos).getLabel());

				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

				dialog.setView(view, 0, 0, 0, 0);
				dialog.setButton(resources.getString(R.string.common_ok),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//  Just close the window.
						return;
					}
				} );                    

				dialog.setButton2(resources.getString(R.string.common_remove_scan),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Removal is by index and is followed by a relabel with the new count.
						// With three packages, removing one sets the button to the verify text
						// followed by "(2)".
						packages.remove(pos);
						packageAdapter.notifyDataSetChanged();
						//check to update the button text
						if (packageAdapter.getCount()==0) {
							submitButton.setText(resources.getString(R.string.common_verify));		
						} else {
							submitButton.setText(resources.getString(R.string.common_verify) + "(" + packageList.getAdapter().getCount() + ")");
						}	
					}
				} );   

				dialog.show();                    
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast toast;
				// With nothing collected, only a warning toast is shown and no database work
				// happens.
				if (packages.isEmpty()) {
					toast = Toast.makeText(getActivity().getApplicationContext(), resources.getString(R.string.verify_must_add_package), Toast.LENGTH_SHORT);
				} else { 
					try {
						// Every insert for every package shares this transaction.
						// setTransactionSuccessful is reached only if no SQLException was thrown,
						// and endTransaction in the finally block then commits or rolls back the
						// whole batch.
						DatabaseManager.receiptsDb.beginTransaction();
						for (int i = 0; i < packages.size(); i++) {
							ContentValues receiptCv = new ContentValues();
							ContentValues packageCv = new ContentValues();
							ContentValues recipientCv = new ContentValues();
							ContentValues userCv = new ContentValues();
							ContentValues customFieldCv = new ContentValues();

							// make internal receipts id
							ArrayList<Integer> nums = new ArrayList<Integer>();
							// The next internal id is the largest number after the 12-character
							// prefix "disconnected" plus one, or 1 if none match. Example:
							// "disconnected4" and "disconnected9" give 10. A non-numeric suffix
							// throws NumberFormatException.
							Cursor c = DatabaseManager.receiptsDb.query("receipt", new String[] {"id"}, 
									"id LIKE ?", new String[] {"disconnected%"}, null, null, null);
							c.moveToFirst();
							while (!c.isAfterLast()) {
								String str = c.getString(c.getColumnIndexOrThrow("id"));
								StringBuilder strb = new StringBuilder(str);
								strb.delete(0, 12);
								nums.add(Integer.parseInt(strb.toString()));
								c.moveToNext();
							}
							Collections.sort(nums);
							int newid;
							if (nums.isEmpty())
								newid = 1;
							else
								newid = nums.get(nums.size() - 1) + 1;
							c.close();
							// end internal id
							receiptCv.put("date",  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
							receiptCv.put("id", "disconnected" + newid);
							receiptCv.put("state", 5);
							// The value returned by this insert is stored as receipt_internalid in
							// the package, user and custom field rows, linking them to this
							// receipt.
							long ricId = DatabaseManager.receiptsDb.insert("receipt", null, receiptCv);
							
							packageCv.put("receipt_internalid", ricId);
							packageCv.put("trackingnumber", packages.get(i).getTrackingNo());
							packageCv.put("fulltrackingnumber", packages.get(i).getRawInput());
							packageCv.put("carrier_name", packages.get(i).getCarrierCode());
							// The service column is only written when a service was parsed.
							// Otherwise it is left out of the insert.
							if (packages.get(i).getService()!=null) {
								packageCv.put("service", packages.get(i).getService());
							}
							// Every package row gets the fixed recipient name VERIFY.
							packageCv.put("recipient_name", "VERIFY");
							DatabaseManager.receiptsDb.insert("package", null, packageCv);

							// The username is read from SecureStorage on each pass of the loop, so
							// each receipt gets its own user row.
							userCv.put("username", SecureStorage.charsToString(SecureStorage.readSecret(getActivity().getApplicationContext(), "username").getChars()));
							userCv.put("receipt_internalid", ricId);
							DatabaseManager.receiptsDb.insert("user", null, userCv);

							
							// customFieldCv is reused for each custom field insert. Each insert
							// puts the same three keys again, overwriting the previous name and
							// value.
							customFieldCv.put("value", "");
							customFieldCv.put("name", "My List");
							customFieldCv.put("receipt_internalid", ricId);
							DatabaseManager.receiptsDb.insert("customfield", null, customFieldCv);
							
							customFieldCv.put("value", "");
							customFieldCv.put("name", "My List2");
							customFieldCv.put("receipt_internalid", ricId);
							DatabaseManager.receiptsDb.insert("customfield", null, customFieldCv);

							// Adds an empty-valued row only for custom fields whose minLength is
							// above zero. Fields with minLength 0 get no row.
							for (int cfPos = 0; cfPos < CustomField.instances.size(); cfPos++) {
								CustomField cf = CustomField.instances.get(cfPos);
								if (cf.minLength > 0) {
									customFieldCv.put("value", "");
									customFieldCv.put("name", cf.name);
									customFieldCv.put("receipt_internalid", ricId);
									DatabaseManager.receiptsDb.insert("customfield", null, customFieldCv);
								}
							}
							getActivity().finish();
						}
						DatabaseManager.receiptsDb.setTransactionSuccessful();
						// toast is assigned on every path that reaches toast.show, whether the
						// list was empty, the save succeeded or a SQLException was caught.
						toast = Toast.makeText(getActivity().getApplicationContext(), resources.getString(R.string.verify_packages_verified), Toast.LENGTH_SHORT);
					} catch (SQLException e) {
						toast = Toast.makeText(getActivity().getApplicationContext(), resources.getString(R.string.sync_error_accessing_database), Toast.LENGTH_LONG);
					} finally {
						DatabaseManager.receiptsDb.endTransaction();
					}

				}
				toast.show();
			}
		});            
	}

	private String lastScanText;
	ListView packageList;
	Button submitButton;
	/**
	 * Backs packageAdapter: each add or remove must be followed by notifyDataSetChanged so the
	 * list matches.
	 */
	ArrayList<TrackingNumber> packages;
	DeliveryDetailsAdapter packageAdapter;
	TrackingNumber currentPackage;
	View.OnFocusChangeListener focusListener;
	EditText hiddenInput;
	EditText trackingInput;
	private byte byteBuffer[] = new byte[256];
	Toast toast = null;
	SharedPreferences preferences;
	AlertDialog.Builder dialogBuilder;
	/**
	 * A single dialog is reused for the "already in system" error, so its isShowing check keeps
	 * repeated scans from stacking dialogs.
	 */
	AlertDialog dialog;

	/**
	 * carrierIndex -1 means no carrier has been chosen yet. A positive value comes from the
	 * carrier dialog and is applied one-based, so 2 applies result 1. A value of 0 applies no
	 * result and adds the package without asking.
	 */
	private void addPackage(int carrierIndex) {
		Resources resources = getResources();
		// Only trailing whitespace is stripped after upper-casing. For example, "1z99 " becomes
		// "1Z99", while leading spaces stay.
		String inputString = trackingInput.getText().toString().toUpperCase().replaceFirst("\\s+$", "");
		if (!inputString.equals("")) {
			currentPackage = MainActivity.findReceipt(inputString);

			boolean dup=false;
			// Duplicates are detected by comparing raw input against every collected package. The
			// loop keeps running after a match, but the outcome is the same.
			for (int idx=0;idx<packages.size();idx++) {

				if (currentPackage.getRawInput().equals(packages.get(idx).getRawInput())) {
					dup=true;
				}	
			}
			if (dup==true) {						        		
				Toast.makeText(getActivity(), resources.getString(R.string.error_tracking_number_already_added), Toast.LENGTH_SHORT).show();
				trackingInput.setText("");
				return;
			}

			// An empty tracking number means the input could not be parsed, which falls through to
			// the parsing error toast.
			if (!currentPackage.getTrackingNo().equals("") ) {
				Cursor map = null;
				try {
					final ArrayList<HashMap<String, String>> results = currentPackage.getResults();
					if (results.size() > 0 && carrierIndex > 0) {
						currentPackage.applyResult(carrierIndex-1);
					}
					// Any package row with the same tracking number means the number is already in
					// the system, which leads to the error dialog instead of an add.
					map = DatabaseManager.receiptsDb.query("package", new String[] {"trackingnumber"}, 
							"trackingnumber = ?", new String[] {currentPackage.getTrackingNo()}, null, null, null);
					if (!map.moveToFirst()) {
						//if there is no package, or the package does not need a carrier specified
						if (results.size() > 0 && carrierIndex == -1) {
							MainActivity.showCarrierDialog(currentPackage, getActivity(), this);
							return;
						}
						currentPackage.setRawInput(currentPackage.getRawInput());
						// The label "0.0" is what the detail dialog later shows in its weight
						// field.
						currentPackage.setLabel("0.0");
						packages.add(currentPackage);
						packageAdapter.notifyDataSetChanged();
						submitButton.setText(resources.getString(R.string.common_verify)+"("+packageList.getAdapter().getCount()+")");
						trackingInput.setText("");
						if (MainActivity.showAlertsOnVerify) {
							Alert.showUnseenAlerts(getActivity(), "", "", currentPackage.getTrackingNo(), currentPackage.getCarrierCode(), "", false);
						}
						// Submit starts disabled in onCreateView and is enabled by the first
						// successful add.
						submitButton.setEnabled(true); 
					} else {
						if (!dialog.isShowing()) {
							trackingInput.setText("");
							LayoutInflater layoutInflater = getActivity().getLayoutInflater();    
							View view = layoutInflater.inflate(R.layout.basic_dialog, null);
							TextView dialogMessage = (TextView) view.findViewById(R.id.TextView01);
							TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);

							dialog.setView( view, 0, 0, 0, 0 );
							dialogMessage.setText(resources.getString(R.string.error_tracking_number_already_in_system));
							dialogTitle.setText(resources.getString(R.string.error_tracking_number_error));
							dialog.setButton(resources.getString(R.string.common_ok),new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							} );
							dialogTitle.setTextSize(27);                             
							dialog.show();
						}
					}
				} finally {
					// Closing here covers every exit, including the early return for the carrier
					// dialog.
					if (map != null)
						map.close();
				}
				return;
			} else {
				toast = Toast.makeText(getActivity().getApplicationContext(), resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	private void addFromInput() {
		addPackage(-1);
	}

	/**
	 * Only results tagged CarrierMatchDialog are handled. A result of -1 drops the pending input,
	 * and any other value is passed on as the carrier index.
	 */
	@Override
	public void onResult(int result, String tag) {
		if (tag.equals("CarrierMatchDialog")) {
			if (result == -1) {
				return;
			} else {
				addPackage(result);
			}
		}
	}

	/**
	 * Assigns the views, packages and the shared dialog that setupViews and addPackage use. The
	 * soft keyboard is kept hidden, and submit stays disabled until a package is added.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.verify_scan, container, false);
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.common_verify));
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		hiddenInput = (EditText)v.findViewById(R.id.editText1);
		hiddenInput.setBackgroundResource(R.drawable.editbox_background);
		trackingInput = (EditText)v.findViewById(R.id.verifyScanTrackingEdit);
		trackingInput.setBackgroundResource(R.drawable.editbox_background);
		trackingInput.setSelectAllOnFocus(true);
		trackingInput.setFilters(TrackingNumber.createInputFilter());
		trackingInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The hidden field cannot take focus, so scans delivered to the focused view reach
		// trackingInput instead.
		hiddenInput.setFocusable(false);
		packageList = (ListView)v.findViewById(R.id.verifyScanList);
		submitButton = (Button)v.findViewById(R.id.verifySubmit);
		submitButton.setTransformationMethod(null);
		submitButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		submitButton.setEnabled(false);
		packages = new ArrayList<TrackingNumber>();
		preferences = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		dialogBuilder = new AlertDialog.Builder(getActivity());
		dialog = dialogBuilder.create();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setupViews();
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		trackingInput.setOnFocusChangeListener(null);
		getActivity().unregisterReceiver(scanReceiver);
		Alert.clearShown();
	}

	@Override
	public void onResume() {
		// Reattaches the listener removed in onPause and registers for the Bluetooth scan action.
		super.onResume();
		trackingInput.setOnFocusChangeListener(focusListener);
		IntentFilter i = new IntentFilter();
		i.addAction(MainActivity.bluetoothConnectAction);
		getActivity().registerReceiver(scanReceiver, i);
	}
}
