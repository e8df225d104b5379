package com.telvatec.receive.main;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.Carrier;
import com.telvatec.sqbx.model.CarrierService;
import com.telvatec.sqbx.model.DeliveryLocation;
import com.telvatec.sqbx.model.Note;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.model.Route;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.MobilePrinterSettings;
import com.telvatec.sqbx.utilities.NamedItem;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ReceiveFragment extends Fragment implements
        ViewSwitcher.ViewFactory, CustomDialogFragment.ResultListener {

    public static ReceiveFragment instance = null;
    HashMap<String, Integer> fieldIds = new HashMap<>();
    /**
     * A LinkedHashMap keeps the fields in the order they were added.
     */
    LinkedHashMap<String, FieldState> fieldStates = new LinkedHashMap<>();
    HashMap<String, Integer> userFieldIds = new HashMap<>();
    Spinner carrierSpinner, serviceSpinner;
    EditText trackingField;
    /**
     * 1 saves one receipt per scanned package, 2 creates a new receipt, and 4 edits the packages
     * in trackingNumbers.
     */
    int mode;
    String fullTrackingNumber;
    public Button placeholderButton;
    Route selectedRoute = null;
    DeliveryLocation location = null;
    AutoCompleteTextView locationAutoEdit;
    /**
     * emptyText holds the sender cell text and emptyText2 the sender email text, as read from the
     * form on each receive.
     */
    String emptyText = "";
    String emptyText2 = "";
    EditText mailboxEdit, descriptionEdit, cellField, importCodeEdit, senderCell, address2, cityEdit;
    EditText addressEdit, notesEdit, chargesEdit, labelCountEdit, department;
    long id;
    public Button receiveButton;
    CheckBox printLabelsCheckbox, deliverCheckbox;
    ScrollView scrollView;
    /**
     * This must be non-null when receive is clicked, because its size is read unconditionally.
     */
    public static ArrayList<Uri> imageUris;
    Button deleteButton, uf6DateButton;
    public static String barcode = "";
    private boolean autoPrint;
    Recipient recipient = new Recipient();
    Gallery gallery;
    /**
     * When this is 1, the charges override checkbox is read and reset on each receive.
     */
    int chargeByWeight = 0;
    /**
     * In route mode 1, the selected route's id is stored with the location.
     */
    int routeMode = 0;

    private boolean scanDisabled;
    private ArrayList<Note> choices = new ArrayList<>();
    private ArrayList<String> trackingNumbers = new ArrayList<>();
    private int printCount, packageId;

    private void setupClickListeners() {

        // Returning false lets the touch continue, so the click listener below still fires after
        // the focused field has stored its value.
        receiveButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // let the focused field store its value before the click is handled
                View focusedView = getActivity().getCurrentFocus();
                View.OnFocusChangeListener focusChangeListener;
                if (focusedView != null) {
                    focusChangeListener = focusedView.getOnFocusChangeListener();
                } else {
                    focusChangeListener = null;
                }
                // Only this fragment's own focus listener is invoked by hand. Listeners of any
                // other type are left alone.
                if (focusChangeListener != null && focusChangeListener instanceof FocusChangeListener)
                    ((FocusChangeListener) focusChangeListener).onFocusChange(focusedView, false);

                return false;
            }
        });
        final ReceiveFragment self = this;
        receiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ArrayList<Integer> deleteIds = new ArrayList<>();
                // Edited receipts are saved with state 1, while new receipts are saved with state
                // 3.
                Integer modifiedState = 1;

                Cursor mBankCursor = DatabaseManager.receiptsDb.query("receipt",
                        new String[]{"id"},
                        "id LIKE ?",
                        new String[]{"disconnected%"},
                        null, null, null);
                mBankCursor.moveToFirst();
                while (!mBankCursor.isAfterLast()) {
                    String idString = mBankCursor.getString(mBankCursor.getColumnIndexOrThrow("id"));
                    StringBuilder sb = new StringBuilder(idString);
                    // The 12 characters removed are the "disconnected" prefix, so "disconnected7"
                    // yields 7. A suffix that is not an integer makes parseInt throw
                    // NumberFormatException, and the click handler then fails.
                    sb.delete(0, 12);// remove "disconnected";
                    int i = Integer.parseInt(sb.toString());
                    deleteIds.add(i);
                    mBankCursor.moveToNext();
                }
                mBankCursor.close();

                Collections.sort(deleteIds);
                // nid is one more than the highest suffix in use. For example, existing ids
                // disconnected3 and disconnected7 give nid = 8, and with no such rows nid starts
                // at 1.
                int nid; // new id for incomplete packages
                if (deleteIds.isEmpty()) {
                    nid = 1;
                } else nid = deleteIds.get(deleteIds.size() - 1) + 1;

                ContentValues pkg = new ContentValues();
                ContentValues receipt = new ContentValues();
                ContentValues customFields = new ContentValues();
                ContentValues locationValues = new ContentValues();

                String trackingNo1;
                if (trackingField != null) {
                    trackingNo1 = trackingField.getText().toString();
                } else {
                    trackingNo1 = "";
                }
                String carrierName1;
                String serviceName1;
                // Tracking number, carrier and service are kept only in modes 2 and 4. In every
                // other mode they are stored as empty strings.
                if (mode != 2 && mode != 4) {
                    trackingNo1 = "";
                    carrierName1 = "";
                    serviceName1 = "";
                } else {
                    if (trackingNo1.equals("")) {
                        trackingNo1 = "";
                    }
                    carrierName1 = carrierSpinner.getSelectedItem().toString();
                    // An empty carrier is saved as "Other", except in a mode-4 edit of several
                    // packages, where it stays empty.
                    if (carrierName1.equals("") &&
                            (mode != 4 || trackingNumbers.size() == 1)) {
                        carrierName1 = "Other";
                    }
                    serviceName1 = ((CarrierService) serviceSpinner.getSelectedItem()).name;
                }
                String labelCount1 = labelCountEdit.getText().toString();
                int routeId;
                // The route id is recorded only in route mode 1 with a route selected. Otherwise 0
                // is stored.
                if (routeMode == 1 && selectedRoute != null) {
                    routeId = selectedRoute.id;
                } else {
                    routeId = 0;
                }

                Resources res = getResources();
                String recipient_name1;

                if (fieldIds.containsKey("Recipient Name")) {
                    AutoCompleteTextView nameEdit = (AutoCompleteTextView) getActivity()
                            .findViewById(fieldIds.get("Recipient Name"));
                    nameEdit.setBackgroundResource(R.drawable.editbox_background);
                    recipient_name1 = nameEdit.getText().toString();
                } else {
                    recipient_name1 = "";
                }
                // An empty recipient name drops the previously chosen recipient, so its cost
                // center and import code are saved as empty strings.
                if (recipient_name1.equals("")) {
                    recipient = new Recipient();
                }

                String costCenter1 = recipient.costCenter != null ? recipient.costCenter : "";
                String importCode1;
                if (recipient.importCode != null) {
                    importCode1 = recipient.importCode;
                } else {
                    importCode1 = "";
                }

                boolean recipientNameChanged;
                boolean locationChanged;
                // With scanning disabled, Location and Recipient Name are required only when their
                // field checkbox is ticked. Otherwise both are always required.
                if (scanDisabled) {
                    if (fieldStates.containsKey("Recipient Name")) {
                        recipientNameChanged = fieldStates.get("Recipient Name").checked;
                    } else {
                        recipientNameChanged = false;
                    }
                    if (fieldStates.containsKey("Location")) {
                        locationChanged = fieldStates.get("Location").checked;
                    } else {
                        locationChanged = false;
                    }
                } else {
                    locationChanged = true;
                    recipientNameChanged = true;
                }

                ArrayList<String> missing = new ArrayList<>();

                // The offset leaves the failing field a sixth of the screen below the top. For
                // example, a 1920-pixel-high screen gives 320 pixels.
                int scrollOffset = Resources.getSystem().getDisplayMetrics().heightPixels / 6;

                for (int i = 0; i < CustomField.instances.size(); i++) {
                    CustomField cf = CustomField.instances.get(i);
                    // This checks required fields other than Tracking No., plus Recipient Name
                    // always, plus Location only when routing is enabled.
                    if ((cf.required == 1 && !cf.name.equals("Tracking No."))
                            || cf.name.equals("Recipient Name")
                            || (cf.name.equals("Location") && MainActivity.routingEnabled)
                            ) { // required and not "Tracking No."
                        View viewItem;
                        try {
                            // A key missing from fieldIds unboxes null into the int argument and
                            // throws. The field is then looked up among the user fields instead.
                            viewItem = getActivity().findViewById(fieldIds.get(cf.getKey()));
                        } catch (Exception ignore) {
                            viewItem = getActivity().findViewById(userFieldIds.get(cf.getKey()));
                        }
                        boolean value;
                        if (cf.name.equals("Location")) {
                            // Location and Recipient Name pass when unchanged or filled, so a
                            // multi-edit that leaves them alone is not blocked.
                            value = (!locationChanged || (location != null));
                        } else if (cf.name.equals("Recipient Name")) {
                            value = (!recipientNameChanged || (!recipient_name1.equals("")));
                        } else if (viewItem instanceof AutoCompleteTextView) {
                            String s = ((AutoCompleteTextView) viewItem).getText().toString();
                            value = !s.equals("");
                        } else if (viewItem instanceof EditText) {
                            CharSequence s = ((EditText) viewItem).getText();
                            value = !(s.toString().equals(""));
                        } else if (viewItem instanceof Spinner) {
                            Object o = ((Spinner) viewItem).getSelectedItem();
                            // A spinner passes only when the text of its selected item is
                            // non-empty.
                            value = !(o.toString().equals(""));
                        } else {
                            value = false;
                        }
                        if (!value) {
                            String shownName = cf.showLabel == 1 ? cf.label : cf.name;
                            missing.add(shownName);
                            // Only the first missing field is focused and scrolled to. The rest
                            // are just listed in the message.
                            if (missing.size() == 1) {
                                if (viewItem instanceof Spinner) {
                                    // A spinner does not take focus in touch mode, so touch-mode
                                    // focus is enabled just long enough to request it and then
                                    // turned off again.
                                    viewItem.setFocusableInTouchMode(true);
                                    viewItem.requestFocusFromTouch();
                                    viewItem.setFocusableInTouchMode(false);
                                } else if (cf.name.equals("UserField6")
                                        || cf.name.equals("UserField7")) {
                                    // UserField6 and UserField7 are focused through a button,
                                    // which is made focusable for the request.
                                    Button dateButton = cf.name.equals("UserField6") ?
                                            uf6DateButton : deleteButton;
                                    dateButton.setFocusable(true);
                                    dateButton.setFocusableInTouchMode(true);
                                    dateButton.requestFocusFromTouch();
                                    dateButton.setFocusableInTouchMode(false);
                                } else {
                                    viewItem.requestFocus();
                                }
                                scrollView.scrollTo(0, viewItem.getTop() - scrollOffset);
                            }
                        }
                    }
                }

                String errorMessage;
                if (missing.size() > 0) {
                    // The names are quoted and joined. For example, ["Name", "Mailbox"] becomes
                    // "'Name', 'Mailbox'".
                    errorMessage = "'" + TextUtils.join("', '", missing.toArray()) + "'";
                    Toast toast = Toast.makeText(getActivity()
                                    .getApplicationContext(),
                            String.format(res
                                    .getString(R.string.error_missing_fields), errorMessage),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else if (locationChanged && MainActivity.requireRouteLocations
                        && Route.countRoutesAt(location) == 0) {
                    locationAutoEdit.requestFocus();
                    scrollView.scrollTo(0, locationAutoEdit.getTop() - scrollOffset);
                    errorMessage = res.getString(R.string.error_invalid_location);
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_LONG).show();
                } else if (printLabelsCheckbox.isChecked() && labelCount1.equals("")) {
                    errorMessage = res.getString(R.string.error_missing_number_labels);
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_SHORT).show();
                } else if (mode == 1 && MagicTouchFragment.getPackages().isEmpty()) {
                    // No tracking numbers in MagicTouchFragment
                    errorMessage = res.getString(R.string.error_missing_tracking_number);
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_SHORT).show();
                } else /* no validation errors */ {

                    String locationName1 = "";
                    String charges = "";
                    String weight = "";
                    String mailboxNo = "";
                    String description = "";
                    String myList2Value = "";
                    String myListValue = "";
                    String email = "";
                    String cell = "";
                    String damages = "";
                    String nextAction = "";
                    boolean checkCell = false;
                    boolean checkEmail = false;
                    int overrideCharge = 0;
                    String sendername = "";

                    for (String key : fieldIds.keySet()) {
                        View viewItem = getActivity().findViewById(fieldIds.get(key));
                        switch (key) {
                            case "Description":
                                description = ((EditText) viewItem).getText().toString();
                                break;
                            case "Mailbox Number":
                                mailboxNo = ((EditText) viewItem).getText().toString();
                                break;
                            case "Storage Location":
                                locationName1 = ((AutoCompleteTextView) viewItem).getText().toString();
                                break;
                            case "Consignor":
                                sendername = ((EditText) viewItem).getText().toString();
                                break;
                            case "Charges": {
                                String chargesText = ((EditText) viewItem).getText().toString();
                                if (!chargesText.equals("")) {
                                    double chargesNumber = 0;
                                    try {
                                        // A comma decimal separator is accepted, and the amount is
                                        // stored in hundredths. For example, "12,50" becomes
                                        // 1250.0 and is stored as "1250.0". Unparsable text is
                                        // stored as "0.0".
                                        chargesNumber = Double
                                                .parseDouble(chargesText.replace(",", ".")) * 100d;
                                    } catch (Exception ignore) {
                                    }
                                    charges = "" + chargesNumber;
                                }
                                // With charge by weight, a ticked override checkbox marks the
                                // charge as overridden and is then cleared for the next receive.
                                if (chargeByWeight == 1) {
                                    CheckBox cb1 = (CheckBox) getActivity().findViewById(R.id.chargesEditCheckbox);
                                    if (cb1 != null && cb1.isChecked()) {
                                        cb1.setChecked(false);
                                        overrideCharge = 1;
                                    }
                                }
                                break;
                            }
                            case "Weight":
                                weight = ((EditText) viewItem).getText().toString().replace(",", ".");
                                break;
                            case "Sender Email":
                                emptyText2 = ((EditText) viewItem).getText().toString();
                                break;
                            case "Sender Cell":
                                emptyText = ((EditText) viewItem).getText().toString();
                                break;
                            case "Damages":
                                damages = ((EditText) viewItem).getText().toString();
                                break;
                            case "My List":
                                myListValue = (viewItem instanceof Spinner ? ((Spinner) viewItem).getSelectedItem()
                                        : ((AutoCompleteTextView) viewItem).getText()).toString();
                                break;
                            case "My List2":
                                myList2Value = (viewItem instanceof Spinner ? ((Spinner) viewItem).getSelectedItem()
                                        : ((AutoCompleteTextView) viewItem).getText()).toString();
                                break;
                            case "Next Action": {
                                Object o = ((Spinner) viewItem).getSelectedItem();
                                // Only a NamedItem selection supplies a next action. Anything else
                                // leaves it empty, and no status change is recorded.
                                if (o instanceof NamedItem) {
                                    nextAction = ((NamedItem) o).getKey();
                                }
                                break;
                            }
                            case "EMail":
                                email = ((EditText) viewItem).getText().toString();
                                // The send flags come from the checkboxes next to the email and
                                // cell fields. Those checkboxes must exist whenever the field is
                                // shown.
                                if (((CheckBox) getActivity().findViewById(R.id.emailEditCheckbox)).isChecked()) {
                                    checkEmail = true;
                                }
                                break;
                            case "Cell":
                                cell = ((EditText) viewItem).getText().toString();
                                if (((CheckBox) getActivity().findViewById(R.id.cellEditCheckbox)).isChecked()) {
                                    checkCell = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // The last path segments are joined with commas. For example, two images x.jpg
                    // and y.jpg give "x.jpg,y.jpg", and no images give "". On the last item,
                    // delimiter holds the file name itself.
                    StringBuilder imageNames = new StringBuilder("");
                    for (int i = 0; i < imageUris.size(); i++) {
                        String delimiter;
                        if (i != imageUris.size() - 1) {
                            imageNames.append(imageUris.get(i).getLastPathSegment());
                            delimiter = ",";
                        } else {
                            delimiter = imageUris.get(i).getLastPathSegment();
                        }
                        imageNames.append(delimiter);
                    }
                    String imagefilenames = imageNames.toString();

                    String username = SecureStorage.charsToString(SecureStorage.readSecret(getActivity()
                            .getApplicationContext(), "username").getChars());

                    // Mode 2 creates a new receipt with a "disconnected" id and state 3. All rows
                    // for it are written inside one transaction.
                    if (mode == 2) {
                        // new receipt
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        DatabaseManager.receiptsDb.beginTransaction();
                        receipt.put("date", sdf.format(date));
                        receipt.put("id", "disconnected" + nid);
                        receipt.put("location", locationName1);
                        receipt.put("sendemail", checkEmail ? 1 : 0);
                        receipt.put("sendsms", checkCell ? 1 : 0);
                        receipt.put("charges", charges);
                        receipt.put("weight", weight);
                        receipt.put("state", 3);
                        receipt.put("overridecharge", overrideCharge);
                        id = DatabaseManager.receiptsDb.insert("receipt", null, receipt);

                        if (location != null) {
                            locationValues.put("receipt_internalid", id);
                            locationValues.put("description", location.description);
                            locationValues.put("name", location.name);
                            locationValues.put("id", location.id);
                            locationValues.put("lft", location.left);
                            locationValues.put("rgt", location.right);
                            locationValues.put("loctypeid", location.typeId);
                            locationValues.put("parentid", location.parentId);
                            locationValues.put("routeid", routeId);
                            DatabaseManager.receiptsDb.insert("location", null, locationValues);
                        }

                        pkg.put("receipt_internalid", id);
                        pkg.put("trackingnumber", trackingNo1);
                        pkg.put("fulltrackingnumber", fullTrackingNumber);
                        pkg.put("imagefilename", imagefilenames);
                        pkg.put("carrier_name", carrierName1);
                        pkg.put("service", serviceName1);
                        pkg.put("recipient_name", recipient_name1);
                        if (location != null)
                            pkg.put("recipient_location", location.name);
                        pkg.put("description", description);
                        pkg.put("mailboxno", mailboxNo);
                        pkg.put("sender_name", sendername);
                        pkg.put("sender_email", emptyText2);
                        pkg.put("sender_cell", emptyText);
                        pkg.put("importcode", importCode1);
                        pkg.put("costcenter", costCenter1);
                        pkg.put("damageinformation", damages);
                        DatabaseManager.receiptsDb.insert("package", null, pkg);

                        ContentValues cellValues = new ContentValues();
                        cellValues.put("receipt_internalid", id);
                        cellValues.put("type", "cell");
                        cellValues.put("description", "cell");
                        cellValues.put("content", cell);
                        DatabaseManager.receiptsDb.insert("contact", null, cellValues);

                        ContentValues emailValues = new ContentValues();
                        emailValues.put("receipt_internalid", id);
                        emailValues.put("type", "email");
                        emailValues.put("description", "email");
                        emailValues.put("content", email);
                        DatabaseManager.receiptsDb.insert("contact", null, emailValues);

                        ContentValues userValues = new ContentValues();
                        userValues.put("username", username);
                        userValues.put("receipt_internalid", id);
                        DatabaseManager.receiptsDb.insert("user", null, userValues);

                        // customFields is reused for each insert. Every put overwrites value, name
                        // and receipt_internalid, so each insert writes exactly one row.
                        customFields.put("value", myListValue);
                        customFields.put("name", "My List");
                        customFields.put("receipt_internalid", id);
                        DatabaseManager.receiptsDb.insert("customfield", null, customFields);

                        customFields.put("value", myList2Value);
                        customFields.put("name", "My List2");
                        customFields.put("receipt_internalid", id);
                        DatabaseManager.receiptsDb.insert("customfield", null, customFields);

                        for (String key : userFieldIds.keySet()) { // all the other custom fields
                            EditText userEdit = (EditText) getActivity().findViewById(userFieldIds.get(key));
                            userEdit.setBackgroundResource(R.drawable.editbox_background);
                            String value = userEdit.getText().toString();
                            if ((key.equals("UserField6") || key.equals("UserField7")) && !value.isEmpty()) {
                                value = DateFormatter.normalizeDate(getContext(), value, false);
                            }
                            if (null == value) {
                                value = "";
                            }
                            customFields.put("value", value);
                            customFields.put("name", key);
                            customFields.put("receipt_internalid", id);
                            DatabaseManager.receiptsDb.insert("customfield", null, customFields);
                        }

                        DatabaseManager.receiptsDb.setTransactionSuccessful();
                        DatabaseManager.receiptsDb.endTransaction();

                        // Images are saved after the transaction has committed. An IOException is
                        // only logged and does not undo the receipt.
                        try {
                            if (null != gallery) {
                                saveImages(trackingNo1);
                            }
                        } catch (IOException e) {
                            AppLogger.logInfo("AddMultiReceive: Couldn't create image json : " + e);
                        }

                        choices = Note
                                .saveNotes(choices, (int) id);

                        if (!nextAction.isEmpty()) {
                            recordStatusChange(nextAction, id);
                        }

                        // A blank or non-numeric label count sets printCount to 0 and completes
                        // the receipt without printing. printCount and packageId are kept in
                        // fields for the later print or result callback.
                        try {
                            printCount = Integer
                                    .parseInt(labelCountEdit.getText().toString());
                            packageId = (int) id;

                            // Printing starts only when label printing is enabled, autoPrint is
                            // set, the checkbox is ticked and at least one label is requested.
                            if (MainActivity.printSlabels && autoPrint && printLabelsCheckbox.isChecked()
                                    && printCount > 0) {
                                // With no printer connection, the settings dialog is shown with
                                // this fragment as its ResultListener, and printing waits for that
                                // result.
                                if (!MainActivity.printerTask.isConnected()) {
                                    // Show select connect type dialog.
                                    MobilePrinterSettings.showDialog(
                                            getActivity(),
                                            res.getString(R.string.admin_printing_settings),
                                            res.getString(R.string.common_ok), self);
                                } else {
                                    startPrinting();
                                }
                            } else {
                                finishReceive(id, R.string.receive_package_added);
                            }
                        } catch (NumberFormatException e) {
                            printCount = 0;
                            packageId = (int) id;
                            finishReceive(id, R.string.receive_package_added);
                        }
                    } else if (mode != 4 || trackingNumbers.size() != 1) {
                        if (mode == 4 && trackingNumbers.size() > 1) {
                            // several packages selected: only the enabled fields are written to each
                            ContentValues valuesCell = new ContentValues();
                            ContentValues valuesEmail = new ContentValues();
                            ContentValues valuesDelivery = new ContentValues();
                            ContentValues valuesChanges = new ContentValues();
                            HashMap<String, ContentValues> customFieldsMap = new HashMap<>();

                            DatabaseManager.receiptsDb.beginTransaction();

                            putIfFieldEnabled(receipt, "location", "Storage Location", locationName1);
                            putIfFieldEnabled(receipt, "sendemail", "EMail", checkEmail ? 1 : 0);
                            putIfFieldEnabled(receipt, "sendsms", "Cell", checkCell ? 1 : 0);
                            putIfFieldEnabled(receipt, "charges", "Charges", charges);
                            putIfFieldEnabled(receipt, "weight", "Weight", weight);
                            putIfFieldEnabled(receipt, "overridecharge", "Charges", overrideCharge);
                            final String LOCATION_STRING = "Location";
                            if (location != null && fieldStates.containsKey(LOCATION_STRING) &&
                                    (fieldStates.get(LOCATION_STRING).checked ||
                                            (fieldStates.containsKey("LocationRoute") && fieldStates.get("LocationRoute").checked))) {
                                locationValues.put("description", location.description);
                                locationValues.put("name", location.name);
                                locationValues.put("id", location.id);
                                locationValues.put("lft", location.left);
                                locationValues.put("rgt", location.right);
                                locationValues.put("loctypeid", location.typeId);
                                locationValues.put("parentid", location.parentId);
                                locationValues.put("routeid", routeId);
                            }
                            putIfFieldEnabled(pkg, "carrier_name", "Carrier", carrierName1);
                            if (!serviceName1.isEmpty()) {
                                putIfFieldEnabled(pkg, "service", "Service", serviceName1);
                            }
                            putIfFieldEnabled(pkg, "recipient_name", "Recipient Name", recipient_name1);
                            if (location != null) {
                                putIfFieldEnabled(pkg, "recipient_location", "Location", location.name);
                            }
                            putIfFieldEnabled(pkg, "description", "Description", description);
                            putIfFieldEnabled(pkg, "mailboxno", "Mailbox Number", mailboxNo);
                            putIfFieldEnabled(pkg, "sender_name", "Consignor", sendername);
                            putIfFieldEnabled(pkg, "sender_email", "Sender Email", emptyText2);
                            putIfFieldEnabled(pkg, "sender_cell", "Sender Cell", emptyText);
                            // importcode and costcenter come from the chosen recipient, so they
                            // are gated on the Recipient Name field rather than on fields of their
                            // own.
                            putIfFieldEnabled(pkg, "importcode", "Recipient Name", importCode1);
                            putIfFieldEnabled(pkg, "costcenter", "Recipient Name", costCenter1);
                            putIfFieldEnabled(pkg, "damageinformation", "Damages", damages);
                            putIfFieldEnabled(valuesCell, "content", "Cell", cell);
                            putIfFieldEnabled(valuesEmail, "content", "EMail", email);
                            if (!myListValue.equals("")) {
                                putChangedValues(customFieldsMap, "value", "My List", myListValue);
                            }
                            if (!myList2Value.equals("")) {
                                putChangedValues(customFieldsMap, "value", "My List2", myList2Value);
                            }
                            for (String key : userFieldIds.keySet()) {
                                EditText editText = (EditText) getActivity().findViewById(userFieldIds.get(key));
                                editText.setBackgroundResource(R.drawable.editbox_background);
                                String value = editText.getText().toString();
                                if ((key.equals("UserField6") || key.equals("UserField7")) && !value.isEmpty()) {
                                    value = DateFormatter.normalizeDate(getContext(), value, false);
                                }
                                putChangedValues(customFieldsMap, "value", key, null == value ? "" : value);
                            }
                            // Nothing is written to any package unless at least one set of values
                            // is non-empty. The transaction is still committed and the screen
                            // closed either way.
                            if (receipt.size() > 0 ||
                                    locationValues.size() > 0 ||
                                    pkg.size() > 0 ||
                                    valuesCell.size() > 0 ||
                                    valuesEmail.size() > 0 ||
                                    customFieldsMap.size() > 0) {
                                Date date = new Date();
                                String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                                ContentValues valuesUser = new ContentValues();
                                valuesDelivery.put("date", currentDate);
                                valuesDelivery.put("statuscode", "MODIFY");
                                valuesDelivery.put("statuschangeddate", currentDate);
                                valuesDelivery.put("statuschangedby", username);
                                valuesUser.put("username", username);
                                // state is added only after the emptiness check above, so that
                                // state alone never counts as a change. If nothing else was
                                // edited, no receipt, delivery or user row is touched.
                                receipt.put("state", modifiedState);

                                for (int j = 0; j < trackingNumbers.size(); j++) {
                                    String trackingNoItem = trackingNumbers.get(j);
                                    Cursor cursor;
                                    // A number with the internal prefix is looked up by receipt id
                                    // once the prefix is stripped. Any other number is matched on
                                    // trackingnumber. The limit "1" takes only the first matching
                                    // package.
                                    if (TrackingNumber.hasInternalPrefix(trackingNoItem)) {
                                        cursor = DatabaseManager.receiptsDb.query("package",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ?",
                                                new String[]{TrackingNumber.stripInternalPrefix(trackingNoItem)},
                                                null, null, null, "1");
                                    } else {
                                        cursor = DatabaseManager.receiptsDb.query("package",
                                                new String[]{"receipt_internalid"},
                                                "trackingnumber = ?",
                                                new String[]{trackingNoItem},
                                                null, null, null, "1");
                                    }
                                    // -1 marks a tracking number with no stored package, and such
                                    // numbers are skipped.
                                    int internalId = -1;
                                    if (null != cursor && cursor.moveToFirst()) {
                                        if (!cursor.isAfterLast()) {
                                            internalId = cursor.getInt(cursor.getColumnIndexOrThrow("receipt_internalid"));
                                        }
                                        cursor.close();
                                    }

                                    // These three lookups decide, per package, whether the
                                    // location, cell and email rows are updated or inserted.
                                    if (internalId > -1) {
                                        Cursor cursor1 = DatabaseManager.receiptsDb.query("location",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ?",
                                                new String[]{Integer.toString(internalId)},
                                                null, null, null);
                                        boolean exists;
                                        if (null != cursor1 && cursor1.moveToFirst()) {
                                            exists = !cursor1.isAfterLast()
                                                    && cursor1.getInt(cursor1.getColumnIndexOrThrow("receipt_internalid")) == internalId;
                                            cursor1.close();
                                        } else {
                                            exists = false;
                                        }
                                        Cursor cursor2 = DatabaseManager.receiptsDb.query("contact",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ? AND type = ?",
                                                new String[]{Integer.toString(internalId), "cell"},
                                                null, null, null);
                                        boolean existsPhone;
                                        if (null != cursor2 && cursor2.moveToFirst()) {
                                            existsPhone = !cursor2.isAfterLast()
                                                    && cursor2.getInt(cursor2.getColumnIndexOrThrow("receipt_internalid")) == internalId;
                                            cursor2.close();
                                        } else {
                                            existsPhone = false;
                                        }
                                        Cursor cursor3 = DatabaseManager.receiptsDb.query("contact",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ? AND type = ?",
                                                new String[]{Integer.toString(internalId), "email"},
                                                null, null, null);
                                        boolean existsEmail;
                                        if (null != cursor3 && cursor3.moveToFirst()) {
                                            existsEmail = !cursor3.isAfterLast()
                                                    && cursor3.getInt(cursor3.getColumnIndexOrThrow("receipt_internalid")) == internalId;
                                            cursor3.close();
                                        } else {
                                            existsEmail = false;
                                        }

                                        String itemText = Integer.toString(internalId);

                                        if (receipt.size() > 0) {
                                            DatabaseManager.receiptsDb.update("receipt", receipt,
                                                    "internalid = ?", new String[]{itemText});
                                        }
                                        // locationValues is shared by every package in the loop.
                                        // Each package without a location row gets an insert
                                        // carrying its own receipt_internalid.
                                        if (locationValues.size() > 0) {
                                            if (!exists) {
                                                locationValues.put("receipt_internalid", internalId);
                                                DatabaseManager.receiptsDb.insert("location", null, locationValues);
                                            } else {
                                                // The receipt_internalid left over from an earlier
                                                // insert is removed before updating. Otherwise the
                                                // update would also rewrite this row's
                                                // receipt_internalid to the previous package's id.
                                                if (locationValues.containsKey("receipt_internalid")) {
                                                    locationValues.remove("receipt_internalid");
                                                }
                                                DatabaseManager.receiptsDb.update("location", locationValues,
                                                        "receipt_internalid = ?", new String[]{itemText});
                                            }
                                        }
                                        if (pkg.size() > 0) {
                                            DatabaseManager.receiptsDb.update("package", pkg,
                                                    "receipt_internalid = ?", new String[]{itemText});
                                        }
                                        if (valuesCell.size() > 0) {
                                            if (existsPhone) {
                                                DatabaseManager.receiptsDb.update("contact", valuesCell,
                                                        "receipt_internalid = ? AND type = ?",
                                                        new String[]{itemText, "cell"});
                                            } else {
                                                ContentValues valuesToBeInserted = new ContentValues();
                                                valuesToBeInserted.putAll(valuesCell);
                                                valuesToBeInserted.put("receipt_internalid", internalId);
                                                valuesToBeInserted.put("type", "cell");
                                                valuesToBeInserted.put("description", "cell");
                                                DatabaseManager.receiptsDb.insert("contact", null, valuesToBeInserted);
                                            }
                                        }
                                        if (valuesEmail.size() > 0) {
                                            if (existsEmail) {
                                                DatabaseManager.receiptsDb.update("contact", valuesEmail,
                                                        "receipt_internalid = ? AND type = ?",
                                                        new String[]{itemText, "email"});
                                            } else {
                                                ContentValues valuesToBeInserted = new ContentValues();
                                                valuesToBeInserted.putAll(valuesEmail);
                                                valuesToBeInserted.put("receipt_internalid", internalId);
                                                valuesToBeInserted.put("type", "email");
                                                valuesToBeInserted.put("description", "email");
                                                DatabaseManager.receiptsDb.insert("contact", null, valuesToBeInserted);
                                            }
                                        }
                                        // Only custom fields already stored for the package are
                                        // changed. Update creates no rows, so a missing name stays
                                        // missing.
                                        if (customFieldsMap.size() > 0) {
                                            Set set = customFieldsMap.entrySet();
                                            for (Object t : set) {
                                                Map.Entry me = (Map.Entry) t;
                                                DatabaseManager.receiptsDb.update("customfield", (ContentValues) me.getValue(),
                                                        "receipt_internalid = ? AND name = ?",
                                                        new String[]{itemText, (String) me.getKey()});
                                            }
                                        }
                                        valuesDelivery.put("receipt_internalid", internalId);
                                        long receipt_internalid = internalId;
                                        valuesDelivery.put("id", nextDeliveryId(receipt_internalid));
                                        // The delivery row is inserted first because insert
                                        // returns its row id, or -1 if the insert fails. That id
                                        // is then stamped on every pending changes row that has no
                                        // delivery yet.
                                        valuesChanges.put("deliveryid",
                                                DatabaseManager.receiptsDb.insert("delivery", null, valuesDelivery));
                                        DatabaseManager.receiptsDb.update("changes", valuesChanges,
                                                "receipt_internalid = ? AND deliveryid IS NULL",
                                                new String[]{itemText});
                                        DatabaseManager.receiptsDb.update("user", valuesUser,
                                                "receipt_internalid = ?", new String[]{itemText});
                                        // The next-action status is recorded per package, after
                                        // that package's delivery row.
                                        if (!nextAction.isEmpty()) {
                                            recordStatusChange(nextAction, receipt_internalid);
                                        }
                                    }
                                }
                            }
                            DatabaseManager.receiptsDb.setTransactionSuccessful();
                            DatabaseManager.receiptsDb.endTransaction();

                            // The flag is set before onBackPressed so that it is already in place
                            // while the pager closes.
                            MultiReceivePager.skipExitDialog = true;
                            getActivity().onBackPressed();
                        } else if (mode == 1) {
                            // one receipt per scanned package; packages already known are updated
                            if (MagicTouchFragment.getPackages().isEmpty()) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        res.getString(R.string.error_missing_tracking_number),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                ArrayList<TrackingNumber> packages = MagicTouchFragment.getPackages();
                                DatabaseManager.receiptsDb.beginTransaction();
                                for (int i = 0; i < MagicTouchFragment.getPackages().size(); i++) {

                                    String trackingno = packages.get(i).getTrackingNo();
                                    // An empty parsed tracking number falls back to the raw scan
                                    // for the lookup. The package row still stores the parsed
                                    // value in trackingnumber and the raw scan in
                                    // fulltrackingnumber.
                                    if (trackingno.isEmpty()) {
                                        trackingno = packages.get(i).getRawInput();
                                    }
                                    Cursor cursor;
                                    if (TrackingNumber.hasInternalPrefix(trackingno)) {
                                        cursor = DatabaseManager.receiptsDb.query("package",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ?",
                                                new String[]{TrackingNumber.stripInternalPrefix(trackingno)},
                                                null, null, null, "1");
                                    } else {
                                        cursor = DatabaseManager.receiptsDb.query("package",
                                                new String[]{"receipt_internalid"},
                                                "trackingnumber = ?",
                                                new String[]{trackingno}, null, null, null, "1");
                                    }
                                    // id is reused as the current receipt id, with -1 meaning no
                                    // stored package matched this scan.
                                    id = -1L;
                                    if (null != cursor && cursor.moveToFirst()) {
                                        if (!cursor.isAfterLast()) {
                                            id = cursor.getInt(cursor.getColumnIndexOrThrow("receipt_internalid"));
                                        }
                                        cursor.close();
                                    }
                                    int state;
                                    boolean exists;
                                    if (id > -1L) {
                                        Cursor cursor1 = DatabaseManager.receiptsDb.query("receipt",
                                                new String[]{"state"},
                                                "internalid = ?",
                                                new String[]{"" + id},
                                                null, null, null, "1");
                                        // A matched package counts as existing even when its
                                        // receipt row is not found. In that case state is taken as
                                        // 0.
                                        if (null != cursor1 && cursor1.moveToFirst()) {
                                            state = !cursor1.isAfterLast()
                                                    ? cursor1.getInt(cursor1.getColumnIndexOrThrow("state"))
                                                    : 0;
                                            cursor1.close();
                                            exists = true;
                                        } else {
                                            exists = true;
                                            state = 0;
                                        }
                                    } else {
                                        exists = false;
                                        state = 0;
                                    }
                                    if (i > 1) {
                                        nid++;
                                    }

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String currentDates = sdf.format(new Date());

                                    ContentValues values1 = new ContentValues();
                                    values1.put("id", "disconnected" + nid);
                                    values1.put("date", currentDates);
                                    values1.put("location", locationName1);
                                    values1.put("sendemail", checkEmail ? 1 : 0);
                                    values1.put("sendsms", checkCell ? 1 : 0);
                                    values1.put("charges", charges);
                                    values1.put("weight", weight);
                                    values1.put("state", 3);
                                    values1.put("overridecharge", overrideCharge);

                                    // An existing receipt is updated in place. For a new one, id
                                    // becomes the inserted row id, and every row written below for
                                    // this package is keyed by it.
                                    if (exists) {
                                        DatabaseManager.receiptsDb.update("receipt", values1,
                                                "internalid = ?", new String[]{"" + id});
                                    } else id = DatabaseManager.receiptsDb.insert("receipt", null, values1);

                                    if (location != null) {
                                        ContentValues values2 = new ContentValues();
                                        // For an existing receipt whose state is non-zero, a bare
                                        // location row keyed only by the receipt id is inserted
                                        // first. The update below then has a row to fill with the
                                        // location data.
                                        if (exists && state != 0) {
                                            values2.put("receipt_internalid", id);
                                            DatabaseManager.receiptsDb.insert("location", null, values2);
                                        }
                                        values2.put("description", location.description);
                                        values2.put("name", location.name);
                                        values2.put("id", location.id);
                                        values2.put("lft", location.left);
                                        values2.put("rgt", location.right);
                                        values2.put("loctypeid", location.typeId);
                                        values2.put("parentid", location.parentId);
                                        values2.put("routeid", routeId);

                                        // A new receipt always gets its location row by insert,
                                        // with receipt_internalid added only in that case.
                                        if (exists) {
                                            DatabaseManager.receiptsDb.update("location", values2,
                                                    "receipt_internalid = ?", new String[]{"" + id});
                                        } else {
                                            values2.put("receipt_internalid", id);
                                            DatabaseManager.receiptsDb.insert("location", null, values2);
                                        }
                                    }

                                    ContentValues values3 = new ContentValues();
                                    values3.put("trackingnumber", packages.get(i).getTrackingNo());
                                    values3.put("fulltrackingnumber", packages.get(i).getRawInput());
                                    values3.put("imagefilename", imagefilenames);
                                    values3.put("carrier_name", packages.get(i).getCarrierCode());
                                    // service is written only when the scan supplied one, so an
                                    // existing package keeps its stored service otherwise.
                                    if (packages.get(i).getService() != null) {
                                        values3.put("service", packages.get(i).getService());
                                    }
                                    values3.put("recipient_name", recipient_name1);
                                    if (location != null)
                                        values3.put("recipient_location", location.name);
                                    values3.put("description", description);
                                    values3.put("mailboxno", mailboxNo);
                                    values3.put("sender_name", sendername);
                                    values3.put("sender_email", emptyText2);
                                    values3.put("sender_cell", emptyText);
                                    values3.put("importcode", importCode1);
                                    values3.put("costcenter", costCenter1);
                                    values3.put("damageinformation", damages);

                                    if (exists) {
                                        DatabaseManager.receiptsDb.update("package", values3,
                                                "receipt_internalid = ?", new String[]{"" + id});
                                    } else {
                                        values3.put("receipt_internalid", id);
                                        DatabaseManager.receiptsDb.insert("package", null, values3);
                                    }

                                    try { // store images
                                        if (null != gallery) {
                                            saveImages(packages.get(i).getTrackingNo());
                                        }
                                    } catch (IOException e) {
                                        AppLogger.logInfo("AddMultiReceive: Couldn't create image json : " + e);
                                    }

                                    ContentValues cellValues = new ContentValues();
                                    cellValues.put("receipt_internalid", id);
                                    cellValues.put("type", "cell");
                                    cellValues.put("description", "cell");
                                    cellValues.put("content", cell);
                                    DatabaseManager.receiptsDb.insert("contact", null, cellValues);

                                    ContentValues emailValues = new ContentValues();
                                    emailValues.put("receipt_internalid", id);
                                    emailValues.put("type", "email");
                                    emailValues.put("description", "email");
                                    emailValues.put("content", email);
                                    DatabaseManager.receiptsDb.insert("contact", null, emailValues);

                                    ContentValues values4 = new ContentValues();
                                    values4.put("username", username);
                                    values4.put("receipt_internalid", id);
                                    if (exists) {
                                        DatabaseManager.receiptsDb.update("user", values4,
                                                "receipt_internalid = ?", new String[]{"" + id});
                                    } else {
                                        DatabaseManager.receiptsDb.insert("user", null, values4);
                                    }

                                    ContentValues myList = new ContentValues();
                                    myList.put("name", "My List");
                                    myList.put("receipt_internalid", id);
                                    // As with the location row, an existing receipt with a
                                    // non-zero state first gets an empty "My List" row. The update
                                    // that follows then writes the chosen value into it.
                                    if (exists && state != 0) {
                                        myList.put("value", "");
                                        DatabaseManager.receiptsDb.insert("customfield", null, myList);
                                    }
                                    myList.put("value", myListValue);
                                    if (exists) {
                                        DatabaseManager.receiptsDb.update("customfield", myList,
                                                "receipt_internalid = ? AND name = ?",
                                                new String[]{"" + id, "My List"});
                                    } else {
                                        DatabaseManager.receiptsDb.insert("customfield", null, myList);
                                    }

                                    ContentValues myList2 = new ContentValues();
                                    myList2.put("name", "My List2");
                                    myList2.put("receipt_internalid", id);
                                    // The same two-step insert-then-update is used for "My List2"
                                    // on an existing receipt with a non-zero state.
                                    if (exists && state != 0) {
                                        myList2.put("value", "");
                                        DatabaseManager.receiptsDb.insert("customfield", null, myList2);
                                    }
                                    myList2.put("value", myList2Value);
                                    if (exists) {
                                        DatabaseManager.receiptsDb.update("customfield", myList2,
                                                "receipt_internalid = ? AND name = ?",
                                                new String[]{"" + id, "My List2"});
                                    } else {
                                        DatabaseManager.receiptsDb.insert("customfield", null, myList2);
                                    }

                                    for (String key : userFieldIds.keySet()) {
                                        EditText userEdit = (EditText) getActivity().findViewById(userFieldIds.get(key));
                                        userEdit.setBackgroundResource(R.drawable.editbox_background);

                                        ContentValues cv = new ContentValues();
                                        cv.put("name", key);
                                        cv.put("receipt_internalid", id);

                                        // Each user field follows the same rule: for an existing
                                        // receipt with a non-zero state, an empty row is inserted
                                        // before the value is written by update.
                                        if (exists && state != 0) {
                                            cv.put("value", "");
                                            DatabaseManager.receiptsDb.insert("customfield", null, cv);
                                        }
                                        String value = userEdit.getText().toString();
                                        if ((key.equals("UserField6") || key.equals("UserField7")) && !value.isEmpty()) {
                                            value = DateFormatter.normalizeDate(getContext(), value, false);
                                        }
                                        if (null == value) {
                                            value = "";
                                        }
                                        cv.put("value", value);
                                        if (exists) {
                                            DatabaseManager.receiptsDb.update("customfield", cv,
                                                    "receipt_internalid = ? AND name = ?",
                                                    new String[]{"" + id, key});
                                        } else {
                                            DatabaseManager.receiptsDb.insert("customfield", null, cv);
                                        }
                                    }
                                    // Only existing receipts get a MODIFY delivery. The changes
                                    // rows still pending for them are attached to that delivery.
                                    if (exists) { // update delivery
                                        currentDates = sdf.format(new Date());
                                        ContentValues cv = new ContentValues();
                                        cv.put("receipt_internalid", id);
                                        cv.put("date", currentDates);
                                        cv.put("id", nextDeliveryId(id));
                                        cv.put("statuscode", "MODIFY");
                                        cv.put("statuschangeddate", currentDates);
                                        cv.put("statuschangedby", username);

                                        long deliveryId = DatabaseManager.receiptsDb.insert("delivery",
                                                null, cv);

                                        ContentValues cv1 = new ContentValues();
                                        cv1.put("deliveryid", deliveryId);
                                        DatabaseManager.receiptsDb.update("changes", cv1,
                                                "receipt_internalid = ? AND deliveryid IS NULL",
                                                new String[]{"" + id});
                                    }
                                    if (!nextAction.isEmpty()) {
                                        recordStatusChange(nextAction, id);
                                    }
                                }
                                DatabaseManager.receiptsDb.setTransactionSuccessful();
                                DatabaseManager.receiptsDb.endTransaction();

                                // With deliver checked, the scanned packages go straight to
                                // signature capture as a DELV delivery. In both cases this
                                // activity is finished afterwards.
                                if (deliverCheckbox.isChecked()) {
                                    Intent intent = new Intent(getActivity()
                                            .getApplicationContext(),
                                            SignaturePager.class);
                                    intent.putParcelableArrayListExtra("scans", packages);
                                    intent.putExtra("numPackages", packages.size());
                                    intent.putExtra("codeword", "Deliver");
                                    intent.putExtra("code", "DELV");

                                    startActivity(intent);

                                } else {
                                    Toast.makeText(getActivity()
                                                    .getApplicationContext(),
                                            res.getString(R.string.receive_package_added),
                                            Toast.LENGTH_SHORT).show();
                                }
                                getActivity().finish();
                            }
                        }
                    } else {
                        // a single existing package is edited
                        String trackingNo1Item = trackingNumbers.get(0);
                        Cursor cursor;
                        if (TrackingNumber.hasInternalPrefix(trackingNo1Item)) {
                            cursor = DatabaseManager.receiptsDb.query("package",
                                    new String[]{"receipt_internalid"},
                                    "receipt_internalid = ?",
                                    new String[]{TrackingNumber.stripInternalPrefix(trackingNo1Item)},
                                    null, null, null);
                            // A package found by its internal reference has no real tracking
                            // number, so an empty string is passed on to saveImages.
                            trackingNo1Item = "";
                        } else {
                            cursor = DatabaseManager.receiptsDb.query("package",
                                    new String[]{"receipt_internalid"},
                                    "trackingnumber = ?",
                                    new String[]{trackingNo1Item},
                                    null, null, null);
                        }
                        cursor.moveToFirst();

                        if (!cursor.isAfterLast()) {
                            id = cursor.getInt(cursor.getColumnIndexOrThrow("receipt_internalid"));
                        }
                        cursor.close();

                        Cursor cursor1 = DatabaseManager.receiptsDb.query("location",
                                new String[]{"receipt_internalid"},
                                "receipt_internalid = ?",
                                new String[]{String.valueOf(id)},
                                null, null, null);
                        // On a fresh cursor, isAfterLast is false even when there are no rows, and
                        // moveToNext from the initial position lands on the first row. exists is
                        // therefore true only when a location row for this id is present.
                        boolean exists = !cursor1.isAfterLast() && cursor1.moveToNext()
                                && cursor1.getInt(cursor1.getColumnIndexOrThrow("receipt_internalid")) == id;
                        cursor1.close();

                        Cursor cursor2 = DatabaseManager.receiptsDb.query("contact",
                                new String[]{"receipt_internalid"},
                                "receipt_internalid = ? AND type = ?",
                                new String[]{String.valueOf(id), "cell"},
                                null, null, null);
                        boolean cellExists;
                        if (null != cursor2 && cursor2.moveToFirst()) {
                            cellExists = !cursor2.isAfterLast()
                                    && cursor2.getInt(cursor2.getColumnIndexOrThrow("receipt_internalid")) == id;
                            cursor2.close();
                        } else {
                            cellExists = false;
                        }

                        Cursor cursor3 = DatabaseManager.receiptsDb.query("contact",
                                new String[]{"receipt_internalid"},
                                "receipt_internalid = ? AND type = ?",
                                new String[]{String.valueOf(id), "email"},
                                null, null, null);
                        boolean emailExists;
                        if (null != cursor3 && cursor3.moveToFirst()) {
                            emailExists = !cursor3.isAfterLast()
                                    && cursor3.getInt(cursor3.getColumnIndexOrThrow("receipt_internalid")) == id;
                            cursor3.close();
                        } else {
                            emailExists = false;
                        }

                        // The existence checks above run outside the transaction. Everything from
                        // here to endTransaction is committed as one unit.
                        DatabaseManager.receiptsDb.beginTransaction();
                        receipt.put("location", locationName1);
                        receipt.put("sendemail", checkEmail ? 1 : 0);
                        receipt.put("sendsms", checkCell ? 1 : 0);
                        receipt.put("charges", charges);
                        receipt.put("weight", weight);
                        receipt.put("state", modifiedState);
                        receipt.put("overridecharge", overrideCharge);

                        DatabaseManager.receiptsDb.update("receipt", receipt,
                                "internalid = ?", new String[]{"" + id});

                        if (location != null) {
                            locationValues.put("description", location.description);
                            locationValues.put("name", location.name);
                            locationValues.put("id", location.id);
                            locationValues.put("lft", location.left);
                            locationValues.put("rgt", location.right);
                            locationValues.put("loctypeid", location.typeId);
                            locationValues.put("parentid", location.parentId);
                            locationValues.put("routeid", routeId);
                            if (!exists) {
                                locationValues.put("receipt_internalid", id);
                                DatabaseManager.receiptsDb.insert("location", null, locationValues);
                            } else DatabaseManager.receiptsDb.update("location", locationValues,
                                    "receipt_internalid = ?",
                                    new String[]{"" + id});
                        }

                        pkg.put("carrier_name", carrierName1);
                        pkg.put("service", serviceName1);
                        pkg.put("imagefilename", imagefilenames);
                        pkg.put("recipient_name", recipient_name1);
                        if (location != null)
                            pkg.put("recipient_location", location.name);
                        pkg.put("description", description);
                        pkg.put("mailboxno", mailboxNo);
                        pkg.put("sender_name", sendername);
                        pkg.put("sender_email", emptyText2);
                        pkg.put("sender_cell", emptyText);
                        pkg.put("importcode", importCode1);
                        pkg.put("costcenter", costCenter1);
                        pkg.put("damageinformation", damages);

                        DatabaseManager.receiptsDb.update("package", pkg,
                                "receipt_internalid = ?", new String[]{"" + id});

                        ContentValues cellValues = new ContentValues();
                        cellValues.put("content", cell);
                        if (cellExists) {
                            DatabaseManager.receiptsDb.update("contact", cellValues,
                                    "receipt_internalid = ? AND type = ?",
                                    new String[]{"" + id, "cell"});
                        } else {
                            cellValues.put("receipt_internalid", id);
                            cellValues.put("type", "cell");
                            cellValues.put("description", "cell");
                            DatabaseManager.receiptsDb.insert("contact", null, cellValues);
                        }

                        ContentValues emailValues = new ContentValues();
                        emailValues.put("content", email);
                        if (emailExists) {
                            DatabaseManager.receiptsDb.update("contact", emailValues,
                                    "receipt_internalid = ? AND type = ?",
                                    new String[]{"" + id, "email"});
                        } else {
                            emailValues.put("receipt_internalid", id);
                            emailValues.put("type", "email");
                            emailValues.put("description", "email");
                            DatabaseManager.receiptsDb.insert("contact", null, emailValues);
                        }

                        if (!myListValue.equals("")) {
                            // customFields carries only the value. The row is chosen by the name
                            // in the where clause, and an empty list selection leaves the stored
                            // value unchanged.
                            customFields.put("value", myListValue);
                            DatabaseManager.receiptsDb.update("customfield", customFields,
                                    "receipt_internalid = ? AND name = ?",
                                    new String[]{"" + id, "My List"});
                        }

                        if (!myList2Value.equals("")) {
                            customFields.put("value", myList2Value);
                            DatabaseManager.receiptsDb.update("customfield", customFields,
                                    "receipt_internalid = ? AND name = ?",
                                    new String[]{"" + id, "My List2"});
                        }

                        // In this branch user fields are only updated. A receipt with no
                        // customfield row for a key gets no new row here.
                        for (String key : userFieldIds.keySet()) {
                            String value = ((EditText) getActivity().findViewById(userFieldIds.get(key)))
                                    .getText().toString();
                            if ((key.equals("UserField6") || key.equals("UserField7")) && !value.isEmpty()) {
                                value = DateFormatter.normalizeDate(getContext(), value, false);
                            }
                            if (null == value) {
                                value = "";
                            }
                            customFields.put("value", value);

                            DatabaseManager.receiptsDb.update("customfield", customFields,
                                    "receipt_internalid = ? AND name = ?",
                                    new String[]{"" + id, key});
                        }

                        try {
                            if (null != gallery) {
                                saveImages(trackingNo1Item);
                            }
                        } catch (IOException e) {
                            AppLogger.logInfo("AddMultiReceive: Couldn't create image json : " + e);
                        }

                        choices = Note
                                .saveNotes(choices, (int) id);

                        Date date = new Date();
                        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                        ContentValues delivery = new ContentValues();
                        delivery.put("receipt_internalid", id);
                        delivery.put("date", currentDate);
                        // Each edit adds a MODIFY delivery, and the pending changes rows are
                        // attached to it.
                        delivery.put("id", nextDeliveryId(id));
                        delivery.put("statuscode", "MODIFY");
                        delivery.put("statuschangeddate", currentDate);
                        delivery.put("statuschangedby", username);
                        long deliveryId = DatabaseManager.receiptsDb.insert("delivery",
                                null, delivery);

                        ContentValues changes = new ContentValues();
                        changes.put("deliveryid", deliveryId);
                        DatabaseManager.receiptsDb.update("changes", changes,
                                "receipt_internalid = ? AND deliveryid IS NULL",
                                new String[]{"" + id});

                        ContentValues user = new ContentValues();
                        user.put("username", username);
                        DatabaseManager.receiptsDb.update("user", user,
                                "receipt_internalid = ?", new String[]{"" + id});

                        if (!nextAction.isEmpty()) {
                            recordStatusChange(nextAction, id);
                        }

                        DatabaseManager.receiptsDb.setTransactionSuccessful();
                        DatabaseManager.receiptsDb.endTransaction();

                        // The single-package edit ends with the updated message rather than the
                        // added one.
                        finishReceive(id, R.string.receive_package_updated);
                    }

                    // Reset since we are now finished
                    location = null;
                    selectedRoute = null;
                    setRoute(null);
                }
            }
        });

        placeholderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag must be a String array with at least two entries, which are passed to
                // printLabel in order.
                String[] tag = (String[]) v.getTag();
                printLabel(true, tag[0], tag[1]);
            }
        });

    }

    private class CarrierSelectionListener extends SelectionListener {
        public CarrierSelectionListener(String fieldName, View view) {
            super(fieldName, view);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // loadServices must run before super.onItemSelected, because super clears touched.
            // After that call the flag would always read false here.
            Carrier carrier = (Carrier) carrierSpinner.getSelectedItem();
            loadServices(carrier, touched);
            super.onItemSelected(parent, view, pos, id);
        }
    }

    public class SelectionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
        String fieldName;
        View view;
        boolean touched;

        public SelectionListener(String fieldName, View view) {
            this.fieldName = fieldName;
            this.view = view;
            touched = false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Only selections that follow a touch are captured. Programmatic setSelection calls
            // made while the form is built therefore never record a value. The flag is cleared
            // after every selection.
            if (touched) {
                captureFieldValue(fieldName, parent);
                refreshViews();
            }
            touched = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touched = true;
            // Returning false leaves the touch to the spinner, so it still opens. The flag only
            // marks the next selection as user-made.
            return false;
        }

    }

    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        String fieldName;

        public CheckedChangeListener(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Every check change is captured at once, whether it comes from a tap or from code.
            captureFieldValue(fieldName, checkBox);
            refreshViews();
        }
    }

    public class FocusChangeListener implements View.OnFocusChangeListener {
        String key;

        public FocusChangeListener(String fieldName) {
            key = fieldName;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The value is captured only when the field loses focus, not while it is being typed.
            if (!hasFocus) {
                captureFieldValue(key, v);

                refreshViews();
            }
        }

    }

    /**
     * Per-field state for this form. checked marks a field chosen for writing in a multi-package
     * edit and, with scanning disabled, whether Location and Recipient Name are required. state is
     * one of the three constants below.
     */
    public class FieldState {
        public static final int STATE_DEFAULT = 0;
        public static final int STATE_ACTIVE = 1;
        public static final int STATE_SAVED = 2;

        boolean checked = false;
        int state = STATE_DEFAULT;
        String label;
        String value;
        View view;

    }
}
