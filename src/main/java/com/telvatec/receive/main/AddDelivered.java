/*
 * Collects tracking numbers into an in-memory list shown in a ListView, then records them in the
 * receipts database according to the status code passed in the launching intent. Numbers can be
 * typed, scanned through a barcode app, or broadcast by a Bluetooth scanner. Each input goes
 * through addScannedNumbers, which resolves it with MainActivity.findReceipt and rejects
 * duplicates and unparsed numbers. When a number matches several carriers it pauses for a carrier
 * dialog, and onResult re-enters with the choice. On submit, the handler first inserts a surrogate
 * receipt and package for any number not yet known. It then opens the signature screen, opens the
 * multi-receive pager, or shows a confirmation dialog whose submit button writes pickup or
 * delivery rows in a transaction. The fields code, signature and release are read once in onCreate
 * and steer those branches; onResume and onPause pair the scan receiver and focus listener.
 */
package com.telvatec.receive.main;

import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.PackageRecord;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Activity for adding tracking numbers to deliver.  Creates a receipt in the receiptsDb for local submissions.
 */
public class AddDelivered extends ActionBarActivity implements CustomDialogFragment.ResultListener {
    ListView scanList;
    RelativeLayout addDeliveryLayout;
    EditText trackingEdit;
    Button submitButton;
    ArrayList<TrackingNumber> scannedItems; //scanned items, to be formated
    ArrayList<String> trackingNumbers; //tracking numbers passed in by the intent
    /**
     * The entry being handled at the moment; addScannedNumbers and onCreate overwrite it for each
     * number they resolve, and it is what the carrier dialog is shown for.
     */
    TrackingNumber currentParsedNumber;
    String code; //delivery status code
    String codeword; //status codeword
    private String unusedTableName;
    /**
     * Set in onCreate to "pickupreceipt" when code is PICK and to "receipt" otherwise, and passed
     * to MainActivity.findReceipt so lookups search the table matching the current operation.
     */
    private String receiptTable;
    ArrayList<String> pendingNumbers;
    SharedPreferences preferences;
    /**
     * Kept in a field so onResume and onActivityResult can reattach it after onPause has removed
     * it from the edit box.
     */
    View.OnFocusChangeListener focusListener;
    /**
     * Wraps scannedItems itself rather than a copy, so every add or remove on that list must be
     * followed by notifyDataSetChanged for the ListView to show it.
     */
    DeliveryDetailsAdapter adapter = null;
    private byte[] buffer = new byte[256];
    /**
     * Created and set up in onCreate; onPause dismisses its menu when the activity leaves the
     * foreground.
     */
    MenuController scanHelper;
    //bluetooth scan receiver for tracking number edit, ignores other foci
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The scanned text arrives in the "message" extra of the broadcast registered in
            // onResume.
            String message = intent.getStringExtra("message");
            try {
                // A focused view that is not an EditText makes this cast throw ClassCastException,
                // which the catch below turns into a log line, so the scan is dropped.
                EditText editText = (EditText) getCurrentFocus();
                if (editText == null) {
                    AppLogger.logInfo("No view has focus, could not return bluetooth scan");
                    return;
                }
                editText.setBackgroundResource(R.drawable.editbox_background);

                editText.setText(message);
                // Clearing and re-requesting focus makes the view lose focus once, and when the
                // focused box is trackingEdit, its focus listener then submits the scan through
                // submitScanEntry. Without this step the scanned text would sit in the box
                // unsubmitted.
                editText.clearFocus();
                editText.requestFocus();
            } catch (ClassCastException e) {
                AppLogger.logInfo("Focus not on an edittext, could not return bluetooth scan" + e);
            }
        }
    };
    int signature; //signed or not?
    int release; //do we release these packages, or hand them directly to person?

    //adds the scanned numbers to the list of scans
    private void addScannedNumbers(int carrierCode) {
        // carrierCode is -1 when a carrier should be asked for through a dialog, or the value
        // returned by that dialog when onResult calls back in. Blank input only refreshes the
        // submit label.
        if (trackingEdit.getText().toString().trim().equals("")) {
            updateSubmitLabel();
            return;
        }
        Resources resources = getResources();
        ArrayList<String> trackingNumbers = new ArrayList<String>(); //numbers to add (which may contain scans to a single id)
        String scanIdentifier = null; //identifier for scanning a manifest
        String trackingIn = trackingEdit.getText().toString();

        //-trying to parse out manifest code with the M prefix or Manifest prefix
        if (trackingIn.toLowerCase().startsWith("m-")) {
            // Case-insensitive "m-" prefix marks a manifest scan, so "M-42" yields the identifier
            // "42".
            scanIdentifier = trackingIn.substring(2);
        } else if (trackingIn.toLowerCase().startsWith("manifest")) {
            // "manifest" is eight characters long, so "Manifest42" yields "42"; "Manifest-42"
            // would yield "-42", which parses as -42.
            scanIdentifier = trackingIn.substring(8);
        }
        if (scanIdentifier != null) {
            int scannedId = -1;
            try {
                // A non-numeric suffix throws NumberFormatException, caught below, which leaves
                // trackingNumbers empty. The loop then adds nothing, the edit box keeps its text
                // and only the label is refreshed.
                scannedId = Integer.parseInt(scanIdentifier);
                //-search for any packages in db with this manifest id
                Cursor matchingPackages = DatabaseManager.receiptsDb.query("receipt r inner join package p on p.receipt_internalid = r.internalid",
                        new String[]{"p.trackingnumber"}, "p.manifestid = ?", new String[]{scannedId + ""}, null, null, null);
                if (matchingPackages != null && matchingPackages.moveToFirst()) {
                    while (!matchingPackages.isAfterLast()) {
                        trackingNumbers.add(matchingPackages.getString(matchingPackages.getColumnIndexOrThrow("trackingnumber")));
                        matchingPackages.moveToNext();
                    }
                }
                if (matchingPackages != null) {
                    matchingPackages.close();
                }
            } catch (NumberFormatException e) {
            }
        } else {
            // Upper-cases the input and strips only trailing whitespace; leading spaces survive,
            // because trim was used only for the blank test above.
            trackingNumbers.add(trackingEdit.getText().toString().toUpperCase().replaceFirst("\\s+$", ""));
        }

        //-for each tracking number entered
        for (int i = 0; i < trackingNumbers.size(); i++) {
            // Resolves the string against receiptTable; the returned object supplies the parsed
            // number, the raw input and any carrier candidates used in the checks below.
            currentParsedNumber = MainActivity.findReceipt(trackingNumbers.get(i), receiptTable);

            //-determine if number has already been added
            boolean added = false;
            // Checks the new entry against each item already scanned. When the new entry has no
            // raw input, the parsed tracking numbers are compared; otherwise the raw strings are
            // compared, so two different raw scans of one number both pass.
            for (int x = 0; x < scannedItems.size(); x++) {
                //-if it has a raw input, use it to check
                if (currentParsedNumber.getRawInput().equals("")) {
                    if (currentParsedNumber.getTrackingNo().equals(scannedItems.get(x).getTrackingNo())) {
                        added = true;
                    }
                } else if (currentParsedNumber.getRawInput().equals(scannedItems.get(x).getRawInput())) {
                    added = true;
                }
            }

            // A duplicate only shows a toast, but the edit box is still cleared further down.
            if (added) {
                Toast.makeText(getApplicationContext(), resources.getString(R.string.error_tracking_number_already_added), Toast.LENGTH_SHORT).show();
            } else {
                // An empty tracking number means findReceipt could not resolve the input. In PICK
                // mode the lookup runs against pickupreceipt, so the message reports that no
                // pickup was found instead of a parsing error.
                if (currentParsedNumber.getTrackingNo().equals("")) {
                    Toast.makeText(getApplicationContext(), code.equals("PICK") ? resources.getString(R.string.deliver_no_pickup_found) :
                            resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT).show();
                    // Skipping here also skips clearing the edit box, so the rejected text stays
                    // for the user to correct.
                    continue;
                }
                // In scan-to-modify mode only numbers already present in the package table are
                // accepted. The carrier is taken from the stored row instead of from the parsed
                // candidates. A null cursor skips the check and the entry is added as parsed.
                if (code.equals("SCANTOMODIFY")) {
                    //-in the case of scanning-to-modify packages, make sure the tracking number actually correlates to a package
                    Cursor trackingCursor = DatabaseManager.receiptsDb.query("package", new String[]{"trackingnumber", "carrier_name"}, "trackingnumber = ?",
                            new String[]{currentParsedNumber.getTrackingNo()}, null, null, null);
                    if (trackingCursor != null) {
                        if (trackingCursor.moveToFirst()) {
                            currentParsedNumber.setCarrierCode(trackingCursor.getString(trackingCursor.getColumnIndex("carrier_name")));
                            trackingCursor.close();
                        } else {
                            Toast.makeText(getApplicationContext(), resources.getString(R.string.error_tracking_number_not_in_system),
                                    Toast.LENGTH_LONG).show();
                            trackingCursor.close();
                            // As with parse failures, the unknown number stays in the edit box.
                            continue;
                        }
                    }
                } else if (!currentParsedNumber.getResults().isEmpty()) {
                    if (carrierCode > 0) { //-result selected from dialog
                        // The dialog value is one-based: a carrierCode of 2 applies candidate
                        // index 1. A carrierCode of 0 matches neither branch, and the entry is
                        // added without applying any candidate.
                        currentParsedNumber.applyResult(carrierCode - 1);
                    } else if (carrierCode == -1) { //-show prompt for the user to choose if there are possible results
                        // Returning here leaves the text in the box. When the user chooses,
                        // onResult calls this method again, and it re-reads and re-parses that
                        // same text. For a manifest scan the remaining numbers also wait for that
                        // call, and the chosen index is then applied to each later entry that has
                        // candidates.
                        MainActivity.showCarrierDialog(currentParsedNumber, this, this);
                        return;
                    }
                }

                //-add to list if not found anywhere
                currentParsedNumber.setRawInput(currentParsedNumber.getRawInput());
                // The label field carries the weight shown in the item detail dialog.
                currentParsedNumber.setLabel("0.0"); //set weight to zero by default
                // New entries go to the top of the list, so the most recent scan is shown first.
                scannedItems.add(0, currentParsedNumber);
                adapter.notifyDataSetChanged();
            }
            // Runs for duplicates and accepted entries alike, readying the box for the next scan.
            trackingEdit.setText("");
        }
        updateSubmitLabel();
    }

    //set up various hooks, button method setups, etc.
    private void setupListeners() {
        // When the barcodeApp preference is on, an image button is placed below the edit box and
        // aligned with its right edge to launch an external scanner.
        if (preferences.getBoolean("barcodeApp", false)) {
            // The width and height are raw pixels, but the right margin is converted from 25 dips
            // using the screen density; at a density of 2.0 it becomes 50 pixels.
            RelativeLayout.LayoutParams bcParams = new RelativeLayout.LayoutParams(100, 85);
            bcParams.addRule(RelativeLayout.BELOW, trackingEdit.getId());
            bcParams.addRule(RelativeLayout.ALIGN_RIGHT, trackingEdit.getId());
            // Convert the dips to pixels
            final float scale = getResources().getDisplayMetrics().density;
            bcParams.rightMargin = (int) (25 * scale);
            ImageButton defaultButton = (ImageButton) getLayoutInflater().inflate(R.layout.imagebutton, null);
            defaultButton.setImageResource(R.drawable.barcode);
            addDeliveryLayout.addView(defaultButton, bcParams);

            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scan is started only if the barcode app's package has a launch intent.
                    // Request code 69 is the value onActivityResult checks for.
                    String bcpackage = BluetoothSettingsFragment.findBarcodeAppPackage(AddDelivered.this);
                    if (getPackageManager().getLaunchIntentForPackage(bcpackage) != null) {
                        Intent intent = new Intent(BluetoothSettingsFragment.BARCODE_SCAN_ACTION);
                        startActivityForResult(intent, 69);
                    } else {
                        Toast.makeText(AddDelivered.this, getResources().getString(R.string.error_missing_barcode_app), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        //define focus listener for edittext, adds the entry when focus is lost
        focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    submitScanEntry();
                }
            }
        };

        //set focus listener
        trackingEdit.setOnFocusChangeListener(focusListener);

        trackingEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the keyboard's Done or Next action, or when a hardware Enter key is
                // released. Checking ACTION_UP submits once per key press rather than on both down
                // and up.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    submitScanEntry();
                }
                // Returning true consumes every editor action, so focus does not move to the next
                // view.
                return true;
            }
        });

        // Captured so the release dialog's autocomplete setup, built inside the anonymous click
        // listener, can receive this activity.
        AddDelivered activity = this;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources resources = getResources();
                // An empty list is refused with a hint instead of creating receipts with no
                // packages.
                if (scannedItems.isEmpty()) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.deliver_add_tracking_number), Toast.LENGTH_LONG).show();
                } else {
                    //-add to the db
                    try {
                        // First transaction: every scanned number that the package table does not
                        // know yet gets a surrogate receipt and package row, whatever outcome is
                        // chosen afterwards.
                        DatabaseManager.receiptsDb.beginTransaction();
                        for (int i = 0; i < scannedItems.size(); i++) {
                            Date date = new Date();
                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String sqlFormat = dateformat.format(date);

                            //-is the scanned item a tracking number already in the database?
                            Cursor packageCursor = DatabaseManager.receiptsDb.query("package", null, "trackingnumber = ?",
                                    new String[]{scannedItems.get(i).getTrackingNo()}, null, null, null);
                            packageCursor.moveToFirst();

                            // Numbers carrying the internal prefix refer to an existing receipt by
                            // internal id, so they never get a surrogate; other numbers get one
                            // only when no package row matches.
                            if (!TrackingNumber.hasInternalPrefix(scannedItems.get(i).getTrackingNo()) && packageCursor.isAfterLast()) {
                                if (!packageCursor.isClosed()) {
                                    packageCursor.close();
                                }

                                //-find an id
                                ArrayList<Integer> ids = new ArrayList<Integer>();
                                // Collects the ids of earlier surrogate receipts. Each id is
                                // "disconnected" followed by an integer, and every one of them
                                // must end in an integer for parseInt below.
                                Cursor getCursor = DatabaseManager.receiptsDb.query("receipt", new String[]{"id"}, "id LIKE ?", new String[]{"disconnected%"}, null, null, null);
                                getCursor.moveToFirst();
                                while (!getCursor.isAfterLast()) {
                                    String idstring = getCursor.getString(getCursor.getColumnIndexOrThrow("id"));
                                    StringBuilder sb = new StringBuilder(idstring);
                                    // Removes the twelve characters of "disconnected", so
                                    // "disconnected7" leaves "7".
                                    sb.delete(0, 12);
                                    int id = Integer.parseInt(sb.toString());
                                    ids.add(id);
                                    getCursor.moveToNext();
                                }
                                getCursor.close();
                                // Sorting the parsed integers gives numeric order, so
                                // "disconnected10" ranks above "disconnected9"; with ids 1, 3 and
                                // 7 the next id is 8, and with none it is 1.
                                Collections.sort(ids);

                                int id;
                                if (ids.isEmpty()) {
                                    id = 1;
                                } else {
                                    id = ids.get(ids.size() - 1) + 1;
                                }

                                //-make a new receipt
                                ContentValues values = new ContentValues();
                                values.put("date", sqlFormat);
                                values.put("id", "disconnected" + id);
                                // The surrogate flag of 1 marks this receipt as one created on the
                                // device rather than received from elsewhere.
                                values.put("surrogate", 1);
                                // SQLiteDatabase.insert returns the new row id, or -1 on failure,
                                // and that value becomes the package's receipt_internalid.
                                String internalid = DatabaseManager.receiptsDb.insert("receipt", null, values) + "";
                                int receiptid = Integer.parseInt(internalid);
                                values = new ContentValues();
                                values.put("trackingnumber", scannedItems.get(i).getTrackingNo());
                                values.put("receipt_internalid", receiptid);
                                // The full scanned string is stored beside the parsed tracking
                                // number, so both forms are kept.
                                values.put("fulltrackingnumber", scannedItems.get(i).getRawInput());
                                //carrier
                                values.put("carrier_name", scannedItems.get(i).getCarrierCode());
                                //service type
                                if (scannedItems.get(i).getService() != null) {
                                    values.put("service", scannedItems.get(i).getService());
                                }
                                DatabaseManager.receiptsDb.insert("package", null, values);
                            }
                            if (!packageCursor.isClosed()) {
                                packageCursor.close();
                            }
                        }
                        // Committing here means the surrogate rows persist even if the dialog
                        // shown next is cancelled.
                        DatabaseManager.receiptsDb.setTransactionSuccessful();
                    } catch (SQLException e) {
                        // A database error shows a toast, but the handler still goes on to the
                        // outcome chosen below.
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.sync_error_accessing_database), Toast.LENGTH_LONG).show();
                    } finally {
                        DatabaseManager.receiptsDb.endTransaction();
                    }
                    getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
                    // The deliverer name is the "username" secret from SecureStorage; the delivery
                    // flows below write it as both statuschangedby and deliverer.
                    String deliverer = SecureStorage.charsToString(SecureStorage.readSecret(getApplicationContext(), "username").getChars());
                    Date date = new Date();
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String sqlFormat = dateformat.format(date);
                    //-if is fetch without signature, set the pager flag
                    if (code.equals("FETCH") && signature != 1) {
                        RetrievePackagePager.showBadgeDialog = true;
                    }
                    // Without a signature the outcome is written here through a confirmation
                    // dialog; with signature set to 1 the scans go to the signature screen
                    // instead.
                    if (signature != 1) {
                        if (code.equals("PICK")) {
                            AlertDialog alert;
                            View dialog = getLayoutInflater().inflate(R.layout.basic_dialog, null);
                            TextView TV = (TextView) dialog.findViewById(R.id.TextView01);
                            TextView TV02 = (TextView) dialog.findViewById(R.id.dialogTitle);
                            TV02.setText(resources.getString(R.string.deliver_confirm_pickup));
                            TV.setText(resources.getString(R.string.deliver_no_signature_pickup));
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddDelivered.this);
                            alert = builder.create();
                            alert.setCanceledOnTouchOutside(false);
                            alert.setView(dialog, 0, 0, 0, 0);
                            alert.setButton(resources.getString(R.string.common_submit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        DatabaseManager.receiptsDb.beginTransaction();
                                        ContentValues values;
                                        for (int i = 0; i < scannedItems.size(); i++) {
                                            // Scanned numbers with no matching package record are
                                            // skipped without a message.
                                            PackageRecord p = PackageRecord.findPackage(scannedItems.get(i).getTrackingNo(), true);
                                            if (p != null) {
                                                new ContentValues();
                                                //-update the date for the pickupreceipt
                                                values = new ContentValues();
                                                // The pickup receipt is dated now, copied row for
                                                // row into receipt, and then marked with state 1.
                                                // The copy uses SELECT *, so both tables must share
                                                // the same column layout and order.
                                                values.put("date", sqlFormat);
                                                DatabaseManager.receiptsDb.update("pickupreceipt", values, "internalid = ?", new String[]{p.internalId.toString()});

                                                //-copy pending receipt to delivered table
                                                DatabaseManager.receiptsDb.execSQL("INSERT INTO receipt SELECT * FROM pickupreceipt WHERE internalid = ?", new String[]{p.internalId.toString()});
                                                //-change state to delivered
                                                DatabaseManager.receiptsDb.execSQL("UPDATE pickupreceipt SET state = 1 WHERE internalid = ?", new String[]{p.internalId.toString()});
                                            }
                                        }
                                        DatabaseManager.receiptsDb.setTransactionSuccessful();
                                        Toast.makeText(getApplicationContext(), String.format(resources.getString(R.string.deliver_receipt_set), codeword), Toast.LENGTH_SHORT).show();
                                    } catch (SQLException e) {
                                        Toast.makeText(getApplicationContext(), resources.getString(R.string.sync_error_accessing_database), Toast.LENGTH_LONG).show();
                                    } finally {
                                        DatabaseManager.receiptsDb.endTransaction();
                                    }
                                    // The activity closes after submit whether the transaction
                                    // committed or failed.
                                    finish();
                                }
                            });
                            // Cancel does nothing but close the dialog, so the list stays intact
                            // for another attempt.
                            alert.setButton2(resources.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                            // Returning skips the finish at the end of the handler, so the
                            // activity stays behind the dialog until the user answers.
                            return;
                        } else if (code.equals("SCANTOMODIFY")) {
                            // Builds the list from raw inputs, falling back to the parsed tracking
                            // number when an item has no raw input.
                            ArrayList<String> list = new ArrayList<String>();
                            for (int i = 0; i < scannedItems.size(); i++) {
                                String input = scannedItems.get(i).getRawInput();
                                if (input.trim().equals("")) {
                                    input = scannedItems.get(i).getTrackingNo();
                                }
                                list.add(input);
                            }
                            Intent intent = new Intent(getApplicationContext(), MultiReceivePager.class);
                            intent.putExtra("trackingnumbers", list);
                            // The multimodify extra is added only for more than one number; the
                            // pager always receives a receive mode of 4.
                            if (list.size() > 1) {
                                intent.putExtra("multimodify", 1);
                            }
                            intent.putExtra("receive", 4);
                            // This branch then reaches the finish at the end of the handler,
                            // closing this activity once the pager is started.
                            startActivity(intent);
                        } else {
                            // With release set to 1 the user must enter a delivery location. With
                            // 0 a plain no-signature confirmation is shown. Any other value shows
                            // no dialog and only returns.
                            if (release == 1) {
                                AlertDialog alert;
                                View dialog = getLayoutInflater().inflate(R.layout.release_dialog, null);
                                final AutoCompleteTextView edit = (AutoCompleteTextView) dialog.findViewById(R.id.autoCompleteTextView1);
                                AutocompleteSetup autocomplete = new AutocompleteSetup(1, edit);
                                // The selection callback does nothing; the location is read from
                                // the text box when submit is pressed.
                                autocomplete.setListener(new AutocompleteSetup.SelectionListener() {
                                    public void selectionMade(String s) {
                                    }
                                });
                                autocomplete.setupView(activity);
                                AlertDialog.Builder builder = new AlertDialog.Builder(AddDelivered.this);
                                alert = builder.create();
                                alert.setView(dialog, 0, 0, 0, 0);
                                alert.setCanceledOnTouchOutside(false);
                                alert.setButton(resources.getString(R.string.common_submit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An empty location shows a toast and lowers the fetch
                                        // flag. The dialog button still closes the dialog, so the
                                        // activity stays open with its list and the user must
                                        // submit again.
                                        if (edit.getText().toString().equals("")) {
                                            Toast.makeText(getApplicationContext(), resources.getString(R.string.deliver_must_choose_location), Toast.LENGTH_SHORT).show();
                                            if (code.equals("FETCH")) {
                                                RetrievePackagePager.showBadgeDialog = false;
                                            }
                                        } else {
                                            try {
                                                DatabaseManager.receiptsDb.beginTransaction();
                                                for (int i = 0; i < scannedItems.size(); i++) {
                                                    Cursor r;
                                                    // An internal-prefix number encodes a receipt
                                                    // internal id, so the package is found by
                                                    // receipt_internalid after stripping the prefix.
                                                    // Other numbers are matched by tracking number.
                                                    if (TrackingNumber.hasInternalPrefix(scannedItems.get(i).getTrackingNo())) {
                                                        String receiptInternalId = TrackingNumber.stripInternalPrefix(scannedItems.get(i).getTrackingNo());
                                                        r = DatabaseManager.receiptsDb.query("package", null, "receipt_internalid = ?", new String[]{receiptInternalId}, null, null, null);
                                                    } else {
                                                        r = DatabaseManager.receiptsDb.query("package", null, "trackingnumber = ?",
                                                                new String[]{scannedItems.get(i).getTrackingNo()}, null, null, null);
                                                    }
                                                    r.moveToFirst();
                                                    // Items with no package row are skipped, so no
                                                    // delivery is written for them.
                                                    if (!r.isAfterLast()) {
                                                        final int receiptid = r.getInt(r.getColumnIndexOrThrow("receipt_internalid"));
                                                        ArrayList<Integer> ids = new ArrayList<Integer>();
                                                        // The next delivery id is numbered per receipt:
                                                        // existing ids 1 and 2 give 3, and a receipt with no
                                                        // deliveries starts at 1.
                                                        Cursor p = DatabaseManager.receiptsDb.query("delivery", new String[]{"id"}, "receipt_internalid = ?", new String[]{receiptid + ""}, null, null, null);
                                                        p.moveToFirst();
                                                        while (!p.isAfterLast()) {
                                                            ids.add(p.getInt(p.getColumnIndexOrThrow("id")));
                                                            p.moveToNext();
                                                        }
                                                        Collections.sort(ids);

                                                        int id;
                                                        if (ids.isEmpty()) {
                                                            id = 1;
                                                        } else {
                                                            id = ids.get(ids.size() - 1) + 1;
                                                        }
                                                        //-insert delivery model into db
                                                        ContentValues deliveryValues = new ContentValues();
                                                        ContentValues receiptContentValues = new ContentValues();
                                                        // The receipt's state is set to 1 and the delivery
                                                        // row inserted in the same transaction, so both
                                                        // commit or neither does.
                                                        receiptContentValues.put("state", 1);
                                                        DatabaseManager.receiptsDb.update("receipt", receiptContentValues, "internalid = ?", new String[]{receiptid + ""});
                                                        deliveryValues.put("receipt_internalid", receiptid);
                                                        deliveryValues.put("date", sqlFormat);
                                                        deliveryValues.put("id", id);
                                                        deliveryValues.put("statuscode", code);
                                                        deliveryValues.put("statuschangeddate", sqlFormat);
                                                        deliveryValues.put("statuschangedby", deliverer);
                                                        //-add deliverer
                                                        deliveryValues.put("deliverer", deliverer);
                                                        //set signature model to -1 since delivering w/o signature
                                                        deliveryValues.put("signatureid", -1);
                                                        // The location text is stored exactly as entered or
                                                        // picked from the autocomplete list.
                                                        deliveryValues.put("deliverylocation", edit.getText().toString());

                                                        DatabaseManager.receiptsDb.insert("delivery", null, deliveryValues);
                                                        // The delivery cursor is opened and closed only
                                                        // inside the found branch; the package cursor is
                                                        // closed below for every item.
                                                        p.close();
                                                    }
                                                    r.close();
                                                }
                                                DatabaseManager.receiptsDb.setTransactionSuccessful();
                                                Toast.makeText(getApplicationContext(), String.format(resources.getString(R.string.deliver_receipt_set), codeword), Toast.LENGTH_SHORT).show();
                                            } catch (SQLException e) {
                                                Toast.makeText(getApplicationContext(), resources.getString(R.string.sync_error_accessing_database), Toast.LENGTH_LONG).show();
                                            } finally {
                                                DatabaseManager.receiptsDb.endTransaction();
                                            }
                                            // As in the pickup flow, the activity closes after a
                                            // non-empty submit whether or not the database writes
                                            // succeeded.
                                            finish();
                                        }
                                    }
                                });
                                alert.setButton2(resources.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling lowers the fetch flag set before the dialog
                                        // was shown, so RetrievePackagePager does not act on a
                                        // delivery that was never recorded.
                                        if (code.equals("FETCH")) {
                                            RetrievePackagePager.showBadgeDialog = false;
                                        }
                                    }
                                });
                                alert.show();
                            } else if (release == 0) {
                                //-no signature alert
                                AlertDialog alert;
                                // Same write as the release path, differing only in having no
                                // delivery location column.
                                View dialog = getLayoutInflater().inflate(R.layout.basic_dialog, null);
                                TextView TV = (TextView) dialog.findViewById(R.id.TextView01);
                                TextView TV02 = (TextView) dialog.findViewById(R.id.dialogTitle);
                                TV02.setText(resources.getString(R.string.deliver_no_signature));
                                TV.setText(resources.getString(R.string.deliver_no_signature_submit));
                                AlertDialog.Builder builder = new AlertDialog.Builder(AddDelivered.this);
                                alert = builder.create();
                                alert.setCanceledOnTouchOutside(false);
                                alert.setView(dialog, 0, 0, 0, 0);
                                alert.setButton(resources.getString(R.string.common_submit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            DatabaseManager.receiptsDb.beginTransaction();
                                            for (int i = 0; i < scannedItems.size(); i++) {
                                                Cursor r;
                                                if (TrackingNumber.hasInternalPrefix(scannedItems.get(i).getTrackingNo())) {
                                                    String receiptInternalId = TrackingNumber.stripInternalPrefix(scannedItems.get(i).getTrackingNo());
                                                    r = DatabaseManager.receiptsDb.query("package", null, "receipt_internalid = ?", new String[]{receiptInternalId}, null, null, null);
                                                } else {
                                                    r = DatabaseManager.receiptsDb.query("package", null, "trackingnumber = ?",
                                                            new String[]{scannedItems.get(i).getTrackingNo()}, null, null, null);
                                                }
                                                r.moveToFirst();
                                                if (!r.isAfterLast()) {
                                                    final int receiptid = r.getInt(r.getColumnIndexOrThrow("receipt_internalid"));
                                                    ArrayList<Integer> ids = new ArrayList<Integer>();
                                                    // Delivery ids are again the highest existing id for
                                                    // this receipt plus one, starting at 1.
                                                    Cursor p = DatabaseManager.receiptsDb.query("delivery", new String[]{"id"}, "receipt_internalid = ?", new String[]{receiptid + ""}, null, null, null);
                                                    p.moveToFirst();
                                                    while (!p.isAfterLast()) {
                                                        ids.add(p.getInt(p.getColumnIndexOrThrow("id")));
                                                        p.moveToNext();
                                                    }
                                                    Collections.sort(ids);

                                                    int id;
                                                    if (ids.isEmpty()) {
                                                        id = 1;
                                                    } else {
                                                        id = ids.get(ids.size() - 1) + 1;
                                                    }
                                                    //-insert delivery model into db
                                                    ContentValues deliveryValues = new ContentValues();
                                                    ContentValues receiptValues = new ContentValues();
                                                    receiptValues.put("state", 1);
                                                    DatabaseManager.receiptsDb.update("receipt", receiptValues, "internalid = ?", new String[]{receiptid + ""});
                                                    deliveryValues.put("receipt_internalid", receiptid);
                                                    deliveryValues.put("date", sqlFormat);
                                                    deliveryValues.put("id", id);
                                                    deliveryValues.put("statuscode", code);
                                                    deliveryValues.put("statuschangeddate", sqlFormat);
                                                    deliveryValues.put("statuschangedby", deliverer);
                                                    //-add deliverer
                                                    deliveryValues.put("deliverer", deliverer);

                                                    //set signature model to -1 since delivering w/o signature
                                                    deliveryValues.put("signatureid", -1);

                                                    DatabaseManager.receiptsDb.insert("delivery", null, deliveryValues);
                                                    p.close();
                                                }
                                                r.close();
                                            }
                                            DatabaseManager.receiptsDb.setTransactionSuccessful();
                                            // getString with a format argument produces the same
                                            // text as String.format over the plain string used in
                                            // the release path.
                                            Toast.makeText(getApplicationContext(), resources.getString(R.string.deliver_receipt_set, codeword), Toast.LENGTH_SHORT).show();
                                        } catch (SQLException e) {
                                            Toast.makeText(getApplicationContext(), resources.getString(R.string.sync_error_accessing_database), Toast.LENGTH_LONG).show();
                                        } finally {
                                            DatabaseManager.receiptsDb.endTransaction();
                                        }
                                        // Closes the activity after submit whatever the
                                        // transaction's outcome.
                                        finish();
                                    }
                                });
                                alert.setButton2(resources.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (code.equals("FETCH")) {
                                            RetrievePackagePager.showBadgeDialog = false;
                                        }
                                    }
                                });
                                alert.show();
                            }
                            // Returning keeps this activity open while the release or no-signature
                            // dialog waits for an answer.
                            return;
                        }
                    } else {
                        //-if signature, go to signature screen
                        Intent intent = new Intent(getApplicationContext(), SignaturePager.class);
                        // The signature screen receives the scans as parcelables together with
                        // code, release, recipient name and codeword, so it can carry on the same
                        // operation.
                        intent.putExtra("numPackages", scannedItems.size());
                        intent.putParcelableArrayListExtra("scans", scannedItems);
                        intent.putExtra("code", code);
                        intent.putExtra("release", release);
                        intent.putExtra("recipientname", AddDelivered.this.getIntent().getStringExtra("recipientname"));
                        intent.putExtra("codeword", codeword);
                        startActivityForResult(intent, -1);
                    }
                    // Reached on the signature path and after starting the scan-to-modify pager;
                    // both close this activity immediately.
                    finish();
                }
            }
        });

        // Tapping a row shows its raw input, tracking number, carrier and weight label, with a
        // button that removes that scan.
        scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int position, long id) {
                Resources resources = getResources();
                AlertDialog alert;
                View dialogView = getLayoutInflater().inflate(R.layout.multi_receive_dialog, null);
                TextView fullText = (TextView) dialogView.findViewById(R.id.fullTrackingNumberD);
                TextView trackingText = (TextView) dialogView.findViewById(R.id.trackingNumberD);
                TextView carrierText = (TextView) dialogView.findViewById(R.id.carrierD);
                TextView weightText = (TextView) dialogView.findViewById(R.id.weightD);
                fullText.setText(scannedItems.get(position).getRawInput());
                trackingText.setText(scannedItems.get(position).getTrackingNo());
                carrierText.setText(scannedItems.get(position).getCarrierCode());
                weightText.setText(scannedItems.get(position).getLabel());
                AlertDialog.Builder builder = new AlertDialog.Builder(AddDelivered.this);
                alert = builder.create();
                alert.setView(dialogView, 0, 0, 0, 0);
                alert.setButton(resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setButton2(resources.getString(R.string.common_remove_scan), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is the tapped row index captured when the dialog opened;
                        // removing it shifts later rows up, and the label and list are then
                        // refreshed.
                        scannedItems.remove(position);
                        updateSubmitLabel();
                        adapter.notifyDataSetChanged();
                    }
                });
                alert.show();
            }
        });
    }

    //adds the entered number, prompting for a carrier if needed
    private void submitScanEntry() {
        // Passing -1 asks addScannedNumbers to show the carrier dialog whenever a number matches
        // several carriers.
        addScannedNumbers(-1);
    }

    //update the label for the submit button to include number of items
    public void updateSubmitLabel() {
        Resources resources = getResources();
        Button button = submitButton;
        // Appends the item count in parentheses, so three scans show the submit text followed by
        // "(3)"; an empty list shows the plain text.
        if (scannedItems.size() > 0) {
            button.setText(resources.getString(R.string.common_submit) + "(" + Integer.toString(scannedItems.size()) + ")");
        } else {
            button.setText(resources.getString(R.string.common_submit));
        }
    }

    //dialog fragment listener methods
    @Override
    public void onResult(int val, String tag) {
        // Only the carrier dialog's results are handled. A value of -1 means no carrier was
        // chosen, so the text stays in the box and nothing is added; any other value is passed on
        // as a one-based choice.
        if (tag.equals("CarrierMatchDialog")) {
            if (val == -1) {
                return;
            }
            addScannedNumbers(val);
        }
    }

    //barcode app scan result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Android delivers this result before onResume runs again.
        super.onActivityResult(requestCode, resultCode, intent);
        //get the activity result
        if (resultCode == Activity.RESULT_OK && requestCode == 69) {
            // onPause removed the focus listener while the barcode app was in front, and onResume
            // has not run yet, so it is reattached here first.
            trackingEdit.setOnFocusChangeListener(focusListener);
            String scan = intent.getStringExtra("SCAN_RESULT");
            // Focusing, filling, clearing and refocusing the box makes it lose focus once with the
            // scan in it, which submits the entry through the focus listener.
            trackingEdit.requestFocus();
            trackingEdit.setText(scan);
            trackingEdit.clearFocus();
            trackingEdit.requestFocus();
        }
    }

    //show alert when pressing back button if there are unsaved tracking numbers
    @Override
    public void onBackPressed() {
        // Leaving with no scans closes at once; otherwise the user confirms, because the
        // unsubmitted list exists only in memory.
        if (scannedItems.isEmpty()) {
            finish();
        } else {
            Resources resources = getResources();
            AlertDialog alert;
            View dialog = getLayoutInflater().inflate(R.layout.go_back_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(AddDelivered.this);
            alert = builder.create();
            alert.setView(dialog, 0, 0, 0, 0);
            alert.setButton(resources.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            alert.setButton2(resources.getString(R.string.common_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alert.show();
        }
    }

    //activity creation, initializes ui elements, listeners
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_multi);
        scanHelper = new MenuController();
        // The MenuController is created before the intent extras are read.
        scanHelper.setupSimple(this, true);

        //-set up the delivery code and the receiptTable
        code = this.getIntent().getStringExtra("code");
        codeword = this.getIntent().getStringExtra("codeword");
        signature = this.getIntent().getIntExtra("signature", 0);
        release = this.getIntent().getIntExtra("release", 0);
        // Pickups are resolved against pickupreceipt, every other code against receipt.
        receiptTable = code.equals("PICK") ? "pickupreceipt" : "receipt";
        getSupportActionBar().setTitle(codeword);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);

        Resources resources = getResources();

        trackingEdit = (EditText) findViewById(R.id.scanListTrackingEdit);
        trackingEdit.setSelectAllOnFocus(true);
        trackingEdit.setBackgroundResource(R.drawable.editbox_background);
        // The edit box takes its input filters from TrackingNumber.createInputFilter and has
        // keyboard suggestions turned off.
        trackingEdit.setFilters(TrackingNumber.createInputFilter());
        trackingEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        submitButton = (Button) findViewById(R.id.button1);
        // Clearing the transformation method shows the button text exactly as set, including the
        // count added by updateSubmitLabel.
        submitButton.setTransformationMethod(null);
        submitButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        scanList = (ListView) findViewById(R.id.scanList);
        addDeliveryLayout = (RelativeLayout) findViewById(R.id.addDelRel);
        trackingNumbers = new ArrayList<String>();
        scannedItems = new ArrayList<TrackingNumber>();
        // The adapter shares scannedItems, so entries added below appear without rebuilding it.
        adapter = new DeliveryDetailsAdapter(getApplicationContext(), scannedItems);
        scanList.setAdapter(adapter);
        this.registerForContextMenu(scanList);

        //-parse tracking number from intent and add to display
        if (getIntent().getStringExtra("tracking") != null) {
            trackingEdit.setText(getIntent().getStringExtra("tracking"));
            currentParsedNumber = MainActivity.findReceipt(getIntent().getStringExtra("tracking"), receiptTable);
            // A resolved number starting with "Folder" is replaced by an entry built from the
            // intent: zone from recipientname, weight from recipientlocation. Its label is not
            // set.
            if (currentParsedNumber.getTrackingNo().startsWith("Folder")) {
                currentParsedNumber = new TrackingNumber();
                currentParsedNumber.setZone(getIntent().getStringExtra("recipientname"));
                currentParsedNumber.setTrackingNo(getIntent().getStringExtra("tracking"));
                currentParsedNumber.setRawInput(getIntent().getStringExtra("tracking"));
                currentParsedNumber.setWeight(getIntent().getStringExtra("recipientlocation"));
                scannedItems.add(0, currentParsedNumber);
                adapter.notifyDataSetChanged();
                trackingEdit.setText("");
            } else if (!currentParsedNumber.getTrackingNo().equals("") && currentParsedNumber.getResults().isEmpty()) {
                currentParsedNumber.setRawInput(currentParsedNumber.getRawInput());
                currentParsedNumber.setLabel("0.0"); //set weight to zero by default
                scannedItems.add(0, currentParsedNumber);
                adapter.notifyDataSetChanged();
                trackingEdit.setText("");
            } else {
                Toast.makeText(getApplicationContext(), resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT).show();
            }
        } else if (getIntent().getStringArrayListExtra("trackingnumbers") != null) {
            // In list mode, Folder entries are added as findReceipt returned them with no label
            // set, while unparsed or ambiguous numbers show a toast and are skipped.
            trackingNumbers = getIntent().getStringArrayListExtra("trackingnumbers");

            for (int i = 0; i < trackingNumbers.size(); i++) {
                // The box shows each number while it is processed and is cleared after a
                // successful add, so a skipped last number stays visible.
                trackingEdit.setText(trackingNumbers.get(i));
                currentParsedNumber = MainActivity.findReceipt(trackingNumbers.get(i), receiptTable);
                //handle folder
                if (currentParsedNumber.getTrackingNo().startsWith("Folder")) {

                } else if (currentParsedNumber.getTrackingNo().equals("")) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT).show();
                    continue;
                } else if (!currentParsedNumber.getResults().isEmpty()) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_LONG).show();
                    continue;
                } else {
                    currentParsedNumber.setRawInput(currentParsedNumber.getRawInput());
                    currentParsedNumber.setLabel("0.0"); //set weight to zero by default
                }
                scannedItems.add(0, currentParsedNumber);
                adapter.notifyDataSetChanged();
                trackingEdit.setText("");
            }
        }

        // Listeners are attached only after the intent's numbers are loaded, then the label is set
        // to the initial count.
        setupListeners();
        updateSubmitLabel();
    }

    //up button handler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button finishes directly, without the unsaved-scans prompt that onBackPressed
        // shows.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-unregister broadcast receivers
    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the focus listener keeps focus changes during the pause from submitting the
        // box's contents.
        trackingEdit.setOnFocusChangeListener(null);
        // This unregister pairs with the register in onResume, so every pause must follow a
        // resume.
        unregisterReceiver(scanReceiver);
        if (scanHelper != null) {
            scanHelper.dismissMenu();
        }
    }

    //-register broadcast receivers
    @Override
    protected void onResume() {
        super.onResume();

        //-set focus change listener to trigger add when we lose focus
        trackingEdit.setOnFocusChangeListener(focusListener);

        //-add receiver for bluetooth scans
        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying MainActivity.bluetoothConnectAction reach the scan receiver,
        // and only while the activity is resumed.
        filter.addAction(MainActivity.bluetoothConnectAction);
        registerReceiver(scanReceiver, filter);

        //-update submit
        updateSubmitLabel();
    }
}
