package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.Carrier;
import com.telvatec.sqbx.model.CarrierService;
import com.telvatec.sqbx.model.DeliveryLocation;
import com.telvatec.sqbx.model.Note;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.model.Route;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.FormBinder;
import com.telvatec.sqbx.utilities.PrinterProfile;

import net.sqlcipher.database.SQLiteDatabase;

public class ReceiveFragment  extends Fragment implements ViewSwitcher.ViewFactory,
        CustomDialogFragment.ResultListener  {

    SharedPreferences preferences;

    private int packageId;

    private ImageButton barcodeButton;

    private String trackingText;

    private int printCount;
    private MenuItem menuItem;

    public BluetoothDevice bluetoothDevice = null;
    private byte[] receiveBuffer = new byte[256];

    /**
     * Request codes must stay distinct from each other so returned results can be told apart.
     */
    public static final int requestPicture = 69;
    public static final int requestGallery = 1;
    public static final int requestCrop = 2;
    public static final int requestScan = 4;
    private static final int requestCodeA = 100;
    private static final int requestCodeB = 101;
    private static final int requestCodeE = 500;
    private static final int requestCodeT = 1888;
    /**
     * Static fields are shared by every instance and outlive a recreated fragment for as long as
     * the process runs.
     */
    public static ArrayList<Uri> imageUris;
    public static String barcode = "";

    private static Date pickedDate = null;
    private static Uri pickedUri = null;
    private static int pickedCount = 0;


    public Button receiveButton;
    public Button placeholderButton;


    Runnable firstRunnable;
    Runnable secondRunnable;
    Handler handler;

    private ArrayAdapter<DeliveryLocation> entryAdapter;

    Drawable[] drawables;
    public static ArrayList<Drawable> thumbnails = new ArrayList<>();

    private boolean ignoreNextFocus = false;

    /**
     * Each scanner broadcast overwrites the focused field and then advances focus, so successive
     * scans fill the form top to bottom.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replace text in current EditText with new scanner input.
            if (scanDisabled) return;
            String newText = intent.getStringExtra("message");
            try {
                // getCurrentFocus can return any view. A non-EditText throws ClassCastException,
                // caught below, and no focus gives null, handled next.
                EditText currentField =  (EditText) getActivity().getCurrentFocus();
                if (currentField == null) {
                    AppLogger.logInfo("MultiReceivePager: Focus not on an edittext, could not return bluetooth scan");
                    return;
                }
                // Restores the normal background before the scanned text is written.
                currentField.setBackgroundResource(R.drawable.editbox_background);
                currentField.setText(newText);
                if (currentField.getId() != R.id.scanListTrackingEdit) {
                    View next = currentField.focusSearch(View.FOCUS_DOWN);
                    if (next != null) {
                        next.requestFocus();
                    }
                } else {
                    // Scan list: move focus off the tracking field and back onto it.
                    currentField.clearFocus();
                    // Any focus-change listener on this field sees a loss and then a gain for
                    // every scan, even though focus stays here.
                    currentField.requestFocus();
                }
            } catch (ClassCastException e) {
                AppLogger.logInfo("MultiReceivePager: Focus not on an edittext, could not return bluetooth scan" + e);
            }
        }
    };

    // Date picked for user field 6
    private DatePickerDialog.OnDateSetListener userField6DateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            uf6Edit.setBackgroundResource(R.drawable.editbox_background);
            // DatePickerDialog and GregorianCalendar both count months from zero (January is 0),
            // so month is passed on unchanged.
            String dateText = DateFormatter.formatDate(getContext(), new GregorianCalendar(year, month, day),
                    false);
            uf6Edit.setText(dateText);
            if (uf6Edit.focusSearch(View.FOCUS_DOWN) != null) {
                uf6Edit.focusSearch(View.FOCUS_DOWN).requestFocus();
            }
            // Runs after setText, so the captured value is the formatted date text.
            captureFieldValue("UserField6", uf6Edit);
        }
    };

    // Date picked for user field 7
    private DatePickerDialog.OnDateSetListener userField7DateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            uf7Edit.setBackgroundResource(R.drawable.editbox_background);
            String dateText = DateFormatter.formatDate(getContext(), new GregorianCalendar(year, month, day),
                    false);
            uf7Edit.setText(dateText);
            if (uf7Edit.focusSearch(View.FOCUS_DOWN) != null) {
                uf7Edit.focusSearch(View.FOCUS_DOWN).requestFocus();
            }
            captureFieldValue("UserField7", uf7Edit);
        }
    };

    private FormBinder formHelper = null;
    private boolean scanDisabled = false;
    private boolean scanPaused = false;
    private boolean autoPrint = false;


    final int screenWidth = 1280;
    View currentView = null;

    public static ReceiveFragment instance;

    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        // Listener for checkboxes.

        String fieldName;

        public CheckedChangeListener(String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * Unlike spinners, this also fires on programmatic setChecked, so loaded values are
         * captured as well.
         */
        @Override
        public void onCheckedChanged (CompoundButton checkBox, boolean newValue) {
            captureFieldValue(fieldName, checkBox);
            refreshViews();
        }
    }


    /**
     * A selection counts only if a touch came before it. Adapter data changes or setSelection
     * calls arrive with touched false and are ignored.
     */
    public class SelectionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {

        boolean touched;
        String fieldName;
        View view;

        // Listener for spinners/dropdowns
        // (need to detect manual selection, not just activate
        // on data update )

        public SelectionListener (String fieldName, View view) {
            this.fieldName = fieldName;
            this.view = view;
            touched = false;
        }

        @Override
        public boolean onTouch (View view, MotionEvent event) {
            touched = true;
            // Returning false leaves the touch unconsumed, so the spinner still opens normally.
            return false;
        }

        @Override
        public void onItemSelected (AdapterView<?> adapterView, View view, int position, long id) {
            if (touched) {
                captureFieldValue(fieldName, adapterView);
                refreshViews();
            }
            // Reset after every selection, so each touch allows at most one captured selection.
            touched = false;
        }

        @Override
        public void onNothingSelected (AdapterView<?> adapterView) {}
    }

    /**
     * Per-field form state. state holds one of the three constants below and starts at
     * STATE_DEFAULT.
     */
    public class FieldState {

        public static final int STATE_DEFAULT   = 0;
        public static final int STATE_ACTIVE    = 1;
        public static final int STATE_SAVED     = 2;

        String label;
        String value;
        View view;
        boolean checked = false;
        int state = STATE_DEFAULT;
    }


    EditText poNumberEdit;
    EditText descriptionEdit;
    EditText chargesEdit;
    EditText chargesEdit2;
    EditText countryCodeEdit;
    EditText classificationEdit;
    EditText weightEdit;
    EditText damagesEdit;
    EditText importCodeEdit;
    EditText importCodeEdit2;
    EditText mailboxEdit;
    EditText cellEdit;
    EditText emailEdit;
    EditText storageEdit;
    EditText labelCountEdit;
    EditText uf1Edit;
    EditText uf2Edit;
    EditText uf3Edit;
    EditText uf4Edit;
    EditText uf5Edit;
    EditText uf6Edit;
    EditText uf7Edit;
    EditText senderCompany;
    EditText senderAddress1;
    EditText senderAddress2;
    EditText senderCity;
    EditText senderState;
    EditText senderZip;
    EditText senderEmail;
    EditText senderCell;
    EditText senderPhone;
    EditText senderFax;
    EditText senderNotes;
    EditText mailboxNumberEdit;
    EditText addressEdit;
    EditText phone;
    EditText fax;
    EditText emailAddress;
    EditText room;
    EditText cellNumber;
    EditText ssoId;
    EditText countryCharactersTextBox;
    EditText serviceLabel;
    EditText serviceLabel2;
    EditText notesTxt;
    EditText labelText;

    AutoCompleteTextView locationEdit;
    AutoCompleteTextView senderEdit;
    AutoCompleteTextView carrierAutoEdit;
    AutoCompleteTextView serviceAutoEdit;
    AutoCompleteTextView locationAutoEdit;
    AutoCompleteTextView storageAutoEdit1;
    AutoCompleteTextView storageAutoEdit2;

    ImageButton cameraButton;
    ImageButton noteButton;
    Button addButton;
    Button deleteButton;
    Button printButton;
    private ArrayList<Note> choices = new ArrayList<>();
    private ArrayList<String> choiceLabels = new ArrayList<>();
    ArrayList<String> trackingNumbers = new ArrayList<>();
    ListView listView = null;
    ImageSwitcher imageSwitcher;
    Gallery gallery;

    int chargeByWeight = 0;
    int routeMode = 0;
    float totalWeight = 0.0F;
    float totalCharges = 0.0F;
    /**
     * Always at least two and at most five decimals: 3 gives "3.00", 2.5 gives "2.50", 1.234567
     * gives "1.23457".
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00###");

    ArrayList<String> names = new ArrayList<>();

    String lastSender = "";
    String lastLocation = "";
    String lastCarrier = "";

    // Views
    LinearLayout container;
    DrawableGalleryAdapter galleryAdapter;

    // Dialog
    AlertDialog dialog;

    String currentKey;

    ArrayList<Carrier> carrierItems = new ArrayList<>();
    ArrayList<CarrierService> services = new ArrayList<>();
    ArrayList<Recipient> recipientList;

    HashMap<String, Integer> fieldIds = new HashMap<>();
    /**
     * Insertion-ordered, so iteration follows the order fields were added.
     */
    LinkedHashMap<String, FieldState> fieldStates = new LinkedHashMap<>();
    HashMap<String, Integer> userFieldIds = new HashMap<>();

    // Data models & Services
    Recipient recipient = new Recipient();

    DeliveryLocation location = null;
    Route selectedRoute = null;
    PrinterProfile printerProfile;

    // Data
    Uri photoUri;
    int mode;
    boolean formLoaded;

    CappedListAdapter adapter;
    ArrayList<String> stringList;

    LayoutInflater inflater;
    ScrollView scrollView;

    ArrayAdapter<Object> arrayAdapter;
    ArrayList<Object> nextActionItems;

    Spinner carrierSpinner;
    Spinner serviceSpinner;

    CheckBox accessorialCheckbox;
    CheckBox deliverCheckbox;

    TextView fedexFootnote;
    TextView detailsLabel;

    View.OnFocusChangeListener focusChangeListener;

    String fullTrackingNumber;
    long id;

    String sponsorId;
    String sponsorName;

    // Next delivery id for the given receipt (1 if it has none yet).
    public static int hasDelivery(long id_receipt) {
        SQLiteDatabase db = DatabaseManager.receiptsDb;
        int count = 1;
        // Sorting by id DESC with limit 1 reads the highest id, not a count. Ids 1, 2 and 5 give
        // 6, so gaps are never reused.
        Cursor cursor = db.query ("delivery", new String[] {"id"}, "receipt_internalid = ?",
                new String[]{String.valueOf(id_receipt)}, null, null, "id DESC", "1");
        // A null cursor or a receipt with no rows leaves the result at 1.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                count += 1;
            }
            cursor.close();
        }
        return count;
    }

}
