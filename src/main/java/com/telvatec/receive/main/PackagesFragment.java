/*
 * Shows the packages waiting for the recipient picked on the recipient page and lets staff choose
 * which ones to hand over. All of its state is static, so RecipientFragment calls loadPackages
 * directly. That method queries the receipts database on a worker thread, groups the rows under
 * location headers in a PackageListAdapter, then posts back to the list view to attach the adapter
 * and bind the listeners. Scans and checkbox taps both go through setTrackingSelected into
 * selectedTrackingNumbers, which the retrieve button sends to AddDelivered. onCreateView must run
 * before loadPackages, and onPause/onResume clear and restore the activity and context that
 * loadPackages checks.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.MailRecord;
import com.telvatec.sqbx.model.PackageRecord;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.util.ArrayList;
import java.util.Arrays;

public class PackagesFragment extends Fragment {

    /**  UI elements and variables pertaining to packages  */
    public static Button retrieveButton;
    public static EditText scanField;
    public static ListView resultList;
    public static PackageListAdapter adapter;
    /**
     * Full tracking numbers of the rows chosen for retrieval; the adapter reads it to tick
     * checkboxes, and it is replaced with an empty list by onCreateView and by every loadPackages
     * call.
     */
    public static ArrayList<String> selectedTrackingNumbers;
    /**
     * Rebuilt on each load in query order, with the mail folder entry, when one matches, placed
     * first.
     */
    public static ArrayList<TrackingNumber> foundPackages;

    /**  App UI related variables  */
    public static FragmentActivity activity;
    public static Context appContext;
    /**
     * These four values are copied from the host activity's intent in onCreateView and passed on
     * unchanged as extras when the retrieve button starts AddDelivered.
     */
    static String deliveryCode;
    static String codeword;
    static int signature;
    static int release;
    /**
     * Container id of this fragment, handed to each new adapter so refreshSelectionCount can look
     * the fragment up and update the button label.
     */
    static int fragmentId;
    /**
     * Result of parsing the last scanned input; only its tracking number is used, and an empty one
     * means the input could not be parsed.
     */
    private static TrackingNumber matchedPackage;

    /**  A string for the user name of this installation  */
    public String username;

    /**
     * Kept in a field so onResume can attach the same listener again after onPause removes it.
     */
    private static View.OnFocusChangeListener focusListener;

    /**
     * Load packages that should come up in the list of packages waiting to be retrieved by a recipient.
     *
     * These include:
     * 1.  Packages routed by unique ID, if present
     * 2.  Packages routed by ship-to address, if present
     * 3.  Packages routed by ship-to name, if present
     * 4.  A mail folder entry, if a mail record matches
     *
     * @param recipient  The recipient that packages should be retrieved for
     */
    public static void loadPackages(final Recipient recipient) {
        // No context means the fragment is paused or not yet created, so nothing is reset or
        // loaded.
        if (appContext == null) {
            return;
        }

        activity.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
        final Resources resources = appContext.getResources();

        // The list, adapter and selections are reset before the null check, so loadPackages(null)
        // leaves an empty, detached list and relabels the retrieve button with no count.
        foundPackages = new ArrayList<TrackingNumber>();
        adapter = new PackageListAdapter(activity, fragmentId);
        selectedTrackingNumbers = new ArrayList<>();
        // The list stays detached while the worker thread fills the new adapter; it is attached
        // again only in the posted UI runnable.
        resultList.setAdapter(null);
        adapter.refreshSelectionCount();

        if (recipient == null) {
            return;
        }

        //prevent input from being interpreted by these views during the load sequence
        RecipientFragment.badgeInput.setFocusable(false);
        // Focus is given back through setFocusableInTouchMode(true) in the posted runnable once
        // loading ends.
        PackagesFragment.scanField.setFocusable(false);

        //load packages
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The four OR branches match, in turn, an import code; an email at the start of
                // the contact field or after a semicolon, even with spaces removed; a location
                // plus name when there is no import code or email; and a name alone when the
                // package has no location. The %s slot receives the optional extra-field join.
                final String PACKAGES_SQL = "SELECT DISTINCT *\n" +
                        "FROM package p\n" +
                        "INNER JOIN receipt r ON p.receipt_internalid = r.internalid\n" +
                        "%s\n" +
                        "LEFT JOIN contact email ON p.receipt_internalid = email.receipt_internalid AND type = 'email'\n" +
                        "WHERE\n" +
                        "   (p.importcode <> '' AND p.importcode = ?)\n" +
                        "   OR\n" +
                        "   (p.importcode = '' AND ? <> '' AND (\n" +
                        "       COALESCE(email.content, '') LIKE ?\n" +
                        "       OR REPLACE(COALESCE(email.content, ''), ' ', '') LIKE ?\n" +
                        "   ))\n" +
                        "   OR\n" +
                        "   (p.importcode = '' AND COALESCE(email.content, '') = '' AND (\n" +
                        "       (p.recipient_location <> '' AND p.recipient_location = ? OR p.recipient_location = ?) AND p.recipient_name = ?\n" +
                        "   ))\n" +
                        "   OR\n" +
                        "   (p.importcode = '' AND COALESCE(email.content, '') = '' AND p.recipient_location = '' AND p.recipient_name = ?)\n" +
                        "ORDER BY r.location ASC, p.trackingnumber ASC";

                String joinClause = "";
                String locationText = "";

                ArrayList<String> params = new ArrayList<>();

                // The join adds an extraField column drawn from a package column, a contact of the
                // given type, or a named custom field, chosen by the first element of the field's
                // column spec.
                if ((MainActivity.customDeliveryField != null) && (!MainActivity.customDeliveryField.isEmpty())) {
                    CustomField deliveryField = CustomField.findField(MainActivity.customDeliveryField, true);

                    if ((deliveryField != null) && (deliveryField.columnSpec != null)) {
                        if (deliveryField.columnSpec[0].equals("package")) {
                            joinClause = "LEFT OUTER JOIN (select " + deliveryField.columnSpec[1] + " extraField, receipt_internalid from package p inner join receipt  r on p.receipt_internalid = r.internalid) as cf on cf.receipt_internalid = p.receipt_internalid";

                        } else if (deliveryField.columnSpec[0].equals("contact")) {
                            joinClause = "LEFT OUTER JOIN (select content extraField, receipt_internalid from contact where type = ?) as cf on cf.receipt_internalid = p.receipt_internalid";
                            // Inserted at index 0 because this join's placeholder appears in the
                            // SQL before every placeholder in the WHERE clause.
                            params.add(0, deliveryField.columnSpec[1]);

                        } else if (deliveryField.columnSpec[0].equals("customfield")) {
                            joinClause = "LEFT OUTER JOIN (select value extraField, receipt_internalid from customfield WHERE name = ?) as cf on cf.receipt_internalid = p.receipt_internalid";
                            params.add(0, MainActivity.customDeliveryField);
                        }
                    }
                }

                // With no matching custom field the join clause stays empty and %s vanishes, so
                // the cursor has no extraField column.
                String packagesSQL = String.format(PACKAGES_SQL, joinClause);

                // For location "B2" and description 14, the second location parameter is "B2: 14".
                if (recipient.location != null) {
                    locationText = recipient.location.name;
                    String receivingLocation = recipient.location.name + ": " + recipient.location.description;

                    params.addAll(Arrays.asList(recipient.importCode,
                            recipient.email, recipient.email + "%", "%;" + recipient.email + "%",
                            locationText,
                            receivingLocation,
                            recipient.name,
                            recipient.name));
                } else {
                    // Without a location both location parameters are empty, so only rows whose
                    // recipient_location is empty pass the location-and-name branch.
                    params.addAll(Arrays.asList(recipient.importCode,
                            recipient.email, recipient.email + "%", "%;" + recipient.email + "%",
                            locationText,
                            locationText,
                            recipient.name,
                            recipient.name));
                }

                //Handle mail
                MailRecord mailRec = MailRecord.findFirstMatching("MAILREC", recipient.name, recipient.importCode);
                // The folder entry is added straight to foundPackages and is never counted in
                // packageCount.
                if (mailRec!=null) {
                    TrackingNumber mailpkg = new TrackingNumber();
                    mailpkg.setRawInput(resources.getString(R.string.folder) + recipient.importCode);
                    mailpkg.setTrackingNo(resources.getString(R.string.folder) + recipient.importCode);
                    mailpkg.setRecipient(recipient.name);
                    mailpkg.setCarrierCode(mailRec.recipientImportCode);
                    mailpkg.setDestination(mailRec.recipientId + "");
                    mailpkg.setWeight(resources.getString(R.string.mail));

                    foundPackages.add(mailpkg);
                }

                //Get packages matching internal customer ID, or if one exists, their email address
                Cursor cursor =
                        DatabaseManager.receiptsDb.rawQuery(packagesSQL, params.toArray());

                cursor.moveToFirst();

                int packageCount = 0;
                while (!cursor.isAfterLast()) {

                    TrackingNumber foundTN = new TrackingNumber();
                    // Raw input keeps the full tracking number, while the tracking number is the
                    // value that selections, scans and the retrieve intent compare against.
                    foundTN.setRawInput(cursor.getString(cursor.getColumnIndexOrThrow("fulltrackingnumber")));
                    foundTN.setTrackingNo(cursor.getString(cursor.getColumnIndexOrThrow("trackingnumber")));
                    foundTN.setCarrierCode(cursor.getString(cursor.getColumnIndexOrThrow("carrier_name")));
                    // The receipt's location is kept in the weight field; the grouping loop below
                    // and the header rows use it as the cluster label.
                    foundTN.setWeight(cursor.getString(cursor.getColumnIndexOrThrow("location")));
                    foundTN.setDestination(cursor.getString(cursor.getColumnIndexOrThrow("internalid")));

                    //Extra display field based on custom field query, if that table output was joined in the query
                    if (cursor.getColumnIndex("extraField") != -1) {
                        String value = cursor.getString(cursor.getColumnIndexOrThrow("extraField"));
                        foundTN.setStatus(PackageRecord.formatCustomValue(value));
                    }

                    // Rows whose tracking number starts with "folder", in any case, are skipped,
                    // so a folder entry can only come from the mail record above.
                    if (!foundTN.getTrackingNo().toLowerCase().startsWith("folder")) {
                        foundPackages.add(foundTN);
                        packageCount++;
                    }

                    cursor.moveToNext();
                }
                cursor.close();

                //if the first package has no suggestion to group it, at least group it into a cluster
                if ((foundPackages.isEmpty()) || (foundPackages.get(0).getWeight().equals(""))) {
                    TrackingNumber headerItem = new TrackingNumber();
                    headerItem.setWeight(resources.getString(R.string.retrieve_received));
                    headerItem.setTrackingNo("");
                    adapter.addHeader(headerItem);
                }

                if (!foundPackages.isEmpty()) {
                    String lastWeight = "";

                    // The loop then adds the first two items under that header, because they equal
                    // the starting lastWeight of "", and adds header "A" before the third. Headers
                    // appear only where the weight changes, which works because the query sorts by
                    // location.
                    for (int nIndex = 0; nIndex < foundPackages.size(); nIndex++) {
                        TrackingNumber header = new TrackingNumber();

                        //identify clusters assigned by extract and display them as headers for people to sort packages
                        if (foundPackages.get(nIndex).getWeight().equals(lastWeight)) {
                            lastWeight = foundPackages.get(nIndex).getWeight();
                            adapter.addItem(foundPackages.get(nIndex));

                        } else {
                            //record the next cluster to be added as a header
                            header.setWeight((foundPackages.get(nIndex).getWeight()));
                            header.setTrackingNo("");
                            adapter.addHeader(header);
                            adapter.addItem(foundPackages.get(nIndex));

                            lastWeight = foundPackages.get(nIndex).getWeight();
                        }
                    }
                }

                //Set the components to reflect the extract data
                if (((resultList != null) && (retrieveButton != null) && (RecipientFragment.badgeInput != null) && (PackagesFragment.scanField != null)) && (appContext != null)) {
                    //update the label for the count of pending tracking inputs
                    final int packageCount2 = packageCount;
                    // Posting to the list view runs the adapter swap and view changes on the UI
                    // thread, not on this worker thread.
                    resultList.post(new Runnable() {
                        @Override
                        public void run() {
                            resultList.setAdapter(adapter);
                            retrieveButton.setEnabled(true);
                            adapter.notifyDataSetChanged();

                            // Zero and more than one take the plural string; exactly one takes the
                            // singular string.
                            if ((packageCount2 > 1) || (packageCount2 == 0)) {
                                RecipientFragment.packageCountView.setText(String.format(resources.getString(R.string.retrieve_packages_count), packageCount2));
                            } else {
                                RecipientFragment.packageCountView.setText(String.format(resources.getString(R.string.retrieve_package_count), packageCount2));
                            }
                            RecipientFragment.badgeInput.setText("");

                            //Bind the scan and retrieve listeners
                            bindListeners();

                            //restore input on this screen
                            RecipientFragment.badgeInput.setFocusableInTouchMode(true);
                            PackagesFragment.scanField.setFocusableInTouchMode(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * @param trackingNum The tracking number to set the selected state of
     * @param selected False to mark that the package has been selected for retrieval, True to undo selection
     */
    public static void setTrackingSelected(String trackingNum, boolean selected) {
        // A false flag adds the number unless it is already present, and a true flag removes it,
        // so repeated scans of one package never add duplicates.
        if ((!selectedTrackingNumbers.contains(trackingNum)) && (!selected)) {
            selectedTrackingNumbers.add(trackingNum);

        } else if (selected) {
            selectedTrackingNumbers.remove(trackingNum);
        }
    }

    /**
     * Logic for when a scan event is detected from the keyboard, and for allowing usage of the checkboxes
     */
    private static void bindListeners() {
        final Resources resources = appContext.getResources();

        //Support for scanner input and prevent keyboard from accepting input during scanning
        focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus, such as when a scanner moves to the next field, is handled as the
                // end of a scan: trailing whitespace is trimmed and the text is parsed.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scanField.getWindowToken(), 0);

                    String input = scanField.getText().toString().replaceFirst("\\s+$", "");
                    matchedPackage = MainActivity.findReceipt(input);
                    int position = -1;

                    // Empty input raises no messages and leaves the field as it is.
                    if (!input.equals("")) {
                        // if the user's input matched on a package
                        if (matchedPackage.getTrackingNo().equals("")) {
                            Toast.makeText(appContext, resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT).show();
                        } else {
                            if (adapter != null) {
                                //find the tracking number in the already loaded list of packages for the selected recipient
                                position = adapter.findPosition(matchedPackage.getTrackingNo());
                                resultList.smoothScrollToPosition(position);
                            }
                        }

                        if (position == -1) {
                            Toast.makeText(appContext, resources.getString(R.string.packages_not_found_for_user), Toast.LENGTH_SHORT).show();
                        }
                        scanField.setText("");
                    }
                }
            }
        };

        scanField.setOnFocusChangeListener(focusListener);
        scanField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Next, Done, or a released Enter key all submit the scan; other actions are
                // consumed without effect, since the listener always returns true.
                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scanField.getWindowToken(), 0);

                    matchedPackage = MainActivity.findReceipt(scanField.getText().toString().replaceFirst("\\s+$", ""));
                    int position = -1;

                    if (!scanField.getText().toString().equals("")) {
                        //if the user's input matched on a package
                        if (!matchedPackage.getTrackingNo().equals("")) {
                            //find the tracking number in the list of packages for the selected recipient
                            position = adapter.findPosition(matchedPackage.getTrackingNo());
                            resultList.smoothScrollToPosition(position);

                        } else {
                            Toast.makeText(appContext, resources.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Unlike the focus handler, this check also runs on empty input, so submitting
                    // an empty field shows the not-found message.
                    if (position == -1) {
                        Toast.makeText(appContext, resources.getString(R.string.packages_not_found_for_user), Toast.LENGTH_SHORT).show();
                    }
                    scanField.setText("");
                }

                return true;
            }
        });

        retrieveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty selection stops the handover with a message instead of starting
                // AddDelivered.
                if (selectedTrackingNumbers.size() < 1) {
                    Toast.makeText(appContext, resources.getString(R.string.packages_must_select_package), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(appContext, AddDelivered.class);
                intent.putExtra("codeword", codeword);
                intent.putExtra("code", deliveryCode);
                intent.putExtra("signature", signature);
                intent.putExtra("recipientname", RecipientFragment.recipientNameView.getText());
                intent.putExtra("recipientlocation", RecipientFragment.locationView.getText());
                intent.putExtra("release", release);

                // One selection is sent as a single "tracking" string and several as a
                // "trackingnumbers" list, so the receiving activity must check both extras.
                if (selectedTrackingNumbers.size() > 1) {
                    intent.putExtra("trackingnumbers", selectedTrackingNumbers);
                } else {
                    intent.putExtra("tracking", selectedTrackingNumbers.get(0));
                }

                // A negative request code means Android delivers no result back to
                // onActivityResult.
                activity.startActivityForResult(intent, -1);
            }
        });
    }

    /**
     * Update the label on the 'Retrieve' button to indicate how many packages are selected for retrieval
     */
    public void updateButtonLabel() {
        final Resources resources = this.getResources();

        // Example: three selections give the label text followed by " (3)"; with none the count is
        // left off.
        if (selectedTrackingNumbers.size() > 0) {
            retrieveButton.setText(resources.getString(R.string.retrieve_selected_packages) + " (" + selectedTrackingNumbers.size() + ")");
        } else {
            retrieveButton.setText(resources.getString(R.string.retrieve_selected_packages));
        }
    }

    /**
     * Renders the page that packages are displayed on once a recipient has been selected
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.retrieve_packages, null);
        // Recorded for the adapter, which finds this fragment by this id to update the button
        // label.
        fragmentId = getId();

        super.getContext().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
        username = SecureStorage.charsToString(SecureStorage.readSecret(getActivity().getApplicationContext(), "username").getChars());

        //get the views - must add from this fragment's view
        retrieveButton = (Button) view.findViewById(R.id.retrievePackages);
        // Clearing the transformation method stops the button from showing its text in all caps.
        retrieveButton.setTransformationMethod(null);
        retrieveButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        scanField = (EditText)view.findViewById(R.id.scanTrackingRet);

        //always select the input field contents
        scanField.setBackgroundResource(R.drawable.editbox_background);
        scanField.setSelectAllOnFocus(true);
        InputFilter[] inputFilter = TrackingNumber.createInputFilter();
        scanField.setFilters(inputFilter);
        // Suggestions are turned off so the keyboard does not change scanned characters.
        scanField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        resultList = (ListView) view.findViewById(R.id.retrieveList);

        //capture the delivery details and package type for remembering
        deliveryCode = getActivity().getIntent().getStringExtra("code");
        codeword = getActivity().getIntent().getStringExtra("codeword");
        signature = getActivity().getIntent().getIntExtra("signature", 0);
        release = getActivity().getIntent().getIntExtra("release", 0);

        // The button stays disabled until loadPackages has attached its results to the list.
        retrieveButton.setEnabled(false);

        activity = getActivity();
        appContext = getActivity().getApplicationContext();
        selectedTrackingNumbers = new ArrayList<String>();
        return view;
    }

    /**
     * Nullify field references when the fragment is destroyed to prevent a memory leak
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        retrieveButton = null;
        scanField = null;
        resultList = null;
        // The adapter's inflater is static, so it is released before the adapter reference is
        // dropped.
        if (adapter != null) adapter.releaseInflater();
        adapter = null;
    }

    /**
     * Tear down the listeners when this view loses focus to prevent history from getting built up
     */
    @Override
    public void onPause() {
        super.onPause();

        if (scanField != null) scanField.setOnFocusChangeListener(null);

        // Clearing these makes any later loadPackages call return early until onResume sets them
        // again.
        activity = null;
        appContext = null;
    }

    /**
     * Create listeners again when the view is repainted
     */
    @Override
    public void onResume() {
        super.onResume();
        updateButtonLabel();

        activity = getActivity();
        appContext = getActivity().getApplicationContext();

        if (RecipientFragment.badgeInput != null) RecipientFragment.badgeInput.clearFocus();
        if (scanField != null) {
            // focusListener is still null until bindListeners has run after the first load, so
            // before that this attaches nothing.
            scanField.setOnFocusChangeListener(focusListener);
            scanField.requestFocus();
        }
    }
}
