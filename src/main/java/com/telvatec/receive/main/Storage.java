/*
 * Lets a user pick a storage location, scan tracking numbers into a pending list, and then record
 * them as stored in the receipts database. Every input arrives in one text field: typed and
 * confirmed with the keyboard, committed when the field loses focus, or pushed in by a scanner
 * broadcast. handleLocationCode runs first on each input, and addPackage runs only when it returns
 * false. A code starting with "SLOC" must select a location before any tracking number is
 * accepted. Submitting, or scanning a new location, hands the list to storePackages, which writes
 * one delivery row per package.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Screen state lives in instance fields shared by the listeners; onCreate must assign the views
 * and the package list before setUpListeners uses them.
 */
public class Storage extends ActionBarActivity {

	TextView titleView;
	TextView scanTextView;
	EditText locationEdit;
	ListView itemList;
	Button submitButton;
	/**
	 * The result of the most recent parse in addPackage; it is added to the list only after its
	 * tracking number is found in the package table.
	 */
	TrackingNumber currentPackage;
	/**
	 * Pending packages for the current location, also backing the list adapter, so each change is
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<TrackingNumber> packages;
	DeliveryDetailsAdapter adapter;
	/**
	 * Set by handleLocationCode from the matched inventory row and read by storePackages to build
	 * the receipt's location text.
	 */
	String locationName;
	String locationDesc;
	AlertDialog.Builder dialogBuilder;
	/**
	 * One dialog, created in onCreate and reused for "not in system" errors; addPackage checks
	 * isShowing so repeated misses do not stack it.
	 */
	AlertDialog dialog;
	String codeword;
	MenuController session;
	View.OnFocusChangeListener focusListener;

	/**
	 * Becomes true once a valid SLOC code matches; it decides whether non-SLOC input is rejected
	 * or treated as a tracking number.
	 */
	boolean locationSelected = false;

	private String lastInput;
	private byte[] buffer = new byte[256]; 
	Toast toast = null;

	/**
	 * Wires the list, the input field and the submit button; the title stays hidden until a
	 * location is chosen.
	 */
	private void setUpListeners() {
		final Resources resources = this.getResources();
		this.titleView.setVisibility(View.GONE);
		this.adapter = new DeliveryDetailsAdapter(this.getApplicationContext(), this.packages);
		this.itemList.setAdapter(adapter);
		registerForContextMenu(this.itemList);
		this.submitButton.setEnabled(false);

		// Tapping a row shows its raw input, tracking number, carrier and label, with a button
		// that removes that row by its position.
		this.itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog dialogUp;
				LayoutInflater inflater = getLayoutInflater();
				View multiDiag = inflater.inflate(R.layout.multi_receive_dialog, null);

				TextView fullTV = (TextView) multiDiag.findViewById(R.id.fullTrackingNumberD);
				TextView trackingTV = (TextView) multiDiag.findViewById(R.id.trackingNumberD);
				TextView carrierTV = (TextView) multiDiag.findViewById(R.id.carrierD);
				TextView weightTV = (TextView) multiDiag.findViewById(R.id.weightD);
				fullTV.setText(packages.get(position).getRawInput());
				trackingTV.setText(packages.get(position).getTrackingNo());
				carrierTV.setText(packages.get(position).getCarrierCode());
				weightTV.setText(packages.get(position).getLabel());
				dialogUp = new AlertDialog.Builder(Storage.this).create();
				dialogUp.setView(multiDiag, 0, 0, 0, 0);
				dialogUp.setButton(resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				dialogUp.setButton2(resources.getString(R.string.common_remove_scan), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removing refreshes the list and the count shown on the submit button.
						packages.remove(position);
						adapter.notifyDataSetChanged();
						updateSubmitButton();
					}
				});
				dialogUp.show();
			}
		});

		// Acts only when the field loses focus; the scanner receiver clears focus on purpose so
		// this branch processes each scan.
		this.focusListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				String code = locationEdit.getText().toString().replaceFirst("\\s+$",
						"");
				if (!hasFocus) {
					// A blank field gets a prompt that depends on the stage: a location is asked
					// for first, then a tracking number.
					if (code.equals("") && !locationSelected) {
						Toast.makeText(getApplicationContext(), resources.getString(R.string.storage_blank_location), Toast.LENGTH_SHORT).show();
						return;
					} else if (code.equals("") && locationSelected) {
						Toast.makeText(getApplicationContext(), resources.getString(R.string.storage_blank_tracking_number), Toast.LENGTH_SHORT).show();
						return;
					}
					boolean isLocation = handleLocationCode();
					if (!isLocation) {
						addPackage();
					}
				}
			}
		};
		this.locationEdit.setOnFocusChangeListener(this.focusListener);
		this.locationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts Done, Next, or an Enter key release; it returns true for every action,
				// so the event is always consumed.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
						((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))) {
					String input = locationEdit.getText().toString().replaceFirst("\\s+$",
							"");
					if (input.equals("") && !locationSelected) {
						Toast.makeText(getApplicationContext(), resources.getString(R.string.storage_blank_location), Toast.LENGTH_SHORT).show();
						return true;
					} else if (input.equals("") && locationSelected) {
						Toast.makeText(getApplicationContext(), resources.getString(R.string.storage_blank_tracking_number), Toast.LENGTH_SHORT).show();
						return true;
					}
					boolean isLocation = handleLocationCode();
					if (!isLocation) {
						addPackage();
					}
				}
				return true;
			}
		});

		this.submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// storePackages returns false only when the list is empty, so the screen closes
				// after any non-empty submit.
				boolean stored = storePackages();
				if (stored) {
					finish();
				} else {
					Toast.makeText(getApplicationContext(), resources.getString(R.string.error_missing_tracking_number), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Parses the field as a tracking number, rejects duplicates, confirms the number exists in the
	 * package table, then adds it to the list.
	 */
	private void addPackage() {
		Resources resources = this.getResources();
		String code = this.locationEdit.getText().toString().replaceFirst("\\s+$",
				"");
		// Removes all whitespace, e.g. "1Z 999 AA1" becomes "1Z999AA1"; this form is used for
		// matching and for most lookups.
		String sansSpaces = code.replaceAll("\\s", "");
		boolean addFailed = false;
		// An input counts as a duplicate when it equals, or is a substring of, an existing raw
		// input or tracking number; e.g. "999" is rejected if an existing entry contains
		// "1Z999AA1".
		for (int i = 0; i < this.packages.size(); i++) {
			if (sansSpaces.equals(this.packages.get(i).getRawInput()) || sansSpaces.equals(this.packages.get(i).getTrackingNo()) ||
					this.packages.get(i).getRawInput().contains(sansSpaces) || this.packages.get(i).getTrackingNo().contains(sansSpaces)) {
				addFailed = true;
			}
		}
		if (!code.equals("")) {
			if (addFailed == true) {
				this.toast = Toast.makeText(this.getApplicationContext(),  resources.getString(R.string.error_tracking_number_already_added), Toast.LENGTH_SHORT);
				this.toast.show();
			} else {
				// When the trimmed text is exactly 9 characters, inner spaces are kept for the
				// lookup, so "AB CD EFG" is passed as typed; any other length uses the
				// whitespace-free form.
				if (code.length() == 9) {
					currentPackage = MainActivity.findReceipt(code);
				} else {
					currentPackage = MainActivity.findReceipt(sansSpaces);
				}
				// An empty tracking number from findReceipt is treated as a parse failure.
				if (currentPackage.getTrackingNo().equals("")) {
					this.toast = Toast.makeText(this.getApplicationContext(), resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT);
					this.toast.show();
				} else {
					SQLiteDatabase db = null;
					Cursor cursor = null;
					try {
						final String[] columns = {"trackingnumber", "carrier_name"};
						final String[] values = {currentPackage.getTrackingNo()};
						db = DatabaseManager.receiptsDb;
						cursor = db.query("package", columns,
								"trackingnumber = ?", values, null, null,
								null);
						cursor.moveToFirst();
						// A match stores the field text as typed, the carrier from the row, and a
						// fixed label of "0.0".
						if (!(cursor.isAfterLast())) {
							currentPackage.setRawInput(this.locationEdit.getText().toString());
							currentPackage.setCarrierCode(cursor.getString(cursor.getColumnIndex("carrier_name")));
							currentPackage.setLabel("0.0");
							// A second duplicate check on the stored raw input, since the parsed
							// tracking number can differ from what was typed.
							for (int active = 0; active < this.packages.size(); active++) {
								if (currentPackage.getRawInput().equals(this.packages.get(active).getRawInput()) ||
										currentPackage.getRawInput().equals(this.packages.get(active).getTrackingNo())) {
									this.toast = Toast.makeText(getApplicationContext(), resources.getString(R.string.error_tracking_number_already_added), Toast.LENGTH_SHORT);
									this.toast.show();
									return;
								}
							}
							this.packages.add(currentPackage);
							adapter.notifyDataSetChanged();
							this.locationEdit.setText("");
							this.submitButton.setEnabled(true);
							// A confirmation sound plays, and the player releases itself when
							// playback completes.
							final MediaPlayer mp = MediaPlayer.create(this.getApplicationContext(), R.raw.thunk);
							mp.start();
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.release();
								}
							});
						} else {
							// No matching package row: the field is cleared and the shared error
							// dialog is shown unless it is already up.
							if (!(this.dialog.isShowing())) {
								this.locationEdit.setText("");
								LayoutInflater inflater = getLayoutInflater();
								View convertView = inflater.inflate(R.layout.basic_dialog, null);
								TextView tView = (TextView) convertView.findViewById(R.id.TextView01);
								TextView tTitle = (TextView) convertView.findViewById(R.id.dialogTitle);
								this.dialog.setView(convertView, 0, 0, 0, 0);
								tView.setText(resources.getString(R.string.error_tracking_number_not_in_system));
								tTitle.setText(resources.getString(R.string.error_tracking_number_error));
								this.dialog.setButton(resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {}
								});
								tTitle.setTextSize(27.0f);
								this.dialog.show();
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}
		// Runs for every path except the early return on a late duplicate.
		this.updateSubmitButton();
	}

	/**
	 *
	 * @return true if the input was handled as a location code or rejected, false if it should be treated as a tracking number
	 */
	private boolean handleLocationCode() {
		Resources resources = this.getResources();
		String code = this.locationEdit.getText().toString().replaceFirst("\\s+$",
				"");
		// Location codes are "SLOC" followed by a numeric id, e.g. "SLOC12" selects location 12.
		if (code.startsWith("SLOC")) { //Set location
			Cursor cursor = null;
			try {
				int locationId;
				// Packages pending under the previous location are committed and cleared first;
				// this happens before the id is parsed, so a malformed SLOC code still commits
				// them.
				if (this.storePackages()) {
					this.packages.clear();
					this.adapter.notifyDataSetChanged();
					this.updateSubmitButton();
				}
				// "SLOC" alone or "SLOCx" fails to parse and goes to the NumberFormatException
				// handler.
				locationId = Integer.parseInt(code.substring(4));
				final String[] columns = null;
				final String[] values = {"" + locationId};
				// Locations are read from the main database with all columns, not from the
				// receipts database.
				SQLiteDatabase db = DatabaseManager.mainDb;
				cursor = db.query("inventorylocations", columns,
						"inventorylocationid = ?", values, null, null,
						null);
				cursor.moveToFirst();
				// On a match the location is recorded, shown as the title, and the prompt changes
				// to ask for tracking numbers.
				if (!cursor.isAfterLast()) {
					locationSelected = true;
					this.titleView.setVisibility(View.VISIBLE);
					locationName = cursor.getString(cursor.getColumnIndexOrThrow("inventorylocationname"));
					this.titleView.setText(locationName);
					locationDesc = cursor.getString(cursor.getColumnIndexOrThrow("inventorylocationdesc"));
					this.locationEdit.setText("");
					this.scanTextView.setText(resources.getString(R.string.storage_scan_tracking_number));
					return true;
				} else {
					Toast.makeText(getApplicationContext(), resources.getString(R.string.storage_location_not_recognized), Toast.LENGTH_SHORT).show();
					this.locationEdit.setText("");
					return true;
				}
			} catch (NumberFormatException n) {
				Toast.makeText(getApplicationContext(), resources.getString(R.string.storage_location_not_recognized), Toast.LENGTH_SHORT).show();
				this.locationEdit.setText("");
				AppLogger.logInfo("NumberFormatException: An invalid value was passed to the storage location function");
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return true;
		} else {
			// Non-SLOC input before any location is chosen is rejected and cleared.
			if (!this.locationSelected) {
				Toast.makeText(getApplicationContext(), resources.getString(R.string.storage_location_not_recognized), Toast.LENGTH_SHORT).show();
				this.locationEdit.setText("");
				return true;
			}
		}
		return false;
	}

	/**
	 * Commits the list and returns true, or returns false when it is empty. For each package it
	 * finds the receipt, computes the next delivery id, marks the receipt state 1 with the
	 * location, inserts a STORE delivery, and links unassigned changes to it. Packages with no
	 * package row are skipped but still counted in the toast.
	 */
	private boolean storePackages() {
		if (this.packages.size() > 0) {
			String username = SecureStorage.charsToString(SecureStorage.readSecret(this.getApplicationContext(), "username").getChars());
			// One timestamp and one username are shared by every row written in this call.
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			for (int i = 0; i < this.packages.size(); i++) {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					final String[] columns = null;
					final String[] values = {this.packages.get(i).getTrackingNo()};
					db = DatabaseManager.receiptsDb;
					cursor = db.query("package", columns,
							"trackingnumber = ?", values, null, null,
							null);
					cursor.moveToFirst();
					if (!(cursor.isAfterLast())) {
						int rID = cursor.getInt(cursor.getColumnIndexOrThrow("receipt_internalid"));
						//Find next available delivery ID
						SQLiteDatabase db2 = null;
						Cursor cursor2 = null;
						ArrayList<Integer> deliveryList = new ArrayList<Integer>();
						try {
							final String[] columns2 = {"id"};
							final String[] values2 = {"" + rID};
							db2 = DatabaseManager.receiptsDb;
							cursor2 = db2.query("delivery", columns2,
									"receipt_internalid = ?", values2, null, null,
									null);
							cursor2.moveToFirst();
							while (!(cursor2.isAfterLast())) {
								deliveryList.add(cursor2.getInt(cursor2.getColumnIndexOrThrow("id")));
								cursor2.moveToNext();
							}
						} finally {
							if (cursor2 != null)
								cursor2.close();
						}
						Collections.sort(deliveryList);
						// Next id is the highest existing id plus one, e.g. ids 3, 1, 2 sort to 1,
						// 2, 3 and give 4; a receipt with no deliveries gets 1.
						int newDelId = deliveryList.isEmpty() ? 1 : deliveryList.get(deliveryList.size() - 1) + 1;
						ContentValues vals = new ContentValues();
						ContentValues values2 = new ContentValues();
						values2.put("state", 1);
						// Location text is "name: desc" when the description is non-blank, e.g.
						// "Shelf A: Back wall", otherwise just the name.
						values2.put("location", locationName
								+ (locationDesc.trim().length() > 0 ? ": " + locationDesc : ""));
						db = DatabaseManager.receiptsDb;
						db.update("receipt", values2, "internalid = ?", new String[]{"" + rID});

						final String statusCode = "STORE";

						vals.put("receipt_internalid", rID);
						vals.put("date", timestamp);
						vals.put("id", newDelId);
						vals.put("statuscode", statusCode);
						vals.put("statuschangeddate", timestamp);
						vals.put("statuschangedby", username);
						vals.put("deliverer", username);
						vals.put("signatureid", -1);

						//Insert and return new delivery ID
						db = DatabaseManager.receiptsDb;
						// insert returns the new row's SQLite row id, or -1 on error; that row id,
						// not newDelId, is what the changes rows receive.
						long newID = db.insert("delivery", null, vals);

						// Look for any changes from tracking which are not tied to a delivery
						vals = new ContentValues();
						vals.put("deliveryid", newID);
						db = DatabaseManager.receiptsDb;
						// Only change rows for this receipt that have no delivery yet are
						// attached, so earlier deliveries keep their own changes.
						db.update("changes", vals, "receipt_internalid = ? AND deliveryid IS NULL", new String[]{"" + rID});

					}
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
			// Singular or plural message, chosen by list size.
			if (this.packages.size() > 1) {
				Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.storage_packages_were_stored),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.storage_package_was_stored),
						Toast.LENGTH_LONG).show();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.quickstore);
		this.session = new MenuController();
		this.session.setupSimple(this, true);
		this.codeword = getIntent().getStringExtra("codeword");
		this.dialogBuilder = new AlertDialog.Builder(this);
		this.dialog = dialogBuilder.create();
		this.getSupportActionBar().setTitle(codeword);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.submitButton = (Button) this.findViewById(R.id.submitNums);
		this.submitButton.setTransformationMethod(null);
		this.submitButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		this.titleView = (TextView) this.findViewById(R.id.titleText);
		this.scanTextView = (TextView) this.findViewById(R.id.scanText);
		this.locationEdit = (EditText) this.findViewById(R.id.storageLocation);
		this.locationEdit.setBackgroundResource(R.drawable.editbox_background);
		this.locationEdit.setSelectAllOnFocus(true);
		// Input filters come from TrackingNumber and apply to location codes too, since both go
		// through this field.
		this.locationEdit.setFilters(TrackingNumber.createInputFilter());
		this.locationEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.itemList = (ListView) this.findViewById(R.id.listView1);
		this.packages = new ArrayList<TrackingNumber>();
		this.setUpListeners();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.locationEdit.setOnFocusChangeListener(null);
		this.unregisterReceiver(messageReceiver);
		if (this.session != null) {
			this.session.dismissMenu();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.bluetoothConnectAction);
		this.registerReceiver(this.messageReceiver, filter);
		this.locationEdit.setOnFocusChangeListener(this.focusListener);
		this.updateSubmitButton();
	}
	
	/**
	 * Receives scanner text in the "message" extra and routes it through the same focus-loss path
	 * as typed input.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String scannerMessage = intent.getStringExtra("message");
	        // Scanned text goes into the location field, which takes focus first.
	        EditText box = locationEdit;
	        box.requestFocus();
	        box.setBackgroundResource(R.drawable.editbox_background);
	        box.setText(scannerMessage);
	        // Losing focus here fires focusListener, which handles the scanned text; refocusing
	        // readies the field for the next scan.
	        box.clearFocus();
	        box.requestFocus();
	    }
	};
	
	/**
	 * Labels the button with the pending count, e.g. three packages show the label followed by
	 * "(3)".
	 */
	public void updateSubmitButton() {
		Resources resources = this.getResources(); 
		if (this.packages.size() > 0) {
		this.submitButton.setText(resources.getString(R.string.storage_submit_tracking_numbers) + "("
				+ Integer.toString(this.packages.size()) + ")");
			
		} else {
			this.submitButton.setText(resources.getString(R.string.storage_submit_tracking_numbers));
		}
	}
}
