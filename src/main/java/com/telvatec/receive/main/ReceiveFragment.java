/*
 * Builds a package receive and modify screen entirely in code and writes what the user enters into
 * the receipts database. onCreateView reads the mode from the activity intent and loads the
 * carriers. buildForm then creates one labelled view per CustomField instance and wires its
 * listeners, and setupClickListeners attaches the save logic to the receive button. While the user
 * edits, captureFieldValue records each change in fieldStates. loadPackages fills those states
 * from stored rows, and setFieldValue marks fields whose stored values differ between packages. On
 * save, the button handler checks the required fields and then inserts a new receipt (mode 2),
 * rewrites one package (mode 4 with one number), writes only the changed fields to several
 * packages (mode 4 with more numbers), or stores every scanned package (mode 1); onResume and
 * onPause attach and remove the scan receiver and button listeners as a pair.
 */
package com.telvatec.receive.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.Alert;
import com.telvatec.sqbx.model.Carrier;
import com.telvatec.sqbx.model.CarrierService;
import com.telvatec.sqbx.model.DeliveryLocation;
import com.telvatec.sqbx.model.LabelTemplate;
import com.telvatec.sqbx.model.Note;
import com.telvatec.sqbx.model.PackageRecord;
import com.telvatec.sqbx.model.Receipt;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.model.Route;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.FormBinder;
import com.telvatec.sqbx.utilities.MobilePrinterSettings;
import com.telvatec.sqbx.utilities.NamedItem;
import com.telvatec.sqbx.utilities.PrinterProfile;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Fragment that builds the receive/modify form in code from CustomField.instances rather than from
 * a layout. The static fields are shared by every instance and outlive any one of them.
 */
// Fragment for receiving and modifying packages.
@SuppressWarnings("unchecked")
public class ReceiveFragment  extends Fragment implements ViewSwitcher.ViewFactory,
        CustomDialogFragment.ResultListener  {

    /**
     * Read in buildForm for the "barcodeApp" and "mobilePrinting" flags. onCreateView assigns it
     * before it calls buildForm, and that order has to stay or buildForm meets a null reference.
     */
    SharedPreferences preferences;

    /**
     * Internal id of the receipt most recently inserted by the mode 2 save path. printLabel()
     * loads the receipt through it, and onPackageAdded passes it to finishReceive once printing
     * has finished.
     */
    private int packageId;

    private ImageButton barcodeButton;

    private String trackingText;

    /**
     * Number of label copies parsed from labelCountEdit when a new receipt is saved. It is set to
     * 0 when that text is not an integer, and printLabel() passes it to the printer task as the
     * copy count.
     */
    private int printCount;
    private MenuItem menuItem;

    public BluetoothDevice bluetoothDevice = null;
    private byte[] receiveBuffer = new byte[256];

    /**
     * requestPicture, requestCodeA and requestCodeB hold the same values as the literals 69, 100
     * and 101 that the barcode, camera and route-choice launches pass and that onActivityResult
     * switches on. The launches and the switch use the literals, not these names.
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
     * File URIs of the photos taken for the current package. Entry i belongs to entry i of
     * thumbnails, so every removal has to happen at the same index in both lists. onCreateView
     * starts it empty, and saveImages and onDestroy delete the files it points to.
     */
    public static ArrayList<Uri> imageUris;
    /**
     * Reset to an empty string each time onCreateView runs.
     */
    public static String barcode = "";

    /**
     * Set to the current time whenever the camera button is clicked.
     */
    private static Date pickedDate = null;
    private static Uri pickedUri = null;
    private static int pickedCount = 0;

    /**
     * Save button. setupClickListeners gives it the touch and click listeners that do the
     * validation and database writes, and clearTouchListeners removes them when the fragment
     * pauses.
     */
    public Button receiveButton;
    /**
     * Never placed in the layout. Its click listener reads a two-element String array from the
     * view tag (tracking number, carrier) and hands both to the three-argument printLabel.
     */
    public Button placeholderButton;

    Runnable firstRunnable;
    Runnable secondRunnable;
    Handler handler;

    private ArrayAdapter<DeliveryLocation> entryAdapter;

    Drawable[] drawables;
    /**
     * Drawable thumbnails of the photos, kept in the same order as imageUris. The drawables array
     * is rebuilt from this list every time a new gallery adapter is made.
     */
    public static ArrayList<Drawable> thumbnails = new ArrayList<>();

    /**
     * Raised when the keyboard's Next action has already resolved the tracking number. The focus
     * loss that follows then only lowers the flag instead of resolving the same number a second
     * time.
     */
    private boolean ignoreNextFocus = false;

    /**
     * Takes text from scanner broadcasts sent under MainActivity.bluetoothConnectAction and writes
     * it into the view that has focus. onResume registers it and onPause unregisters it. While
     * scanDisabled is set, in multi-package modify, every broadcast is ignored.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replace text in current EditText with new scanner input.
            if (scanDisabled) return;
            // The scanned text arrives in the "message" extra of the broadcast.
            String newText = intent.getStringExtra("message");
            try {
                // When the focused view is not an EditText, the cast throws ClassCastException,
                // which the catch below logs. When nothing has focus, the scan is logged and
                // dropped.
                EditText currentField =  (EditText) getActivity().getCurrentFocus();
                if (currentField == null) {
                    AppLogger.logInfo("MultiReceivePager: Focus not on an edittext, could not return bluetooth scan");
                    return;
                }
                // The highlight that applyFieldState may have given the field is reset, since it
                // now holds fresh scanner input.
                currentField.setBackgroundResource(R.drawable.editbox_background);
                currentField.setText(newText);
                // Outside the scan list, focus moves to the next field down, so consecutive scans
                // fill consecutive fields. The move also fires the focus-loss listener of the
                // field just filled, which records its value.
                if (currentField.getId() != R.id.scanListTrackingEdit) {
                    View next = currentField.focusSearch(View.FOCUS_DOWN);
                    if (next != null) {
                        next.requestFocus();
                    }
                } else {
                    // Scan list: move focus off the tracking field and back onto it.
                    currentField.clearFocus();
                    // Clearing focus and requesting it again fires the field's focus-change
                    // listeners without leaving the field, so the scan-list tracking field can
                    // handle the number and stay ready for the next one.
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
            // The picker's month is zero-based, as GregorianCalendar expects, so the three values
            // pass straight through. The date is shown as formatted text, focus moves to the next
            // field, and the value is recorded as a user change.
            uf6Edit.setBackgroundResource(R.drawable.editbox_background);
            String dateText = DateFormatter.formatCalendar(getContext(), new GregorianCalendar(year, month, day),
                    false);
            uf6Edit.setText(dateText);
            if (uf6Edit.focusSearch(View.FOCUS_DOWN) != null) {
                uf6Edit.focusSearch(View.FOCUS_DOWN).requestFocus();
            }
            captureFieldValue("UserField6", uf6Edit);
        }
    };

    // Date picked for user field 7
    private DatePickerDialog.OnDateSetListener userField7DateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            // Same steps as the UserField6 listener, writing to uf7Edit and recording the
            // "UserField7" state.
            uf7Edit.setBackgroundResource(R.drawable.editbox_background);
            String dateText = DateFormatter.formatCalendar(getContext(), new GregorianCalendar(year, month, day),
                    false);
            uf7Edit.setText(dateText);
            if (uf7Edit.focusSearch(View.FOCUS_DOWN) != null) {
                uf7Edit.focusSearch(View.FOCUS_DOWN).requestFocus();
            }
            captureFieldValue("UserField7", uf7Edit);
        }
    };

    /**
     * Binds every created view to its field name and description. buildForm creates it only while
     * it is null, so a rebuilt form reuses the same binder.
     */
    private FormBinder formHelper = null;
    /**
     * Set only by hideFields for multi-package modify. While it is true, scanner broadcasts and
     * barcode results are ignored, captureFieldValue and setFieldValue apply colours at once,
     * loadPackages reads stored values only into an empty state map, and validation treats
     * recipient and location as required only when the user changed them.
     */
    private boolean scanDisabled = false;
    /**
     * True only while onResume loads several packages. captureFieldValue returns at once during
     * that time, so listeners fired by loading do not mark fields as user changes.
     */
    private boolean scanPaused = false;
    /**
     * Taken from the "mobilePrinting" preference. When label printing is also enabled and the
     * print box is checked, a newly saved receipt is printed before the form is reset.
     */
    private boolean autoPrint = false;

    final int screenWidth = 1280;
    View currentView = null;

    /**
     * Set in onResume and cleared in onPause, so it refers to this fragment only while the
     * fragment is resumed.
     */
    public static ReceiveFragment instance;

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
    EditText room;
    EditText ssoId;
    EditText countryCharactersTextBox;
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
    /**
     * Notes for the current package. The add-note dialog appends to this list, Note.saveNotes
     * writes it when the package is saved and its return value replaces it, and loading one
     * package replaces it with that package's notes.
     */
    private ArrayList<Note> choices = new ArrayList<>();
    private ArrayList<String> choiceLabels = new ArrayList<>();
    /**
     * Tracking numbers of the packages being modified. Its size chooses between the single-package
     * and multi-package save paths in mode 4, and the mode 4 multi path writes to each entry.
     */
    ArrayList<String> trackingNumbers = new ArrayList<>();
    ListView listView = null;
    ImageSwitcher imageSwitcher;
    Gallery gallery;

    /**
     * 1 when the customer charges by weight, as read from the customers row. The charges field is
     * then filled from the weight band table and can be edited only while its override box is
     * checked.
     */
    int chargeByWeight = 0;
    /**
     * Set to 1 when routing is enabled. In that mode a chosen location is resolved to a route, the
     * route list appears below the location field, and free text that matches no location is
     * cleared.
     */
    int routeMode = 0;
    float totalWeight = 0.0F;
    float totalCharges = 0.0F;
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

    /**
     * Carriers offered in the carrier spinner. onCreateView adds a blank entry first, and the
     * spinner adapter wraps this same list, so its positions equal the spinner positions.
     */
    ArrayList<Carrier> carrierItems = new ArrayList<>();
    /**
     * Services of the selected carrier. loadServices replaces the list with a blank entry followed
     * by the carrier's services and gives the spinner a new adapter built on it.
     */
    ArrayList<CarrierService> services = new ArrayList<>();
    ArrayList<Recipient> recipientList;

    /**
     * Field name to view id for the fields the save handler reads one by one (recipient, location,
     * charges, contacts and the like). The presence of a key is how the code tests whether a field
     * exists in the form at all.
     */
    HashMap<String, Integer> fieldIds = new HashMap<>();
    /**
     * Edit state for each field, keyed by field name. A LinkedHashMap keeps insertion order, so
     * loadPackages pushes values back into the views in the order the fields were first recorded.
     */
    LinkedHashMap<String, FieldState> fieldStates = new LinkedHashMap<>();
    /**
     * Field name to view id for fields saved as customfield rows. Every view listed here is read
     * as an EditText when the receipt is saved.
     */
    HashMap<String, Integer> userFieldIds = new HashMap<>();

    // Data models & Services
    Recipient recipient = new Recipient();

    /**
     * Delivery location picked or loaded for the package, null when none. In route mode 0, text
     * that matches no stored location becomes a new unsaved location holding that name.
     */
    DeliveryLocation location = null;
    /**
     * Route chosen for the location. When route mode is 1, its id is written to the location row's
     * routeid column.
     */
    Route selectedRoute = null;
    PrinterProfile printerProfile;

    // Data
    Uri photoUri;
    /**
     * Screen mode from the "receive" intent extra: 2 receives one new package, 4 modifies stored
     * ones, and 1 saves the packages listed by ScanMultiFragment. Loading a stored package
     * switches to 4, and loadTracking or finishReceive switch back to 2.
     */
    int mode;
    boolean formLoaded;

    CappedListAdapter adapter;
    ArrayList<String> stringList;

    LayoutInflater inflater;
    ScrollView scrollView;

    /**
     * The list built for the Next Action spinner: a blank entry followed by the offered actions.
     */
    ArrayAdapter<Object> arrayAdapter;
    ArrayList<Object> nextActionItems;

    Spinner carrierSpinner;
    Spinner serviceSpinner;

    CheckBox accessorialCheckbox;
    CheckBox deliverCheckbox;

    TextView fedexFootnote;
    TextView detailsLabel;

    View.OnFocusChangeListener focusChangeListener;

    /**
     * Tracking text as the user entered it, kept by resolveTrackingAt before parsing. It is saved
     * as fulltrackingnumber for a new receipt and passed to ChooseRoute from the route list.
     */
    String fullTrackingNumber;
    /**
     * Internal id of the receipt that the save handler is writing.
     */
    long id;

    String sponsorId;
    String sponsorName;

    // Next delivery id for the given receipt (1 if it has none yet).
    public static int hasDelivery(long id_receipt) {
        // The highest existing delivery id for this receipt is fetched through a descending sort
        // limited to one row, then incremented. A receipt whose delivery rows have ids 1, 2 and 3
        // gets 4. A null cursor or no rows leaves the answer at 1.
        SQLiteDatabase db = DatabaseManager.receiptsDb;
        int count = 1;
        Cursor cursor = db.query ("delivery", new String[] {"id"}, "receipt_internalid = ?",
                new String[]{String.valueOf(id_receipt)}, null, null, "id DESC", "1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                count += 1;
            }
            cursor.close();
        }
        return count;
    }

// Layout fields
AutoCompleteTextView nameEdit;
AutoCompleteTextView storageEdit;
Button uf6DateButton;
Button uf7DateButton;
TextView serviceLabel;
CheckBox printCheckbox;

EditText trackingField;
EditText otherEdit;
EditText extraEdit;
EditText senderEmailEdit;
EditText senderCellEdit;
EditText shipmentNumberEdit;

// Recipient details
EditText company;
EditText costCenter;
EditText department;
EditText address1;
EditText address2;
EditText city;
EditText state;
EditText zip;
EditText countryCode;
EditText classification;
EditText importCode;

/**
 * Cell number copied from the recipient picked in the name field.
 */
String cellNumber;
String emailAddress;

/**
 * Sender cell and email read from the senders table when a consignor is picked. They are then
 * copied into the Sender Cell and Sender Email fields when the form has them.
 */
String senderCellNumber = "";
String senderEmailAddress = "";
/**
 * Text of the last storage location picked from the suggestions.
 */
String storageLocation = "";

/**
 * Default charge from the customers row, in hundredths. It is divided by 100 before it is shown,
 * so 1250 shows as "12.50".
 */
float chargesAmount = 0;
/**
 * Default weight from the customers row. New receipts show it only when it is above zero, and
 * clearFields always writes it back.
 */
float defaultWeight = 0.0f;
/**
 * At least two and at most five decimals: 7.5 becomes "7.50" and 1.23456 stays "1.23456".
 */
DecimalFormat moneyFormat = new DecimalFormat("0.00###");

/**
 * Focus listener for plain text fields. When the field loses focus, its text is recorded under the
 * given key through captureFieldValue, and the alert check in refreshViews runs again.
 */
public class FocusChangeListener implements View.OnFocusChangeListener
{
	String key;

	public FocusChangeListener(String key)
	{
		this.key = key;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (!hasFocus)
		{
			captureFieldValue(key, v);
			refreshViews();
		}
	}
}

/**
 * Records a checkbox as "1" or "0" under fieldName every time it changes, then runs the alert
 * check.
 */
public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
	String fieldName;

	public CheckedChangeListener(String fieldName)
	{
		this.fieldName = fieldName;
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean checked)
	{
		captureFieldValue(fieldName, btn);
		refreshViews();
	}
}

/**
 * Records spinner selections only after the user has touched the spinner. Selections made through
 * setSelection while a package loads, and the one a spinner reports when first laid out, are
 * therefore not marked as user changes.
 */
public class SelectionListener implements View.OnTouchListener,AdapterView.OnItemSelectedListener
{
  String fieldName;
  boolean touched;	//Keep track of whether the view has been touched or automatically updated

  View view;
    
  public SelectionListener(String fieldName,View view)
  {
    this.fieldName = fieldName;
    this.view = view;
    this.touched = false;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent,View view,int pos,long id)
  {
    // The flag is lowered after every selection, so the next programmatic selection is ignored
    // again.
    if (touched) { captureFieldValue(fieldName,parent); refreshViews(); }
    touched = false;
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0)
  {
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionevent)
  {
    // Returning false lets the spinner still handle the touch and open its list.
    touched = true;
    return false;
  }
}

/**
 * Listener for the carrier spinner. Every selection reloads the service list for the new carrier,
 * but Carrier and Service are recorded as changes only when the user touched the spinner.
 */
private class CarrierSelectionListener extends SelectionListener
{
  public CarrierSelectionListener(String fieldName,View view) { super(fieldName,view); }
  
  @Override
  public void onItemSelected(AdapterView<?> parent,View view,int pos,long id)
  {
    com.telvatec.sqbx.model.Carrier carrier = (com.telvatec.sqbx.model.Carrier)carrierSpinner.getSelectedItem();
    // touched becomes loadServices' capture flag, so a carrier set while loading does not mark
    // Carrier or Service as changed.
    loadServices(carrier,touched);
    super.onItemSelected(parent,view,pos,id);
  }
  
}

/**
 * Creates the form's views in display order inside container and wraps them in a scroll view.
 * Sizes are scaled by screen density, customer defaults come from the customers table, and one
 * branch per known field name creates that field's view, registers its id in fieldIds or
 * userFieldIds, and binds it through formHelper. inflater, container and preferences must be set
 * first, which onCreateView does before calling it.
 */
private ScrollView buildForm(int mode)
{
	// Multiplying dp sizes by density gives pixels, so 25 dp becomes 50 px at density 2.
	float density = getResources().getDisplayMetrics().density;
	int screenWidth = getResources().getDisplayMetrics().widthPixels;
	TextView tv;
	CheckBox cb;
	LinearLayout ll;
	Spinner spinner=null;
	final Resources resources = getResources();

	LinearLayout.LayoutParams textFieldParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	int marginLeft = (int)(25*density);
	int marginRight = (int)(25*density);
	textFieldParams.setMargins(marginLeft,0,marginRight,0);

	int spinnerHeight = (int)(50*density);
	LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,spinnerHeight);
	int srMargin = (int)(42*density);
	spinnerParams.setMargins(srMargin,0,srMargin,0);

	LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	int cbMargin = (int)(42*density);
	indentParams.setMargins(cbMargin,0,cbMargin,0);

	LinearLayout.LayoutParams labelCountParams = new LinearLayout.LayoutParams(150,LayoutParams.WRAP_CONTENT);
	int elcMargin = (int)(25*density);
	labelCountParams.setMargins(elcMargin,0,elcMargin,0);

	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	// Left margin that would centre a view two fifths of the screen wide: on a 1000 px screen, 500
	// − 400 × 0.5 = 300 px.
	int bpLeft = (int)(((double)(screenWidth/2)) - ((((double)screenWidth)/2.5) * 0.5));
	buttonParams.setMargins(bpLeft,0,0,0);

	LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(140,100);
	// Half the screen width minus 60 px, which roughly centres the 140 px wide camera button.
	cameraParams.setMargins((screenWidth/2)-60,0,0,0);

	LinearLayout.LayoutParams viewNotesParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	int viMargin = ((int)(density*10));
	int viMargin2 = viMargin / 2;
	viewNotesParams.setMargins(viMargin2,viMargin,viMargin2,viMargin);

	int width = (int)(64 * density);
	int height = (int)(64 * density);
	RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(width,height);
	noteParams.setMargins(0,0,0,0);
	noteParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.viewNotesButton);
	noteParams.addRule(RelativeLayout.ALIGN_TOP,R.id.viewNotesButton);

	LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	int chMargin = (int)(45*density);
	checkboxParams.setMargins(chMargin,0,chMargin,0);

	// The date and clear buttons of UserField6 and UserField7 each take two fifths of the screen
	// width, one pinned to the left edge and one to the right.
	RelativeLayout.LayoutParams rbRightParams = new RelativeLayout.LayoutParams((int)(((double)screenWidth) / 2.5),LayoutParams.WRAP_CONTENT);
	rbRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	rbRightParams.rightMargin = (int)(25*density);

	RelativeLayout.LayoutParams rbLeftParams = new RelativeLayout.LayoutParams((int)(((double)screenWidth) / 2.5),LayoutParams.WRAP_CONTENT);
	rbLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	rbLeftParams.leftMargin = (int)(25*density);

	RelativeLayout.LayoutParams editDualParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	editDualParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	editDualParams.leftMargin = (int)(25*density);
	// The extra 105 px on the right leaves space for the 100 px barcode button pinned to the right
	// of the tracking field.
	editDualParams.rightMargin = (int)(25*density + 105);

	RelativeLayout.LayoutParams barcodeParams = new RelativeLayout.LayoutParams(100,85);
	barcodeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	barcodeParams.rightMargin = (int)(25*density);

	// Only the first customers row is read. With an empty table, the default charge, default
	// weight and charge-by-weight flag all stay 0.
	Cursor c = DatabaseManager.mainDb.query("customers",null,null,null,null,null,null);
	c.moveToFirst();

	if (!c.isAfterLast())
	{
	  chargesAmount = c.getFloat(c.getColumnIndexOrThrow("defaultcharges"));
	  defaultWeight = c.getFloat(c.getColumnIndexOrThrow("defaultweight"));
	  chargeByWeight = c.getInt(c.getColumnIndexOrThrow("chargebyweight"));
	}
	c.close();

	// Route mode is switched on only from the global routing flag; nothing here switches it off.
	if (MainActivity.routingEnabled) routeMode = 1;

	if (formHelper == null) formHelper = new com.telvatec.sqbx.utilities.FormBinder();

	((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// Shared focus listener of the tracking field. Losing focus resolves the typed tracking number
	// and runs the alert check with offline adding forced on. onPause removes it and onResume
	// attaches it again in every mode except 1.
	focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (ignoreNextFocus) {
				ignoreNextFocus = false;
				return;
			}

			if (!hasFocus) {
				onTrackingEntered();
				printBlank(true);
			}

		}};

	// With the external barcode app enabled, the tracking field shares a row with a scan button
	// instead of standing alone.
	boolean useBarcodeApp = preferences.getBoolean("barcodeApp", false);
	Resources res = getResources();
	autoPrint = preferences.getBoolean("mobilePrinting", false);

	RelativeLayout ll3 = (RelativeLayout) inflater.inflate(R.layout.relative_layout, null);
	barcodeButton = (ImageButton)inflater.inflate(R.layout.imagebutton,null);
	barcodeButton.setId(R.id.scannerButton);
	barcodeButton.setImageResource(R.drawable.barcode);

	// Starts the scanner app's scan action with request code 69, whose result onActivityResult
	// writes into the tracking field. When the scanner package has no launch intent, a toast says
	// the app is missing.
	barcodeButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PackageManager manager = getActivity().getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(BluetoothSettingsFragment.findBarcodeAppPackage(getActivity()));
			if (i != null) {
				i = new Intent(BluetoothSettingsFragment.BARCODE_SCAN_ACTION);
				startActivityForResult(i, 69);
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_missing_barcode_app), Toast.LENGTH_LONG).show();
			}
		}
	});

	// The title follows the mode: 2 shows receive, 4 shows modify, and any other value the
	// multi-receive title.
	if (mode == 2)
	{
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(res.getString(R.string.receive_receive));
	}
	else if (mode == 4)
	{
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(res.getString(R.string.common_modify));
	}
	else
	{
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(res.getString(R.string.receive_multi_receive));
	}

	// Tracking number, carrier and service appear only in modes 2 and 4. Mode 1 takes those values
	// per package from the scanned list instead.
	if (mode == 2 || mode == 4)
	{
		tv = (TextView)inflater.inflate(R.layout.textview,null);
		tv.setText(Html.fromHtml(resources.getString(R.string.receive_tracking_number) + " <font color='red'>*</span>"));
		tv.setLayoutParams(textFieldParams);
		container.addView(tv);

		trackingField = (EditText)inflater.inflate(R.layout.edittext,null);
		trackingField.setId(R.id.trackingEdit);
		trackingField.setLayoutParams(textFieldParams);
		trackingField.setSingleLine(true);
		trackingField.setSelectAllOnFocus(true);
		trackingField.setBackgroundResource(R.drawable.editbox_background);
		// The filter from TrackingNumber limits what can be typed, and suggestions are off so the
		// keyboard does not change scanned numbers.
		trackingField.setFilters(TrackingNumber.createInputFilter());
		trackingField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		if (useBarcodeApp)
		{
			ll3.addView(barcodeButton, barcodeParams);
			ll3.addView(trackingField, editDualParams);
			container.addView(ll3);
		}
		else
		{
			container.addView(trackingField);
		}

		// Next on the keyboard resolves the number at once and raises ignoreNextFocus, so the
		// focus loss that follows does not repeat the work. Returning false keeps the default move
		// to the next field.
		trackingField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					ignoreNextFocus = true;
					onTrackingEntered();
					printBlank(true);
				}
				return false;
			}
		});
		trackingField.setOnFocusChangeListener(focusChangeListener);

		tv = (TextView)inflater.inflate(R.layout.textview,null);
		tv.setText(resources.getString(R.string.receive_carrier));
		tv.setLayoutParams(textFieldParams);
		container.addView(tv);

		carrierSpinner = (Spinner)inflater.inflate(R.layout.spinner,null);
		carrierSpinner.setId(R.id.carrierSpinner);
		carrierSpinner.setLayoutParams(spinnerParams);
		// The spinners are not focusable, so moving through the text fields skips them. Validation
		// makes them focusable for a moment when it has to point at one.
		carrierSpinner.setFocusable(false);
		ArrayAdapter<com.telvatec.sqbx.model.Carrier> spinnerArrayAdapter = new ArrayAdapter<com.telvatec.sqbx.model.Carrier>(getActivity().getApplicationContext(), R.layout.spinner_item, carrierItems);
		carrierSpinner.setAdapter(spinnerArrayAdapter);

		// One listener object serves both roles: onTouch raises the touched flag and
		// onItemSelected acts on it.
		CarrierSelectionListener carrierListener  = new CarrierSelectionListener("Carrier",carrierSpinner);
		carrierSpinner.setOnItemSelectedListener(carrierListener);
		carrierSpinner.setOnTouchListener(carrierListener);
		carrierSpinner.setBackgroundResource(R.drawable.spinner_background);
		container.addView(carrierSpinner);

		serviceLabel = (TextView)inflater.inflate(R.layout.textview,null);
		serviceLabel.setText(resources.getString(R.string.receive_service));
		serviceLabel.setLayoutParams(textFieldParams);
		container.addView(serviceLabel);

		serviceSpinner = (Spinner)inflater.inflate(R.layout.spinner,null);
		serviceSpinner.setId(R.id.serviceSpinner);
		serviceSpinner.setLayoutParams(spinnerParams);
		serviceSpinner.setFocusable(false);
		serviceSpinner.setBackgroundResource(R.drawable.spinner_background);
		ArrayAdapter<com.telvatec.sqbx.model.CarrierService> serviceSpinnerArrayAdapter = new ArrayAdapter<com.telvatec.sqbx.model.CarrierService>(getActivity().getApplicationContext(),R.layout.spinner_item, services);
		serviceSpinner.setAdapter(serviceSpinnerArrayAdapter);

		SelectionListener serviceListener = new SelectionListener("Service",serviceSpinner);
		serviceSpinner.setOnItemSelectedListener(serviceListener);
		serviceSpinner.setOnTouchListener(serviceListener);
		container.addView(serviceSpinner);
	}

	// Create form fields
	CustomField field;
	String labelText;

	// Fields appear in CustomField.instances order. The position cfi also becomes the view id of
	// any field without a branch of its own.
	for (int cfi = 0; cfi < CustomField.instances.size(); cfi++)
	{
		field = CustomField.instances.get(cfi);
		String fieldName = CustomField.instances.get(cfi).getName();
		// A new list on each pass. Only the Next Action branch fills it, and its spinner adapter
		// keeps that list.
		nextActionItems = new ArrayList<Object>();

		tv = (TextView)inflater.inflate(R.layout.textview,null);
		// Fields with a maximum length of 1 use their hint as label; all others use their
		// localized name.
		labelText = (field.getMaxLength() == 1) ? field.getHint() : field.getLocalizedName();

		// The red asterisk marks the fields that the save handler treats as required: Recipient
		// Name, Location in route mode, and any field with input type 1.
		if ((fieldName.equals("Recipient Name")) ||
			((fieldName.equals("Location")) && (routeMode == 1) && MainActivity.routingEnabled) ||
			(CustomField.instances.get(cfi).inputType == 1))
		{
			labelText += " <font color='red'>*</font>";
		}
		tv.setText(Html.fromHtml(labelText));

		if (fieldName.equals("Recipient Name"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);

      nameEdit = (AutoCompleteTextView)inflater.inflate(R.layout.autocomplete,null);
      nameEdit.setTextColor(Color.BLACK);
      nameEdit.setBackgroundResource(R.drawable.editbox_background);
      nameEdit.setLayoutParams(textFieldParams);
      nameEdit.setId(R.id.nameEdit);

      // Registering the id is what lets the rest of the fragment find this view and treat
      // Recipient Name as present.
      fieldIds.put(fieldName,R.id.nameEdit);

      container.addView(nameEdit);

      final AutocompleteSetup autoSetup = new AutocompleteSetup(3,nameEdit,"receive");
      autoSetup.setListener(new AutocompleteSetup.SelectionListener()
      {
        @Override
        public void onValueSelected(Object value,int position)
        {
          // A non-null value is a summary chosen from the suggestions. The full recipient is
          // loaded by its number and replaces the current one.
          if (value != null)
          {
            recipient = com.telvatec.sqbx.model.Recipient.findById(((com.telvatec.sqbx.model.Recipient.RecipientSummary)value).recipientNo);

            // The recipient's delivery location replaces the current one only when it has a name
            // and description and differs by id. Picking the same recipient again therefore does
            // not reset an already chosen route.
            if (fieldIds.containsKey("Location"))
            {
              com.telvatec.sqbx.model.DeliveryLocation location = recipient.location;

              //A delivery location exists for this recipient and differs from the one already picked
              if ((location != null) && (location.name != null) && (location.description != null) &&
                 ((ReceiveFragment.this.location == null) || (!ReceiveFragment.this.location.deliveryLocationId.equals(location.deliveryLocationId))))
              {
                setLocation(location);
              }
            }

            // Contact and address fields are overwritten only while the name field has focus, so a
            // value restored without user input leaves the other fields as they are.
            if (autoSetup.isFocused())
            {
              try
              {
                if (fieldIds.containsKey("Cell") )
                {
                  EditText cellEdit = (EditText)getActivity().findViewById(fieldIds.get("Cell"));
                  cellEdit.setText(recipient.cell);
                  cellEdit.setBackgroundResource(R.drawable.editbox_background);
                  cellNumber = recipient.cell;
                  // Each copied value is recorded as a user change, and the SMS and email boxes
                  // follow the recipient's stored send flags, where 1 means checked.
                  captureFieldValue("Cell",cellEdit);
                  ((CheckBox)getActivity().findViewById(R.id.cellEditCheckbox)).setChecked(recipient.sendSms == 1);
                }

                if (fieldIds.containsKey("EMail"))
                {
                  EditText emailEdit = (EditText)getActivity().findViewById(fieldIds.get("EMail"));
                  emailEdit.setText(recipient.email);
                  emailEdit.setBackgroundResource(R.drawable.editbox_background);
                  emailAddress = recipient.email;
                  captureFieldValue("EMail",emailEdit);
                  ((CheckBox)getActivity().findViewById(R.id.emailEditCheckbox)).setChecked(recipient.sendEmail == 1);
                }

                if (fieldIds.containsKey("Mailbox Number"))
                {
                  EditText mailboxNoEdit = (EditText)getActivity().findViewById(fieldIds.get("Mailbox Number"));
                  mailboxNoEdit.setBackgroundResource(R.drawable.editbox_background);
                  mailboxNoEdit.setText(recipient.mailboxNo);
                  captureFieldValue("Mailbox Number",mailboxNoEdit);
                }

                // The recipient detail edits are filled from the recipient record. A field missing
                // from the form leads to a NullPointerException, which the catch below logs.
                costCenter.setText(recipient.costCenter);
                department.setText(recipient.department);
                address1.setText(recipient.address1);
                address2.setText(recipient.address2);
                city.setText(recipient.city);
                state.setText(recipient.state);
                company.setText(recipient.company);
                zip.setText(recipient.zip);
                countryCode.setText(recipient.countryCode);
                room.setText(recipient.room);
                ssoId.setText(recipient.ssoId);
                phone.setText(recipient.phone);
                fax.setText(recipient.fax);
                classification.setText(recipient.classification);
                city.setText(recipient.city);
                importCode.setText(recipient.importCode);
              }
              catch (NullPointerException ex) { AppLogger.logInfo("AddMultiReceive: Couldn't find textbox : " + ex.toString()); }
            }
          }
          else
          {
            // Text that matches no suggestion leaves an empty recipient, so the import code and
            // cost center saved with the package become empty.
            recipient = new com.telvatec.sqbx.model.Recipient();
          }

          // Runs after both outcomes, so the typed or picked name is always recorded and the
          // alerts are checked again.
          ReceiveFragment.this.captureFieldValue("Recipient Name",nameEdit);
          ReceiveFragment.this.refreshViews();
        }

        @Override
        public void onTextChanged2(String text)
        {
        }
      });

      autoSetup.setupView(getActivity());
      formHelper.bindField(nameEdit,fieldName,field.getDescription());
		}
		else if (fieldName.equals("Location"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);

      locationEdit = (AutoCompleteTextView)inflater.inflate(R.layout.autocomplete,null);
      locationEdit.setBackgroundResource(R.drawable.editbox_background);
      locationEdit.setTextColor(Color.BLACK);
      locationEdit.setLayoutParams(textFieldParams);
      locationEdit.setId(R.id.locationEdit);
      locationAutoEdit = locationEdit;
      // Also kept as locationAutoEdit, which setLocation, setRoute, validation and finishReceive
      // use.
      fieldIds.put(fieldName,R.id.locationEdit);

      container.addView(locationEdit);

      final AutocompleteSetup autoSetup = new AutocompleteSetup(1,locationEdit);
      autoSetup.setListener(new AutocompleteSetup.SelectionListener()
      {
        @Override
        public void onValueSelected(Object value,int position)
        {
          if (value != null)
          {
            // A picked location is applied only when it differs by id from the current one, which
            // avoids asking for a route again.
            if ((location == null) || (!location.deliveryLocationId.equals(((com.telvatec.sqbx.model.DeliveryLocation)value).deliveryLocationId)))
            {
              setLocation((com.telvatec.sqbx.model.DeliveryLocation)value);
            }
          }
          else if ((location != null) && locationEdit.getText().toString().equals(location.toString()))
          {
            // Text that still equals the current location is put back as the selected value
            // instead of being treated as free text.
            autoSetup.setValue(location);
          }
          else
          {
            // Without routing, any typed text becomes a new location with that name. With routing,
            // unmatched text is cleared, the location is dropped, and in route mode 1 the route is
            // cleared as well.
            if (routeMode == 0)
            {
              location = new com.telvatec.sqbx.model.DeliveryLocation(true);
              location.name = locationEdit.getText().toString();
            }
            else
            {
              location = null;
              locationEdit.setText("");

              if (routeMode == 1) setRoute(null);
            }

            captureFieldValue("Location",locationEdit);
          }
        }
      });

      autoSetup.setupView(getActivity());

			// Shows the chosen route below the location field. It stays hidden until setRoute
			// receives a route.
			listView = (ListView)inflater.inflate(R.layout.list_view,null);
			listView.setId(R.id.routeView);
			listView.setFocusable(false);
			com.telvatec.sqbx.model.Route route = new com.telvatec.sqbx.model.Route(true);
			listView.setPadding((int)(25*density),0,(int)(25*density),0);
			listView.setAdapter(new com.telvatec.sqbx.model.Route.RouteAdapter(getActivity().getApplicationContext(),route));
			listView.setVisibility(View.GONE);
			container.addView(listView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Only a location stored with a positive id can list routes. Tapping the route
					// opens ChooseRoute with request code 101, and onActivityResult applies the
					// answer.
					if ((location != null)  && (location.deliveryLocationId > 0))
					{
						Intent intent = new Intent(getActivity().getApplicationContext(), ChooseRoute.class);
						intent.putExtra("locationId",location.deliveryLocationId);
						intent.putExtra("tracking",fullTrackingNumber);
						ReceiveFragment.this.startActivityForResult(intent,101);
					}
				}
			});

			formHelper.bindField(locationEdit,fieldName,field.getDescription());
		}
		else if (fieldName.equals("Storage Location"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);

      storageEdit = (AutoCompleteTextView)inflater.inflate(R.layout.autocomplete,null);
      storageEdit.setTextColor(Color.BLACK);
      storageEdit.setBackgroundResource(R.drawable.editbox_background);
      storageEdit.setLayoutParams(textFieldParams);
      storageEdit.setId(R.id.storageEdit);
      fieldIds.put(fieldName,R.id.storageEdit);

      container.addView(storageEdit);

      AutocompleteSetup autoSetup = new AutocompleteSetup(5,storageEdit);
      autoSetup.setListener(new AutocompleteSetup.SelectionListener()
      {
        @Override
        public void onValueSelected(Object value,int position)
        {
          // Only picks from the list are handled here. Typed text is read straight from the field
          // when the package is saved.
          if (value != null)
          {
            captureFieldValue("Storage Location",storageEdit);
            storageLocation = (String)value;
            refreshViews();
          }
        }
      });

      autoSetup.setupView(getActivity());
			formHelper.bindField(storageEdit,fieldName,field.getDescription());
		}
		else if (fieldName.equals("Consignor"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);

      senderEdit = (AutoCompleteTextView)inflater.inflate(R.layout.autocomplete,null);
      senderEdit.setTextColor(Color.BLACK);
      senderEdit.setBackgroundResource(R.drawable.editbox_background);
      senderEdit.setLayoutParams(textFieldParams);
      senderEdit.setId(R.id.senderEdit);
      fieldIds.put(fieldName,R.id.senderEdit);

      container.addView(senderEdit);

      AutocompleteSetup autoSetup = new AutocompleteSetup(4,senderEdit);
      autoSetup.setListener(new AutocompleteSetup.SelectionListener()
      {
        @Override
        public void onValueSelected(Object value,int position)
        {
          // Only a real pick is handled; positions -1 and -2 are left alone.
          if ((value != null) && (position != -1) && (position != -2))
          {
            String sender = (String)value;

            captureFieldValue("Consignor",senderEdit);

            Cursor cursor = null;

            try
            {
              // Sender details come from the first senders row with exactly that name. When none
              // matches, the sender fields keep their previous text.
              cursor = DatabaseManager.mainDb.query("senders",null,"sendername = ?",new String[] { sender },null,null,null);
              cursor.moveToFirst();

              if (!cursor.isAfterLast())
              {
                senderCellNumber = cursor.getString(cursor.getColumnIndex("sendercell"));
                senderEmailAddress = cursor.getString(cursor.getColumnIndex("senderemail"));
                senderCompany.setText(cursor.getString(cursor.getColumnIndex("sendercompany")));
                senderAddress1.setText(cursor.getString(cursor.getColumnIndex("senderaddress1")));
                senderAddress2.setText(cursor.getString(cursor.getColumnIndex("senderaddress2")));
                senderCity.setText(cursor.getString(cursor.getColumnIndex("sendercity")));
                senderState.setText(cursor.getString(cursor.getColumnIndex("senderstate")));
                senderZip.setText(cursor.getString(cursor.getColumnIndex("senderzip")));
              }
            }
            finally
            {
              if (cursor != null) cursor.close();
            }

            try
            {
              // The Sender Cell and Sender Email fields are filled only when the form has them. A
              // missing view leads to the NullPointerException caught below.
              if (fieldIds.containsKey("Sender Cell"))
              {
                EditText senderCellEdit = (EditText)getActivity().findViewById(fieldIds.get("Sender Cell"));
                senderCellEdit.setText(senderCellNumber);
                senderCellEdit.setBackgroundResource(R.drawable.editbox_background);
                captureFieldValue("Sender Cell",senderCellEdit);
              }
              if (fieldIds.containsKey("Sender Email"))
              {
                EditText senderEmailEdit = (EditText)getActivity().findViewById(fieldIds.get("Sender Email"));
                senderEmailEdit.setText(senderEmailAddress);
                senderEmailEdit.setBackgroundResource(R.drawable.editbox_background);
                captureFieldValue("Sender Email",senderEmailEdit);
              }
            }
            catch (NullPointerException ex) { AppLogger.logInfo("AddMultiReceive: Couldn't find textbox : " + ex.toString()); }

            refreshViews();
          }
        }
      });

      autoSetup.setupView(getActivity());
			formHelper.bindField(senderEdit,fieldName,field.getDescription());
		}
		else if (fieldName.equals("Weight"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);

			weightEdit = (EditText)inflater.inflate(R.layout.edittext,null);
			weightEdit.setBackgroundResource(R.drawable.editbox_background);
			weightEdit.setTextColor(Color.BLACK);
			// Number keyboard with decimals. The text may still contain a comma, which is replaced
			// by a period whenever the weight is parsed or saved.
			weightEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			// A new receipt in mode 2 or 1 starts with the customer's default weight when that is
			// above zero.
			if ((mode == 2) || (mode == 1))
	      	if (defaultWeight > 0) weightEdit.setText(moneyFormat.format(defaultWeight));

			// With charge by weight, leaving the weight field fills the charges from the weight
			// band table unless the override box is checked.
			if (chargeByWeight == 1)
			{
			  weightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			  {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus)
	            {
	              double weight;

                if (fieldIds.containsKey("Charges"))
                {
                  CheckBox cb = (CheckBox)getActivity().findViewById(R.id.chargesEditCheckbox);

                  // Work happens only on focus loss with a non-empty weight, and only when the
                  // form has a Charges field.
                  if (!hasFocus)
                  {
                    EditText et = (EditText)getActivity().findViewById(fieldIds.get("Charges"));
                    et.setBackgroundResource(R.drawable.editbox_background);

                    if (!weightEdit.getText().toString().equals(""))
                    {
                      if (!cb.isChecked())
                      {
        		                Cursor c = null;

                        try
                        {
                          weight = 0;

                          try
                          {
          	  			      // A weight that cannot be parsed counts as 0, so the lowest band
          	  			      // applies.
          	  			      weight = Double.parseDouble(weightEdit.getText().toString().replace(",","."));
          	  			    }
          	  			    catch (Exception ex) { }

          			  	    // A band matches when weightfrom ≤ weight and either weightto > weight
          			  	    // or weightto is 0, which means no upper limit. For weight 2.5, a band
          			  	    // from 0 to 5 matches and a band from 5 to 10 does not.
          			  	    String where = "(weightfrom <= ?) AND (weightto > ? OR weightto = 0)",args[] = { "" + weight,"" + weight };
          	  			    c = DatabaseManager.mainDb.query("weights",new String[] { "weightfrom","weightto","charge" },where,args,null,null,null);

          	  			    c.moveToFirst();

                          // Band charges are stored in hundredths, so a charge of 750 shows as
                          // "7.50". When no band matches, the customer's default charge is shown
                          // instead.
                          if (!c.isAfterLast()) et.setText(moneyFormat.format(c.getDouble(c.getColumnIndexOrThrow("charge")) / 100));
                          else et.setText(moneyFormat.format((double)chargesAmount / 100));
                          // Both values are recorded as user changes, since the charge was derived
                          // from the weight just entered.
                          captureFieldValue("Charges",et);
                          captureFieldValue("Weight",v);
                        }
                        catch (NumberFormatException ex)
                        {
                          Toast.makeText(getActivity().getApplicationContext(),resources.getString(R.string.error_invalid_number),Toast.LENGTH_SHORT).show();
                          weightEdit.setText("");
                        }
                        finally
                        {
                          if (c != null) c.close();
                        }
                      }
                    }
                  }
                }

    	      }});

			}
			else
			{
				// Without charge by weight, the weight is an ordinary field recorded on focus
				// loss.
				weightEdit.setOnFocusChangeListener(new FocusChangeListener("Weight"));
			}

			weightEdit.setLayoutParams(textFieldParams);
			weightEdit.setId(R.id.weightEdit);
			weightEdit.setSingleLine();

			fieldIds.put(fieldName,R.id.weightEdit);
			container.addView(weightEdit);

			formHelper.bindField(weightEdit,fieldName,field.getDescription());
		}
		else if ((fieldName.equals("My List")) || (fieldName.equals("My List2")))
		{
			// "My List" uses suffix 1 and "My List2" suffix 2. The suffix picks the view id and
			// the customers column, and is passed to AutocompleteSetup.
			final String fSuffix = fieldName.equals("My List") ? "1" : "2";
			final int viewId = fieldName.equals("My List") ? R.id.mylistvalues1 : R.id.mylistvalues2;
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);
			final View v;

			// The customers column mylist1sayt or mylist2sayt chooses the widget: 1 gives a text
			// field with suggestions, any other value a spinner. The save handler reads whichever
			// kind was created.
			boolean useAutocomplete = DatabaseManager.mainHelper.queryInt("select mylist" + fSuffix + "sayt from customers", 0) == 1;

			if (useAutocomplete)
			{
			  v = (AutoCompleteTextView)inflater.inflate(R.layout.autocomplete,null);
			  v.setBackgroundResource(R.drawable.editbox_background);
			  ((AutoCompleteTextView)v).setTextColor(Color.BLACK);
			  v.setLayoutParams(textFieldParams);
			}
			else
			{
			  v = (Spinner)inflater.inflate(R.layout.spinner,null);
			  v.setBackgroundResource(R.drawable.spinner_background);
			  v.setLayoutParams(spinnerParams);
			}

			v.setId(viewId);
			fieldIds.put(fieldName,viewId);

			container.addView(v);

			AutocompleteSetup autoSetup = new AutocompleteSetup(6,v,fSuffix);
			autoSetup.setListener(new AutocompleteSetup.SelectionListener()
			{
			  // The field name is rebuilt from the suffix, giving "My List" or "My List2".
			  @Override public void onValueSelected(Object value, int position) { captureFieldValue("My List" + (fSuffix.equals("2") ? "2" : ""),v); refreshViews(); }
			});

			autoSetup.setupView(getActivity());
			formHelper.bindField(v,fieldName,field.getDescription());
		}
		else if (fieldName.equals("Next Action"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);

			spinner = (Spinner)inflater.inflate(R.layout.spinner,null);
			spinner.setBackgroundResource(R.drawable.spinner_background);

			// The leading blank entry means no action. With it selected, the save handler records
			// no status change.
			nextActionItems.add("");
			// Actions marked as final destination and the VRFY and MODIFY codes are not offered.
			nextActionItems.addAll(Action.getActionItems("finaldestination <> 1 and code <> 'VRFY' " +
                                                 "and code <> 'MODIFY'",getActivity().getApplicationContext()));
			SelectionListener actionListener = new SelectionListener(fieldName,spinner);

			// Give the list to the adapter for the spinner
			spinner.setAdapter(new ArrayAdapter<Object>(getActivity().getApplicationContext(), R.layout.spinner_item, nextActionItems));
			spinner.setLayoutParams(spinnerParams);
			spinner.setId(R.id.nextaction);
			spinner.setOnItemSelectedListener(actionListener);
			spinner.setOnTouchListener(actionListener);
			fieldIds.put(fieldName,R.id.nextaction);

			container.addView(spinner);

			formHelper.bindField(spinner,fieldName,field.getDescription());
		}
		else if (fieldName.equals("EMail") || fieldName.equals("Cell") || fieldName.equals("Charges"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);
			// One checkbox per field: send email, send SMS, or charge override, depending on the
			// branch below.
			cb = (CheckBox)inflater.inflate(R.layout.checkbox, null);
			cb.setLayoutParams(checkboxParams);

			if (fieldName.equals("EMail"))
			{
				emailEdit = (EditText)inflater.inflate(R.layout.edittext,null);
				emailEdit.setId(R.id.emailEdit);
				fieldIds.put(fieldName,R.id.emailEdit);
				cb.setId(R.id.emailEditCheckbox);
				emailEdit.setSingleLine();
				emailEdit.setLayoutParams(textFieldParams);
				emailEdit.setBackgroundResource(R.drawable.editbox_background);
				cb.setText(resources.getString(R.string.receive_send_email));
				// The email field and its box are recorded as user changes when edited, so a
				// multi-package save writes them only then.
				emailEdit.setOnFocusChangeListener(new FocusChangeListener("EMail"));
				cb.setOnCheckedChangeListener(new CheckedChangeListener("EMail"));
				container.addView(emailEdit);
				container.addView(cb);

				formHelper.bindField(emailEdit,fieldName,field.getDescription());
			}
			else if (fieldName.equals("Cell"))
			{
				cellEdit = (EditText)inflater.inflate(R.layout.edittext,null);
				cellEdit.setId(R.id.cellEdit);
				cb.setId(R.id.cellEditCheckbox);
				fieldIds.put(fieldName,R.id.cellEdit);
				cellEdit.setSingleLine();
				cellEdit.setLayoutParams(textFieldParams);
				cellEdit.setBackgroundResource(R.drawable.editbox_background);
				cb.setText(resources.getString(R.string.receive_send_sms));
				cellEdit.setOnFocusChangeListener(new FocusChangeListener("Cell"));
				cb.setOnCheckedChangeListener(new CheckedChangeListener("Cell"));
				container.addView(cellEdit);
				container.addView(cb);

				formHelper.bindField(cellEdit,fieldName,field.getDescription());
			}
			else if (fieldName.equals("Charges"))
			{
				chargesEdit2 = (EditText)inflater.inflate(R.layout.edittext,null);
				chargesEdit2.setId(R.id.chargesEdit);
				cb.setId(R.id.chargesEditCheckbox);
				fieldIds.put(fieldName,R.id.chargesEdit);
				chargesEdit2.setSingleLine();
				chargesEdit2.setLayoutParams(textFieldParams);
				chargesEdit2.setBackgroundResource(R.drawable.editbox_background);
				chargesEdit2.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				chargesEdit2.setOnFocusChangeListener(new FocusChangeListener("Charges"));

				// With charge by weight the charges field starts disabled and, for a new receipt,
				// shows the default charge. Checking the override box makes it editable.
				if (chargeByWeight == 1)
				{
					if ((mode == 2) || (mode == 1))
		              chargesEdit2.setText(moneyFormat.format((double)chargesAmount / 100));

					chargesEdit2.setEnabled(false);
					chargesEdit2.setFocusableInTouchMode(false);
					cb.setText(resources.getString(R.string.receive_weight_override));
					container.addView(chargesEdit2);
					container.addView(cb);

					// The field is enabled only while the box is checked. The save handler sends
					// overridecharge 1 when the box is checked and then unchecks it.
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton btn,boolean checked)
						{
							if (checked)
							{
								chargesEdit2.setEnabled(true);
								chargesEdit2.setFocusableInTouchMode(true);
							}
							else if (checked) return;
							else
							{
								chargesEdit2.setEnabled(false);
								chargesEdit2.setFocusableInTouchMode(false);
							}
						}
					});
				}
				else
				{
	              	// Otherwise a positive default charge is filled in for a new receipt, and the
	              	// field stays editable.
	              	if ((mode == 2) || (mode == 1))
	              	if (chargesAmount > 0) chargesEdit2.setText(moneyFormat.format((double)chargesAmount / 100));
	              	container.addView(chargesEdit2);
				}

				formHelper.bindField(chargesEdit2,fieldName,field.getDescription());
			}
		}
		else if (fieldName.equals("QuickSearch")) {}
		else if (fieldName.equals("RequireContents")) {}
		else if (fieldName.equals("Print Label")) {}
		else if (fieldName.equals("Damages"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);

			// Damage text, followed by a camera button and a gallery of the photos taken.
			damagesEdit = (EditText)inflater.inflate(R.layout.edittext,null);
			damagesEdit.setSingleLine();
			damagesEdit.setLayoutParams(textFieldParams);
			damagesEdit.setBackgroundResource(R.drawable.editbox_background);
			damagesEdit.setId(R.id.damagesEdit);
			fieldIds.put(fieldName,R.id.damagesEdit);
			damagesEdit.setOnFocusChangeListener(new FocusChangeListener("Damages"));
			container.addView(damagesEdit);

			cameraButton = (ImageButton)inflater.inflate(R.layout.imagebutton,null);
			cameraButton.setId(R.id.cameraButton);
			cameraButton.setLayoutParams(cameraParams);
			cameraButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			cameraButton.setImageResource(R.drawable.camera);
			int cbPadding = (int)(density * 8);
			cameraButton.setPadding(cbPadding,cbPadding,cbPadding,cbPadding);
			container.addView(cameraButton);

			View view = inflater.inflate(R.layout.gallery, null);

			// The gallery starts with whatever thumbnails the static list already holds.
			drawables = thumbnails.toArray(new Drawable[thumbnails.size()]);

			imageUris = new ArrayList<Uri>();
			galleryAdapter = new DrawableGalleryAdapter(getActivity().getApplicationContext(),drawables);

			gallery = (Gallery) view.findViewById(R.id.Gallery01);
			gallery.setId(R.id.imageGallery);
			LinearLayout ll_own = (LinearLayout) view.findViewById(R.id.galleryLin);
			gallery.setAdapter(galleryAdapter);

			// Tapping a thumbnail shows the photo large and offers to delete it.
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,View view,final int position,long id)
				{
		          AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		          View iView = LayoutInflater.from(getActivity()).inflate(R.layout.image_switcher, null);

		          imageSwitcher = (ImageSwitcher)iView.findViewById(R.id.ImageSwitcher01);
		          imageSwitcher.setFactory(ReceiveFragment.this);

		          // The photo is reloaded from its file and scaled through BitmapUtils.scaleBitmap
		          // with 1024. When it cannot be loaded, no dialog opens.
		          Bitmap bitmap = BitmapUtils.loadBitmap(getActivity().getApplicationContext(),ReceiveFragment.imageUris.get(position));
		          if (bitmap != null) bitmap = BitmapUtils.scaleBitmap(bitmap,1024);

	              if (bitmap != null)
	              {
	                BitmapDrawable drawable = new BitmapDrawable(getResources(),bitmap);
	                imageSwitcher.setImageDrawable(drawable);
	              }
	              else return;

		          dialog.setView(iView);
		          dialog.setNegativeButton(resources.getString(R.string.receive_delete_image), new DialogInterface.OnClickListener()
		          {
	                @Override
	                public void onClick(DialogInterface arg0,int arg1)
	                {
		  	          // Deleting removes the file and the entries at the same position in
		  	          // imageUris and thumbnails, which keeps both lists aligned, then rebuilds
		  	          // the gallery adapter.
		  	          File photoTemp = new File(ReceiveFragment.imageUris.get(position).getPath());
		  	          photoTemp.delete();
		  	          ReceiveFragment.imageUris.remove(position);
		  	          thumbnails.remove(position);
		  	          drawables = thumbnails.toArray(new Drawable[thumbnails.size()]);

		  	          galleryAdapter = new DrawableGalleryAdapter(getActivity().getApplicationContext(),drawables);
		  	          gallery.setAdapter(galleryAdapter);
		  	          galleryAdapter.notifyDataSetChanged();
	                }});

		          dialog.setPositiveButton(resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
	                @Override public void onClick(DialogInterface dialog, int which) { }}
		          );
		          dialog.show();
				}
			});

			container.addView(ll_own);

			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickedDate = new Date();

					try
					{
						// The photo goes to a new temporary .jpg in the cache directory, named
						// after the current time in milliseconds.
						File f = File.createTempFile(Long.toString(new Date().getTime()),".jpg",getContext().getApplicationContext().getCacheDir());
						f.setWritable(true,false);

						photoUri = Uri.fromFile(f);
						// From API 22 on, the camera gets a content URI from the FileProvider
						// authority instead of a file URI. The grant flags let the camera app read
						// and write it.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
						{
							photoUri = FileProvider.getUriForFile(ReceiveFragment.this.getActivity(),"com.telvatec.sqbx.fileprovider", f);
						}

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);

						// Nothing happens when no camera app can take the intent. Request code 100
						// makes onActivityResult copy the photo into the gallery.
						if (intent.resolveActivity(getActivity().getPackageManager()) != null)
						{
							startActivityForResult(intent,100);
						}
					}
					catch (Exception ex) { Toast.makeText(getActivity().getApplicationContext(),resources.getString(R.string.error_taking_photo),Toast.LENGTH_SHORT).show(); }
				}
			});

			formHelper.bindField(damagesEdit,fieldName,field.getDescription());
		}
		else if (fieldName.equals("UserField6"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);
			// The date field cannot be typed into. Only the date picker and the clear button
			// change it.
			uf6Edit = (EditText)inflater.inflate(R.layout.edittext,null);
			uf6Edit.setSingleLine();
			uf6Edit.setLayoutParams(textFieldParams);
			uf6Edit.setBackgroundResource(R.drawable.editbox_background);
			uf6Edit.setId(R.id.uf6Edit);
			uf6Edit.setFocusable(false);
			uf6Edit.setClickable(false);
			uf6Edit.setLongClickable(false);
			userFieldIds.put(fieldName,R.id.uf6Edit);
			container.addView(uf6Edit);

			// Clear button on the right and date button on the left, sharing one row.
			Button deleteButton = (Button)inflater.inflate(R.layout.button,null);
			deleteButton.setLayoutParams(buttonParams);
			deleteButton.setText(resources.getString(R.string.common_clear));
			deleteButton.setTransformationMethod(null);
			deleteButton.setBackgroundResource(R.drawable.btn_default_holo_light);

			uf6DateButton = (Button)inflater.inflate(R.layout.button,null);
			uf6DateButton.setLayoutParams(buttonParams);
			uf6DateButton.setText(resources.getString(R.string.common_choose_date));
			uf6DateButton.setTransformationMethod(null);
			uf6DateButton.setBackgroundResource(R.drawable.btn_default_holo_light);

			ll3 = (RelativeLayout)inflater.inflate(R.layout.relative_layout,null);
			ll3.addView(deleteButton,rbRightParams);
			ll3.addView(uf6DateButton,rbLeftParams);
			container.addView(ll3);

			uf6DateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uf6DateButton.setFocusableInTouchMode(false);
					Calendar c = Calendar.getInstance();

					try
					{
						// The current text is normalised to yyyy-MM-dd and parsed to preset the
						// picker. If that fails, the picker opens on today.
						SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
						c.setTime(f.parse(DateFormatter.normalizeDate(getContext(),uf6Edit.getText().toString(),false)));
					}
					catch (Exception ex) { }

					// UserField6 reports through userField6DateListener and UserField7 through
					// userField7DateListener.
					DatePickerDialog dialog = new DatePickerDialog(getActivity(),userField6DateListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText f = (EditText)getActivity().findViewById(R.id.uf6Edit);
					f.setText("");
					f.setBackgroundResource(R.drawable.editbox_background);
					// Clearing is recorded as a user change as well, so a multi-package save
					// writes an empty value.
					captureFieldValue("UserField6",f);
				}
			});

			formHelper.bindField(uf6Edit,fieldName,field.getDescription());
		}
		else if (fieldName.equals("UserField7"))
		{
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);
			uf7Edit = (EditText)inflater.inflate(R.layout.edittext,null);
			uf7Edit.setSingleLine();
			uf7Edit.setLayoutParams(textFieldParams);
			uf7Edit.setBackgroundResource(R.drawable.editbox_background);
			uf7Edit.setId(R.id.uf7Edit);
			uf7Edit.setFocusable(false);
			uf7Edit.setClickable(false);
			uf7Edit.setLongClickable(false);
			userFieldIds.put(fieldName,R.id.uf7Edit);
			container.addView(uf7Edit);

			Button deleteButton = (Button)inflater.inflate(R.layout.button,null);
			deleteButton.setLayoutParams(buttonParams);
			deleteButton.setText(resources.getString(R.string.common_clear));
			deleteButton.setTransformationMethod(null);
			deleteButton.setBackgroundResource(R.drawable.btn_default_holo_light);

			uf7DateButton = (Button)inflater.inflate(R.layout.button,null);
			uf7DateButton.setLayoutParams(buttonParams);
			uf7DateButton.setText(resources.getString(R.string.common_choose_date));
			uf7DateButton.setTransformationMethod(null);
			uf7DateButton.setBackgroundResource(R.drawable.btn_default_holo_light);

			ll3 = (RelativeLayout)inflater.inflate(R.layout.relative_layout,null);
			ll3.addView(deleteButton,rbRightParams);
			ll3.addView(uf7DateButton,rbLeftParams);
			container.addView(ll3);

			uf7DateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uf7DateButton.setFocusableInTouchMode(false);
					Calendar c = Calendar.getInstance();
					try
					{
						SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
						c.setTime(f.parse(DateFormatter.normalizeDate(getContext(),uf7Edit.getText().toString(),false)));
					}
					catch (Exception ex) { }

					// Same as UserField6, reporting through userField7DateListener.
					DatePickerDialog dialog = new DatePickerDialog(getActivity(),userField7DateListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText f = (EditText)getActivity().findViewById(R.id.uf7Edit);
					f.setText("");
					f.setBackgroundResource(R.drawable.editbox_background);
					captureFieldValue("UserField7", f);
				}
			});

      formHelper.bindField(uf7Edit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("Sender Cell"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      // Sender Cell and Sender Email are in fieldIds, so the save handler writes them to the
      // package's sender columns rather than as custom fields.
      senderCellEdit = (EditText)inflater.inflate(R.layout.edittext,null);
      senderCellEdit.setSingleLine();
      senderCellEdit.setLayoutParams(textFieldParams);
      senderCellEdit.setBackgroundResource(R.drawable.editbox_background);
      senderCellEdit.setId(R.id.senderCellEdit);
      senderCellEdit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      fieldIds.put(fieldName,R.id.senderCellEdit);
      container.addView(senderCellEdit);
      formHelper.bindField(senderCellEdit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("Sender Email"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      senderEmailEdit = (EditText)inflater.inflate(R.layout.edittext,null);
      senderEmailEdit.setSingleLine();
      senderEmailEdit.setLayoutParams(textFieldParams);
      senderEmailEdit.setBackgroundResource(R.drawable.editbox_background);
      senderEmailEdit.setId(R.id.senderEmailEdit);
      senderEmailEdit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      fieldIds.put(fieldName,R.id.senderEmailEdit);
      container.addView(senderEmailEdit);
      formHelper.bindField(senderEmailEdit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("UserField1"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      // UserField1 to UserField5 are plain text fields listed in userFieldIds, so each is saved as
      // a customfield row named after the field.
      uf1Edit = (EditText)inflater.inflate(R.layout.edittext,null);
      uf1Edit.setSingleLine();
      uf1Edit.setLayoutParams(textFieldParams);
      uf1Edit.setBackgroundResource(R.drawable.editbox_background);
      uf1Edit.setId(R.id.uf1Edit);
      uf1Edit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.uf1Edit);
      container.addView(uf1Edit);
      formHelper.bindField(uf1Edit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("UserField2"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      uf2Edit = (EditText)inflater.inflate(R.layout.edittext,null);
      uf2Edit.setSingleLine();
      uf2Edit.setLayoutParams(textFieldParams);
      uf2Edit.setBackgroundResource(R.drawable.editbox_background);
      uf2Edit.setId(R.id.uf2Edit);
      uf2Edit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.uf2Edit);
      container.addView(uf2Edit);
      formHelper.bindField(uf2Edit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("UserField3"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      uf3Edit = (EditText)inflater.inflate(R.layout.edittext,null);
      uf3Edit.setSingleLine();
      uf3Edit.setLayoutParams(textFieldParams);
      uf3Edit.setBackgroundResource(R.drawable.editbox_background);
      uf3Edit.setId(R.id.uf3Edit);
      uf3Edit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.uf3Edit);
      container.addView(uf3Edit);
      formHelper.bindField(uf3Edit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("UserField4"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      uf4Edit = (EditText)inflater.inflate(R.layout.edittext,null);
      uf4Edit.setSingleLine();
      uf4Edit.setLayoutParams(textFieldParams);
      uf4Edit.setBackgroundResource(R.drawable.editbox_background);
      uf4Edit.setId(R.id.uf4Edit);
      uf4Edit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.uf4Edit);
      container.addView(uf4Edit);
      formHelper.bindField(uf4Edit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("UserField5"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      uf5Edit = (EditText)inflater.inflate(R.layout.edittext,null);
      uf5Edit.setSingleLine();
      uf5Edit.setLayoutParams(textFieldParams);
      uf5Edit.setBackgroundResource(R.drawable.editbox_background);
      uf5Edit.setId(R.id.uf5Edit);
      uf5Edit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.uf5Edit);
      container.addView(uf5Edit);
      formHelper.bindField(uf5Edit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("Shipment Number"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      // Shipment Number and PO Number are stored like the user fields, as customfield rows.
      shipmentNumberEdit = (EditText)inflater.inflate(R.layout.edittext,null);
      shipmentNumberEdit.setSingleLine();
      shipmentNumberEdit.setLayoutParams(textFieldParams);
      shipmentNumberEdit.setBackgroundResource(R.drawable.editbox_background);
      shipmentNumberEdit.setId(R.id.shipmentNumberEdit);
      shipmentNumberEdit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.shipmentNumberEdit);
      container.addView(shipmentNumberEdit);
      formHelper.bindField(shipmentNumberEdit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("Description"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      // Description is listed in fieldIds and written to the package's description column.
      descriptionEdit = (EditText)inflater.inflate(R.layout.edittext,null);
      descriptionEdit.setSingleLine();
      descriptionEdit.setLayoutParams(textFieldParams);
      descriptionEdit.setBackgroundResource(R.drawable.editbox_background);
      descriptionEdit.setId(R.id.descriptionEdit);
      descriptionEdit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      fieldIds.put(fieldName,R.id.descriptionEdit);
      container.addView(descriptionEdit);
      formHelper.bindField(descriptionEdit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("PO Number"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      poNumberEdit = (EditText)inflater.inflate(R.layout.edittext,null);
      poNumberEdit.setSingleLine();
      poNumberEdit.setLayoutParams(textFieldParams);
      poNumberEdit.setBackgroundResource(R.drawable.editbox_background);
      poNumberEdit.setId(R.id.poNumberEdit);
      poNumberEdit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.poNumberEdit);
      container.addView(poNumberEdit);
      formHelper.bindField(poNumberEdit,fieldName,field.getDescription());
    }
    else if (fieldName.equals("Mailbox Number"))
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      // Listed in both maps: as a field it fills the mailboxno column, and as a user field it is
      // also saved as a customfield row.
      mailboxNumberEdit = (EditText)inflater.inflate(R.layout.edittext,null);
      mailboxNumberEdit.setSingleLine();
      mailboxNumberEdit.setLayoutParams(textFieldParams);
      mailboxNumberEdit.setBackgroundResource(R.drawable.editbox_background);
      mailboxNumberEdit.setId(R.id.mailboxNoEdit);
      mailboxNumberEdit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.mailboxNoEdit);
      fieldIds.put(fieldName,R.id.mailboxNoEdit);
      container.addView(mailboxNumberEdit);
      formHelper.bindField(mailboxNumberEdit,fieldName,field.getDescription());
    }
    else
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      // Any other field name becomes a plain text field whose id is its position in
      // CustomField.instances, saved as a customfield row under its name.
      EditText f = (EditText)inflater.inflate(R.layout.edittext,null);
      f.setSingleLine();
      f.setLayoutParams(textFieldParams);
      f.setId(cfi);
      f.setBackgroundResource(R.drawable.editbox_background);
      f.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,cfi);

      container.addView(f);

      formHelper.bindField(f,fieldName,field.getDescription());
    }
  }

  // The recipient and sender detail edits are created and bound through formHelper but not placed
  // in the container here. They hold the values copied from a picked recipient or sender.
  state = createEditText(R.id.stateEdit,"recipientstate");
  company = createEditText(R.id.companyEdit,"recipientcompany");
  costCenter = createEditText(R.id.costCenterEdit,"recipientcostcenter");
  department = createEditText(R.id.departmentEdit,"recipientdepartment");
  address1 = createEditText(R.id.address1Edit,"recipientaddress1");
  address2 = createEditText(R.id.address2Edit,"recipientaddress2");
  city = createEditText(R.id.cityEdit,"recipientcity");
  zip = createEditText(R.id.zipEdit,"recipientzip");
  countryCode = createEditText(R.id.countrycodeEdit,"countrycode");
  phone = createEditText(R.id.phoneEdit,"recipientphone");
  fax = createEditText(R.id.faxEdit,"recipientfax");
  room = createEditText(R.id.recipientroomEdit,"recipientroom");
  ssoId = createEditText(R.id.recipientssoidEdit,"recipientssoid");
  classification = createEditText(R.id.classificationEdit,"recipientclassification");
  importCode = createEditText(R.id.importCodeEdit,"recipientimportcode");
  senderCompany = createEditText(R.id.sendercompany,"sendercompany");
  senderAddress1 = createEditText(R.id.senderaddress1,"senderaddress1");
  senderAddress2 = createEditText(R.id.senderaddress2,"senderaddress2");
  senderCity = createEditText(R.id.sendercity,"sendercity");
  senderState = createEditText(R.id.senderstate,"senderstate");
  senderZip = createEditText(R.id.senderzip,"senderzip");
  senderEmail = createEditText(R.id.senderemail,"senderemail");
  senderCell = createEditText(R.id.sendercell,"sendercell");

  detailsLabel = (TextView)inflater.inflate(R.layout.textview,null);
  detailsLabel.setText(resources.getString(R.string.receive_number_labels));
  detailsLabel.setLayoutParams(textFieldParams);

  labelCountEdit = (EditText)inflater.inflate(R.layout.edittext,null);
  labelCountEdit.setId(R.id.numLabelsEdit);
  labelCountEdit.setLayoutParams(labelCountParams);
  labelCountEdit.setBackgroundResource(R.drawable.editbox_background);
  // The label count starts at the app-wide number of copies.
  labelCountEdit.setText(MainActivity.labelCopies.toString());

  printCheckbox = (CheckBox)inflater.inflate(R.layout.checkbox,null);
  printCheckbox.setId(R.id.printCheckbox);
  printCheckbox.setText(resources.getString(R.string.receive_print_labels));
  printCheckbox.setChecked(true);

  // The label count and print box appear only when label printing is enabled and a single new
  // package is being received.
  if ((MainActivity.printSlabels) && (mode == 2))
  {
    container.addView(detailsLabel);

    ll = (LinearLayout)inflater.inflate(R.layout.linear_layout,null);
    ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    ll.setGravity(Gravity.LEFT);

    ll.addView(labelCountEdit);
    ll.addView(printCheckbox);
    container.addView(ll);
  }

  // When it is checked at save time, finishReceive or the mode 1 path opens signature capture for
  // delivery.
  deliverCheckbox = (CheckBox)inflater.inflate(R.layout.checkbox,null);
  deliverCheckbox.setId(R.id.deliverCheckbox);
  deliverCheckbox.setLayoutParams(textFieldParams);
  deliverCheckbox.setText(resources.getString(R.string.receive_deliver_now));
  container.addView(deliverCheckbox);

  // The notes row is left out in mode 1.
  if (mode != 1)
  {
    ll = (LinearLayout)inflater.inflate(R.layout.linear_layout,null);
    ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    noteButton = (ImageButton)inflater.inflate(R.layout.imagebutton,null);
    noteButton.setId(R.id.noteButton);
    noteButton.setLayoutParams(noteParams);
    noteButton.setImageResource(R.drawable.addnoteflat);
    noteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    int nbPadding = (int)(getResources().getDisplayMetrics().density * 10);
    noteButton.setPadding(nbPadding,nbPadding,nbPadding,nbPadding);
    ll.addView(noteButton);

    // The add-note dialog builds a Note from the typed text, the stored username and the current
    // time, and adds it to choices. It reaches the database only when the package is saved.
    noteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Activity activity = getActivity();
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.note_add_dialog, null);

        dialog.setView(view, 0, 0, 0, 0);
        dialog.setButton(resources.getString(R.string.common_add), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface di, int which) {
            EditText noteText = (EditText)dialog.findViewById(R.id.noteText);
            noteText.setBackgroundResource(R.drawable.editbox_background);

            com.telvatec.sqbx.model.Note note = new com.telvatec.sqbx.model.Note(true);

            note.noteText = noteText.getText().toString();
            note.noteBy = SecureStorage.charsToString(SecureStorage.readSecret(getActivity().getApplicationContext(), "username").getChars());
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            note.setNoteDate(dateFormat.format(date));

            choices.add(note);
            updateNotesCount();

            di.dismiss();
          }
        });
        dialog.setButton2(resources.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface di, int which) {
            di.dismiss();
          }
        });
        dialog.show();
      }
    });

    addButton = (Button)inflater.inflate(R.layout.button,null);
    addButton.setId(R.id.viewNotesButton);
    addButton.setLayoutParams(viewNotesParams);
    addButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    addButton.setTransformationMethod(null);
    addButton.setBackgroundResource(R.drawable.btn_default_holo_light);
    // Called only after addButton exists, because updateNotesCount writes the count into its text.
    updateNotesCount();
    ll.addView(addButton);

    container.addView(ll);

    final ReceiveFragment fragment = this;

    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The notes viewer opens only when at least one note exists.
        if (choices.size() > 0) fragment.showNotesDialog();
      }
    });
  }

  receiveButton = (Button)inflater.inflate(R.layout.button,null);
  receiveButton.setId(R.id.addReceived);
  receiveButton.setLayoutParams(buttonParams);
  receiveButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
  receiveButton.setText(resources.getString(R.string.receive_receive_package));
  receiveButton.setTransformationMethod(null);
  receiveButton.setBackgroundResource(R.drawable.btn_default_holo_light);
  container.addView(receiveButton);

  // Hidden in mode 1.
  if (mode == 1) receiveButton.setVisibility(View.GONE);

  // Built from the application context and never added to the layout.
  placeholderButton = new Button(getContext().getApplicationContext());

  // The whole form is one vertical container inside a scroll view, which validation scrolls to
  // show the first missing field.
  scrollView = (ScrollView)inflater.inflate(R.layout.scrollview,null);
  scrollView.addView(container);
  scrollView.setPadding(0,0,0,0);

  return scrollView;
}

	EditText cellField;
	EditText recipientNameEdit;
	
	// only puts the value when the field was changed
	private void putIfFieldEnabled(ContentValues values, String column, String fieldName, Integer value) {
		// checked is set by captureFieldValue when the user changed the field. Untouched fields
		// leave the column out, so each package keeps its stored value.
		if (fieldStates.containsKey(fieldName) && fieldStates.get(fieldName).checked) {
			values.put(column, value);
		}
	}

	private void putIfFieldEnabled(ContentValues values, String column, String fieldName, String value) {
		// Same rule for text values.
		if (fieldStates.containsKey(fieldName) && fieldStates.get(fieldName).checked) {
			values.put(column, value);
		}
	}

	private void loadServices(Carrier carrier) {
		// Loads the services and records the change.
		loadServices(carrier, true);
	}
	
	private void loadServices(Carrier carrier, boolean capture) {
		// The list always starts with a blank service. When that is the only entry, the service
		// label and spinner are hidden.
		CarrierService noService = new CarrierService(true);
		
		services = new ArrayList<>();
		services.add(noService);
		// A carrier without a positive id, such as the blank entry, gets only the blank service.
		if (carrier.carrierId > 0) {
			services.addAll(CarrierService.listForCarrier(carrier));
		}
		serviceSpinner.setAdapter(new ArrayAdapter<CarrierService>(getActivity().getApplicationContext(), R.layout.spinner_item, services));
		if (services.size() < 2) {
			serviceLabel.setVisibility(View.GONE);
			serviceSpinner.setVisibility(View.GONE);
		} else {
			serviceLabel.setVisibility(View.VISIBLE);
			serviceSpinner.setVisibility(View.VISIBLE);
		}
		// A non-empty spinner tag is a service waiting to be selected once its carrier's list
		// exists. It is used and cleared here; otherwise the blank service is selected.
		String tag = (String)serviceSpinner.getTag();
		if ((tag != null) && (!tag.isEmpty())) {
			selectService(tag);			
			serviceSpinner.setTag("");
		} else {
			selectService("");
		}
		// With capture false, as when the carrier was set programmatically, Carrier and Service
		// are not marked as changed.
		if (capture) {
			captureFieldValue("Carrier", carrierSpinner);
			captureFieldValue("Service", serviceSpinner);
			refreshViews();
		}
	}
	
	private void setLocation(DeliveryLocation loc) {
		// The text is rewritten only when it differs.
		location = loc;
		if (!locationAutoEdit.getText().toString().equals(location.toString())) {
			locationAutoEdit.setText(location.toString());
		}
		captureFieldValue("Location", locationAutoEdit);
		// In route mode the route list is hidden first. Exactly one route is chosen automatically,
		// several open ChooseRoute with request code 101, and none leaves the route unset.
		if (routeMode == 1) {
			listView.setVisibility(View.GONE);
			int count = Route.countRoutesAt(loc);
			if (count == 1) {
				setRoute(Route.getRoutesAt(location).get(0));
			} else if (count > 1) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ChooseRoute.class);
				intent.putExtra("locationId", loc.deliveryLocationId);
				startActivityForResult(intent, 101);
			}
		}
	}
	
	private void setRoute(Route route) {
		// Location is recorded again first, because the route belongs to the location entry.
		captureFieldValue("Location", locationAutoEdit);
		// Nothing more happens without a route list, which exists only when the form has a
		// Location field.
		if (listView == null) return;
		selectedRoute = route;
		if (route == null) {
			// A null route shows an empty Route and hides the list. A real route is shown and
			// recorded under "LocationRoute".
			route = new Route(true);
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			captureFieldValue("LocationRoute", listView);
		}
		listView.setAdapter(new Route.RouteAdapter(getActivity().getApplicationContext(), route));
	}

	private void applyFieldState(FieldState state) {
		// Colours a field by its state: the normal background when untouched, blue when stored
		// values differed between packages (STATE_SAVED), orange when the user changed it
		// (STATE_ACTIVE). Text fields, checkboxes with the route list, and spinners each use their
		// own drawables.
		if (state.view == null) return;
		if (state.view instanceof AutoCompleteTextView || state.view instanceof EditText) {
			if (state.state == FieldState.STATE_DEFAULT) {
				state.view.setBackgroundResource(R.drawable.editbox_background);
			} else if (state.state == FieldState.STATE_SAVED) {
				state.view.setBackgroundResource(R.drawable.editbox_blue_background);
			} else if (state.state == FieldState.STATE_ACTIVE) {
				state.view.setBackgroundResource(R.drawable.editbox_orange_background);
			}
		} else if (state.view instanceof CheckBox || state.view.equals(listView)) {
			if (state.state == FieldState.STATE_DEFAULT) {
				state.view.setBackgroundColor(Color.TRANSPARENT);
			} else if (state.state == FieldState.STATE_SAVED) {
				state.view.setBackgroundResource(R.color.light_blue);				
			} else if (state.state == FieldState.STATE_ACTIVE) {
				state.view.setBackgroundResource(R.color.orange);
			}
		} else if (state.view instanceof Spinner) {
			if (state.state == FieldState.STATE_DEFAULT) {
				state.view.setBackgroundResource(R.drawable.spinner_background);
			} else if (state.state == FieldState.STATE_SAVED) {
				state.view.setBackgroundResource(R.drawable.spinner_blue_background);
			} else if (state.state == FieldState.STATE_ACTIVE) {
				state.view.setBackgroundResource(R.drawable.spinner_orange_background);
			}
		}
	}

	private void loadPackage(String trackingNo) {
		// Replaces trackingNumbers with this single number, so the save handler takes the
		// single-package path.
		ArrayList<String> packages = new ArrayList<>();
		packages.add(trackingNo);
		trackingNumbers.clear();
		trackingNumbers.add(trackingNo);
		loadPackages(packages);
	}

	private void recordStatusChange(String newState, long receiptInternalId){
		// Adds a delivery row with the chosen status for the receipt. Every changes row of that
		// receipt that has no delivery yet is then linked to the new row.
		long id;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date today = new Date();
		// The timestamp is one second after the current time (1000 ms × 1).
		Date tomorrow = new Date(today.getTime() + (1000 * 1));
		String dateString = dateFormatter.format(tomorrow);
		ContentValues deliveryCV = new ContentValues();
		deliveryCV.put("receipt_internalid", receiptInternalId);
		deliveryCV.put("date", dateString);
		// The delivery id continues the receipt's own sequence through hasDelivery.
		deliveryCV.put("id", hasDelivery(receiptInternalId));
		deliveryCV.put("statuscode", newState);
		deliveryCV.put("statuschangeddate", dateString);
		deliveryCV.put("statuschangedby", SecureStorage.charsToString(SecureStorage.readSecret(getActivity().getApplicationContext(), "username").getChars()));
		// insert returns the new row id, which becomes deliveryid in the changes rows.
		id = DatabaseManager.receiptsDb.insert("delivery", null, deliveryCV);
		deliveryCV.clear();
		deliveryCV.put("deliveryid", id);
		DatabaseManager.receiptsDb.update("changes", deliveryCV, "receipt_internalid = ? AND deliveryid IS NULL", new String[] {String.valueOf(receiptInternalId)});
	}
	
	private void captureFieldValue(String fieldName, View view) {
		// Ignored while onResume loads several packages.
		if (scanPaused) return;
		FieldState field = fieldStates.get(fieldName);
		String value = "";
		if ((view instanceof EditText) || (view instanceof AutoCompleteTextView)) {
			EditText text = (EditText)view;
			value = text.getText().toString();
			// Text equal to the value loaded from the package is not a change, so the field stays
			// unmarked and putIfFieldEnabled leaves its column out.
			if ((field != null) && (field.label != null) && (field.label.equals(value))) {
				return;
			}
		} else if (view instanceof CheckBox) {
			CheckBox check = (CheckBox)view;
			if (check.isChecked()) {
				value = "1";
			} else {
				value = "0";
			}
		} else if (view instanceof Spinner) {
			Spinner spinner = (Spinner)view;
			// A spinner stores the text of its selected item, so Carrier and Service states hold
			// display strings.
			value = spinner.getSelectedItem().toString();
		} else {
			if ((view != null) && (view.equals(listView))) {
				// The route list stores the selected route id as text, so it is recorded only
				// while selectedRoute is set.
				value = Integer.toString(selectedRoute.id);
			}
		}
		// A field seen for the first time counts as changed only when it has a value. A field
		// already known counts as changed whatever its value, including empty text that clears it.
		if (field == null) {
			field = new FieldState();
			if (value.equals("")) {
				field.checked = false;
			} else {
				field.checked = true;
			}
		} else {
			field.checked = true;
		}
		field.value = value;
		// Every capture marks the field as active (orange). With scanDisabled the colour is
		// applied at once; otherwise the view keeps its background.
		field.state = FieldState.STATE_ACTIVE;
		field.view = view;
		if (field.label == null) {
			field.label = "";
		}
		if (scanDisabled) {
			applyFieldState(field);
		}
		fieldStates.put(fieldName, field);
	}
	
	private void setFieldValue(String fieldName, View view, String value) {
		// Used while stored packages are loaded. The first package sets the label and value as
		// baseline. For each later package, a field still in default state whose value differs
		// becomes STATE_SAVED with empty label and value: loading recipients "Ann" and then "Bob"
		// leaves Recipient Name empty and blue.
		FieldState field = fieldStates.get(fieldName);
		if (field == null) {
			field = new FieldState();
			field.label = value;
			field.view = view;
		} else {
			if (field.state == FieldState.STATE_DEFAULT)
				if (!field.label.equals(value)) {
					// The empty label means any text the user then types counts as a change in
					// captureFieldValue, while leaving the field empty does not.
					field.state = FieldState.STATE_SAVED;
					field.label = "";
					value = "";
				}
			if (scanDisabled) {
				applyFieldState(field);
			}
		}
		// Once a field is STATE_SAVED, later packages only overwrite its value; the view loop in
		// loadPackages skips such fields in multi-package mode.
		field.value = value;
		fieldStates.put(fieldName, field);
	}
	
	private void loadPackages(ArrayList<String> packages) {
		// Stored values are read for single-package editing, or into an empty state map, so a
		// second load during multi-package modify keeps the states already built.
		if ((!scanDisabled) || (fieldStates.size() == 0)) {
			for (int i=0; i<packages.size(); i++) {
				String trackingNo = packages.get(i);
				Cursor cursor = null;
				String receiptId = "";
				// A number carrying the internal prefix is a receipt's internal id, so the package
				// is looked up by receipt_internalid instead of tracking number.
				if (TrackingNumber.hasInternalPrefix(trackingNo)) {
					trackingNo = TrackingNumber.stripInternalPrefix(trackingNo);
					// The left join supplies locationid and routeid as 0 when the receipt has no
					// location row.
					cursor = DatabaseManager.receiptsDb.rawQuery("SELECT p.*, IFNULL(l.id, 0) as locationid, IFNULL(l.routeid, 0) as routeid" +
							" FROM package p LEFT OUTER JOIN location l ON p.receipt_internalid = l.receipt_internalid WHERE p.receipt_internalid = ?", new String[] { trackingNo });
				} else {
					cursor = DatabaseManager.receiptsDb.rawQuery("SELECT p.*, IFNULL(l.id, 0) as locationid, IFNULL(l.routeid, 0) as routeid" +
							" FROM package p LEFT OUTER JOIN location l ON p.receipt_internalid = l.receipt_internalid WHERE trackingnumber = ?", new String[] { trackingNo });
				}
				if ((null != cursor) && cursor.moveToFirst()) {
					receiptId = cursor.getString(cursor.getColumnIndexOrThrow("receipt_internalid"));
					if (!cursor.isAfterLast()) {
						if (fieldIds.containsKey("Recipient Name")) {
							setFieldValue("Recipient Name", getActivity().findViewById(fieldIds.get("Recipient Name")), cursor.getString(cursor.getColumnIndexOrThrow("recipient_name")));
						}
						if (fieldIds.containsKey("Location")) {
							// A stored location id is turned into a location. When none is found,
							// the free text in recipient_location is used instead.
							location = DeliveryLocation.findById(cursor.getInt(cursor.getColumnIndexOrThrow("locationid")));
							// use the known location's text when there is one
							if (location != null) {
								setFieldValue("Location", getActivity().findViewById(fieldIds.get("Location")), location.toString());
							} else {
								// otherwise the text from the packages table
								setFieldValue("Location", getActivity().findViewById(fieldIds.get("Location")), cursor.getString(cursor.getColumnIndexOrThrow("recipient_location")));
							}
							// In route mode the stored route id is kept as text under
							// "LocationRoute"; the view loop below turns it back into a route.
							if (routeMode == 1) {
								setFieldValue("LocationRoute", listView, Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("routeid"))));
							}
						}
						if (fieldIds.containsKey("Description")) {
							setFieldValue("Description", getActivity().findViewById(fieldIds.get("Description")), cursor.getString(cursor.getColumnIndexOrThrow("description")));
						}
						if (fieldIds.containsKey("Mailbox Number")) {
							setFieldValue("Mailbox Number", getActivity().findViewById(fieldIds.get("Mailbox Number")), cursor.getString(cursor.getColumnIndexOrThrow("mailboxno")));
						}
						if (fieldIds.containsKey("Consignor")) {
							setFieldValue("Consignor", getActivity().findViewById(fieldIds.get("Consignor")), cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
						}
						if (fieldIds.containsKey("Sender Email")) {
							setFieldValue("Sender Email", getActivity().findViewById(fieldIds.get("Sender Email")), cursor.getString(cursor.getColumnIndexOrThrow("sender_email")));
						}
						if (fieldIds.containsKey("Sender Cell")) {
							setFieldValue("Sender Cell", getActivity().findViewById(fieldIds.get("Sender Cell")), cursor.getString(cursor.getColumnIndexOrThrow("sender_cell")));
						}
						// Service and carrier pass through resolveService and resolveCarrier, so
						// stored codes become the texts the spinners show.
						if (cursor.getColumnIndex("service") > -1) {
							String serviceCode = resolveService(cursor.getString(cursor.getColumnIndexOrThrow("service")));
							setFieldValue("Service", serviceSpinner, serviceCode);
						}
						if (cursor.getColumnIndex("carrier_name") > -1) {
							String carrierName = resolveCarrier(cursor.getString(cursor.getColumnIndexOrThrow("carrier_name")));
							setFieldValue("Carrier", carrierSpinner, carrierName);
						}
						if (fieldIds.containsKey("Damages")) {
							setFieldValue("Damages", getActivity().findViewById(fieldIds.get("Damages")), cursor.getString(cursor.getColumnIndexOrThrow("damageinformation")));
						}
					}
				}
				if (null != cursor) cursor.close();
				// Receipt values, contacts and custom fields need the receipt id found above. A
				// tracking number with no package skips all of them.
				if (!receiptId.isEmpty()) {
					Cursor subCursor = DatabaseManager.receiptsDb.query("receipt", new String[]{"sendemail", "sendsms", "charges", "location", "weight", "overridecharge"}, "internalid = ?", new String[]{receiptId}, null, null, null);
					Cursor contactCursor = DatabaseManager.receiptsDb.query("contact", new String[]{"type", "content"}, "receipt_internalid = ?", new String[]{receiptId}, null, null, null);
					boolean foundCell = false;
					boolean foundEMail = false;
					if ((subCursor != null) && (contactCursor != null) && subCursor.moveToFirst()) {
						if (!subCursor.isAfterLast()) {
							if (fieldIds.containsKey("Storage Location")) {
								setFieldValue("Storage Location", getActivity().findViewById(fieldIds.get("Storage Location")), subCursor.getString(subCursor.getColumnIndexOrThrow("location")));
							}
							if (fieldIds.containsKey("Charges")) {
								// Charges are stored in hundredths and weight as a number; both
								// are shown through moneyFormat, so charges of 1250 appear as
								// "12.50".
								String chargeAmount = moneyFormat.format(subCursor.getDouble(subCursor.getColumnIndexOrThrow("charges")) / 100);
								setFieldValue("Charges", getActivity().findViewById(fieldIds.get("Charges")), chargeAmount);
								if (chargeByWeight == 1) {
									// With charge by weight, the stored override flag is loaded
									// for the override checkbox.
									setFieldValue("OverrideCharge", getActivity().findViewById(R.id.chargesEditCheckbox), subCursor.getString(subCursor.getColumnIndexOrThrow("overridecharge")));
								}
							}
							if (fieldIds.containsKey("Weight")) {
								String weightAmount = moneyFormat.format(subCursor.getDouble(subCursor.getColumnIndexOrThrow("weight")));
								setFieldValue("Weight", getActivity().findViewById(fieldIds.get("Weight")), weightAmount);
							}
							if (fieldIds.containsKey("EMail")) {
								// Every contact row of type "email" is visited, and with several
								// the last one wins. The send flag is loaded only when some
								// contact row exists.
								if (contactCursor.moveToFirst()) {
									while (!contactCursor.isAfterLast()) {
										String type = contactCursor.getString(contactCursor.getColumnIndexOrThrow("type"));
										if (type.equals("email")) {
											setFieldValue("EMail", getActivity().findViewById(fieldIds.get("EMail")), contactCursor.getString(contactCursor.getColumnIndexOrThrow("content")));
											foundEMail = true;
										}
										contactCursor.moveToNext();
									}
									setFieldValue("SendEMail", getActivity().findViewById(R.id.emailEditCheckbox), subCursor.getString(subCursor.getColumnIndexOrThrow("sendemail")));
								}
							}
							if (fieldIds.containsKey("Cell")) {
								if (contactCursor.moveToFirst()) {
									contactCursor.moveToFirst();
									while (!contactCursor.isAfterLast()) {
										String type = contactCursor.getString(contactCursor.getColumnIndexOrThrow("type"));
										if (type.equals("cell")) {
											setFieldValue("Cell", getActivity().findViewById(fieldIds.get("Cell")), contactCursor.getString(contactCursor.getColumnIndexOrThrow("content")));
											foundCell = true;
										}
										contactCursor.moveToNext();
									}
									setFieldValue("SendSMS", getActivity().findViewById(R.id.cellEditCheckbox), subCursor.getString(subCursor.getColumnIndexOrThrow("sendsms")));
								}
							}
						}
					}
					if (subCursor != null) subCursor.close();
					if (contactCursor != null) contactCursor.close();
					// Without a stored contact the field is loaded as empty, so packages with and
					// without an address disagree and the field turns blue.
					if (fieldIds.containsKey("Cell") && !foundCell) {
						setFieldValue("Cell", getActivity().findViewById(fieldIds.get("Cell")), "");
					}
					if (fieldIds.containsKey("EMail") && !foundEMail) {
						setFieldValue("EMail", getActivity().findViewById(fieldIds.get("EMail")), "");
					}
					Cursor customFieldCursor = DatabaseManager.receiptsDb.query("customfield", new String[]{"name", "value"},
							"receipt_internalid = ?", new String[]{receiptId}, null, null, null);
					if ((customFieldCursor != null) && (customFieldCursor.moveToFirst())) {
						int nameIndex = customFieldCursor.getColumnIndexOrThrow("name");
						int valueIndex = customFieldCursor.getColumnIndexOrThrow("value");
						while (!customFieldCursor.isAfterLast()) {
							String fieldName = customFieldCursor.getString(nameIndex);
							if ((fieldName.equals("My List")) && (fieldIds.containsKey("My List"))) {
								setFieldValue("My List", getActivity().findViewById(fieldIds.get("My List")), customFieldCursor.getString(valueIndex));
							} else if ((fieldName.equals("My List2")) && (fieldIds.containsKey("My List2"))) {
								setFieldValue("My List2", getActivity().findViewById(fieldIds.get("My List2")), customFieldCursor.getString(valueIndex));
							} else {
								// Any other custom field is matched by name against the user
								// fields. Names with no field in the form are ignored.
								Set<String> set = userFieldIds.keySet();
								Iterator<String> iter = set.iterator();
								while (iter.hasNext()) {
									String name = iter.next();
									if (name.equals(fieldName)) {
										String value = customFieldCursor.getString(valueIndex);
										// Stored dates are reformatted for display; the save path
										// normalises them back.
										if (fieldName.equals("UserField6") || fieldName.equals("UserField7")) {
											// we have a date. Reformat it
											value = DateFormatter.formatDateTimeOptional(this.getContext(), value, false);
										}
										setFieldValue(name, getActivity().findViewById(userFieldIds.get(name)), value);								
									}
								}
							}
							customFieldCursor.moveToNext();
						}
					}
					if (customFieldCursor != null) customFieldCursor.close();
				}
			}
		}

		// Notes are loaded only when exactly one package is loaded. A number without the internal
		// prefix is also written into the tracking field then.
		if (packages.size() == 1) {
            PackageRecord pkg;
            // parseInt expects the text after the internal prefix to be numeric.
            if (TrackingNumber.hasInternalPrefix(packages.get(0))) {
                pkg = PackageRecord.findByInternalId(Integer.parseInt(TrackingNumber.stripInternalPrefix(packages.get(0))));
            } else {
                pkg = PackageRecord.findPackageByNumber(packages.get(0));
                trackingField.setText(packages.get(0));
            }

            if (null != pkg) choices = Note.loadForPackage(pkg);
            else choices = new ArrayList<>();
            updateNotesCount();
		}
		
		// Pushes every state into its view. In multi-package mode (scanDisabled), fields whose
		// packages disagree are skipped and stay empty.
		Iterator<Map.Entry<String, FieldState>> iter = fieldStates.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, FieldState> entry  = iter.next();
			FieldState field = entry.getValue();
			if (!scanDisabled || field.state != FieldState.STATE_SAVED) {
				String fieldName = entry.getKey();
				// The route state holds a route id as text.
				if (fieldName.equals("LocationRoute")) {
					selectedRoute = Route.findById(Integer.parseInt(field.value));
					setRoute(selectedRoute);
				} else if (fieldName.equals("Carrier")) {
					// The pending service is stored as the spinner tag before the carrier is
					// selected, so loadServices selects it once the carrier's list exists. When a
					// tag was already pending, services are not reloaded here.
					boolean loadDependant = true;
					if (fieldStates.containsKey("Service")) {
						FieldState service = fieldStates.get("Service");
						if ((serviceSpinner.getTag() != null) && (!serviceSpinner.getTag().toString().isEmpty())) {
							loadDependant = false;
						}
						serviceSpinner.setTag(service.value);
					}
					for (int i=0; i<carrierSpinner.getAdapter().getCount(); i++) {
						if (carrierSpinner.getItemAtPosition(i).toString().equals(field.value)) {
							// When the matching carrier is already selected, setSelection does not
							// change the selection, so the services are loaded directly. The
							// position is compared with the item id, which for an ArrayAdapter
							// equals the position.
							if ((carrierSpinner.getSelectedItemId() == i) && (loadDependant)) {
								loadServices((Carrier)carrierSpinner.getSelectedItem(), false);
							}
							carrierSpinner.setSelection(i);
						}
					}
				} else if (field.view instanceof AutoCompleteTextView) {
					// Suggestions that setText would open are closed again.
					AutoCompleteTextView auto = (AutoCompleteTextView)field.view;
					auto.setBackgroundResource(R.drawable.editbox_background);
					auto.setText(field.value);
					auto.dismissDropDown();
				} else if (field.view instanceof EditText) {
					EditText text = (EditText)field.view;
					text.setBackgroundResource(R.drawable.editbox_background);
					text.setText(field.value);
				} else if (field.view instanceof Spinner) {
					Spinner spinner = (Spinner)field.view;
					for (int i=0; i<spinner.getCount(); i++) {
						// Spinner items are compared to the stored text with equals, so only items
						// equal to that string match.
						if (spinner.getItemAtPosition(i).equals(field.value)) {
							spinner.setSelection(i);
							break;
						}
					}
				} else if (field.view instanceof CheckBox) {
					CheckBox box = (CheckBox)field.view;
					box.setChecked(field.value.equals("1"));
				}
				// A loaded name gives a recipient that holds only the name, so import code and
				// cost center are saved empty unless a recipient is picked again.
				if (fieldName.equals("Recipient Name")) {
					recipient = new Recipient();
					recipient.name = field.value;
				}
			}
		}
		
		Resources resources = getResources();
		// After loading, the screen is in modify mode (4): the button and title say modify, and
		// the label printing row is hidden.
		receiveButton.setText(resources.getString(R.string.receive_modify_package));
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		ActionBar bar = activity.getSupportActionBar();
		bar.setTitle(resources.getString(R.string.common_modify));
		setDetailsVisible(false);
		mode = 4;
	}

  EditText           inputField;

  private void putChangedValues(HashMap<String, ContentValues> changes, String dbn, String fieldName, String value)
  {
    // Builds one ContentValues per changed field name, used for customfield updates keyed by that
    // name. Unchanged fields get no entry.
    if (fieldStates.containsKey(fieldName) && fieldStates.get(fieldName).checked)
    {
      ContentValues cv;

      if (!changes.containsKey(fieldName))
      {
        cv = new ContentValues();
      } else
      {
        cv = changes.get(fieldName);
      }
      cv.put(dbn, value);

      changes.put(fieldName, cv);
    }
  }

  private void printLabel(boolean offadd, String trackingno, String carrier)
  {
    // Collects recipient, consignor, carrier and PO number plus the tracking number and passes
    // them to Alert.showAlerts. Nothing happens unless the main database is open and the mode is 2
    // or 1.
    if (!DatabaseManager.mainDb.isOpen())
    {
      return;
    }

    if (mode != 2 && mode != 1)
    {
      return;
    }

    String[] fieldsList = { "Recipient Name","Consignor", "Carrier", "PO Number" };
    boolean nonblank = false;
    String[] values = new String[fieldsList.length];

    // An empty tracking argument falls back to the tracking field text.
    if (trackingno.isEmpty() && trackingField != null)
    {
      trackingno = trackingField.getText().toString();
    }

    for (int i = 0; i < fieldsList.length; i++)
    {
      FieldState fieldState = fieldStates.get(fieldsList[i]);
      if (fieldState != null)
      {
        // Any of the four fields changed by the user turns the check on, even when called with
        // false from refreshViews.
        if (fieldState.checked)
        {
          offadd = true;
        }
        values[i] = fieldState.value;
        if (!fieldState.value.isEmpty())
        {
          nonblank = true;
        }
      } else
      {
        values[i] = "";
      }
    }
    // If the carrier is blank, use the carrier passed in.
    if (values[2].isEmpty())
    {
      values[2] = carrier;
    }

    // Alerts are shown only when something turned the check on and there is a non-empty value or
    // tracking number.
    if (offadd && (nonblank || !trackingno.isEmpty()))
    {
      Alert.showAlerts(getActivity(), values[0], values[1], trackingno, values[2], values[3]);
    }
  }

  private EditText createEditText(int id, String label)
  {
    // Creates an EditText with the given id, binds it under the given name with an empty
    // description, and returns it without adding it to any layout.
    EditText edit = (EditText) inflater.inflate(com.telvatec.sqbx.R.layout.edittext, null);

    edit.setBackgroundResource(com.telvatec.sqbx.R.drawable.editbox_background);
    edit.setId(id);

    formHelper.bindField(edit, label, "");

    return edit;
  }

  private void selectCarrier(String carrierCode)
  {
    // Selects the carrier whose code or display name equals the argument. When none matches, the
    // entry with code OTHER is selected, or position 0, the blank carrier, when the list has no
    // OTHER entry. The choice is always recorded as a user change.
    boolean found = false;
    int i;
    int otherIndex = 0;

    // Select a known carrier.
    for (i = 0; i < carrierItems.size() && !found; i++)
    {
      Carrier item = carrierItems.get(i);
      if (item.carrierCode.equals(carrierCode) || item.displayName.equals(carrierCode))
      {
        carrierSpinner.setSelection(i);
        found = true;
      } else if (item.carrierCode.equals("OTHER"))
      {
        otherIndex = i;
      }
    }

    // Default to "other";
    if (!found)
    {
      carrierSpinner.setSelection(otherIndex);
    }

    captureFieldValue("Carrier", carrierSpinner);
    refreshViews();
  }

  private void printBlank(boolean offlinePrint)
  {
    // Runs the alert check with offline adding forced on; refreshViews runs it with false.
    printLabel(offlinePrint, "", "");
  }

  private String resolveCarrier(String carrier)
  {
    // Maps a stored code or display name to the display name, or to the code when the display name
    // is empty. A carrier with code "XY" and display name "XY Air" turns "XY" into "XY Air";
    // unknown values come back unchanged.
    for (Carrier item : carrierItems)
    {
      if (item.carrierCode.equals(carrier) || item.displayName.equals(carrier))
      {
        carrier = item.displayName.equals("") ? item.carrierCode : item.displayName;
        break;
      }
    }

    return carrier;
  }

  private String resolveService(String service)
  {
    // Maps any of base code, service code, description or label to the label. Unknown values come
    // back unchanged.
    for (CarrierService item : services)
    {
      if (item.baseServiceCode.equals(service) || item.serviceCode.equals(service) || item.description.equals(service) || item.label.equals(service))
      {
        service = item.label;
        break;
      }
    }

    return service;
  }

  private void selectService(String service)
  {
    // Selects the first service matching by any of its four texts. When none matches, the current
    // selection is recorded as the Service value.
    int found = -1;
    for (int i = 0; i < services.size() && found == -1; i++)
    {
      CarrierService item = services.get(i);
      if (item.baseServiceCode.equals(service) || item.serviceCode.equals(service) || item.description.equals(service) || item.label.equals(service))
      {
        serviceSpinner.setSelection(i, true);
        found = i;
      }
    }

    if (found == -1)
    {
      captureFieldValue("Service", serviceSpinner);
    }
  }

  private void hideFields()
  {
    // Prepares the form for multi-package modify. The tracking row, camera and note buttons, label
    // printing and deliver box are hidden, and scanDisabled is set.
    ViewGroup parent = (ViewGroup) trackingField.getParent();

    barcodeButton.setVisibility(View.GONE);
    // The sibling placed just before the tracking field is hidden too: the tracking label when the
    // field sits in the container, or the barcode button when the field shares a row with it.
    View fedExBtn = parent.getChildAt(parent.indexOfChild(trackingField) - 1);
    trackingField.setVisibility(View.GONE);
    fedExBtn.setVisibility(View.GONE);
    if (cameraButton != null)
    {
      cameraButton.setVisibility(View.GONE);
    }
    noteButton.setVisibility(View.GONE);
    addButton.setVisibility(View.GONE);

    if (MainActivity.printSlabels)
    {
      detailsLabel.setVisibility(View.GONE);

      labelCountEdit.setVisibility(View.GONE);
      printCheckbox.setChecked(true);
      printCheckbox.setVisibility(View.GONE);
    }

    deliverCheckbox.setVisibility(View.GONE);

    // From here on the fragment behaves as described at the scanDisabled field.
    scanDisabled = true;
  }

  /** Load package data from the database */
  private boolean loadTracking(String trackingno)
  {
    // Returns whether a package with exactly this tracking number exists. If one does, the form is
    // cleared and filled from it, which switches to modify mode. If none does, a modify screen
    // goes back to receiving a new package and keeps the number.
    boolean found = true;
    Resources res = getResources();
    Cursor cursor =
        DatabaseManager.receiptsDb.query("package", new String[] { "trackingnumber" },
            "trackingnumber = ?",
            new String[] { trackingno }, null, null, null);

    if (!cursor.moveToFirst())
    {
      if (mode == 4)
      {
        clearFields();
        trackingField.setText(trackingno);
        // Back to mode 2, so saving inserts a new receipt.
        mode = 2;

        setDetailsVisible(true);
        receiveButton.setText(res.getString(com.telvatec.sqbx.R.string.receive_receive_package));
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(res.getString(com.telvatec.sqbx.R.string.receive_receive));
      } else if (mode == 2)
      {
        trackingField.setText(trackingno);
      }
      found = false;
    } else
    {
      clearFields();
      loadPackage(trackingno);
    }
    cursor.close();

    return found;
  }

  private void clearTouchListeners()
  {
    // Removes what setupClickListeners attached; onResume attaches them again.
    View.OnTouchListener onTouchListener = null;
    receiveButton.setOnTouchListener(onTouchListener);
    receiveButton.setOnClickListener(null);
  }

  private void saveImages(String trackingNo) throws IOException
  {
    // Writes each photo as a JSON file under Images/. The image is scaled, encoded as JPEG at
    // quality 90, Base64-encoded, URL-encoded and stored together with the tracking number and the
    // file name. The temporary photo is then deleted, and the photo lists and gallery are emptied.
    String imageString = "";
    byte[] imageData = null;

    File imageFolder = MainActivity.getFileByName("Images/");
    imageFolder.setReadable(true);
    imageFolder.setWritable(true);
    // A failure to create the folder is only logged; writing the files would then fail with an
    // IOException for the caller.
    if (!imageFolder.exists())
    {
      if (!imageFolder.mkdirs())
      {
        AppLogger.logInfo("AddMultiReceive: Couldn't create image storage directory sqbx/images");
      }
    }
    Bitmap bitmap;
    for (int i = 0; i < imageUris.size(); i++)
    {

      bitmap = BitmapUtils.loadBitmap(getActivity().getApplicationContext(), imageUris.get(i));
      if (bitmap != null)
      {
        bitmap = BitmapUtils.scaleBitmap(bitmap, 1280);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // Convert to byte array
        imageData = stream.toByteArray();
        stream.close();
        // Base64 flag 0 is the default encoding, which inserts line breaks. URL encoding then
        // turns those and the + / = characters into percent escapes, so the value fits inside the
        // JSON string.
        imageString = Base64.encodeToString(imageData, 0);
        imageString = URLEncoder.encode(imageString, "UTF-8");
        String dummyOrder = "{  \"imagedata\":\"" + imageString + "\",\n  \"trackingNo\":\"" + trackingNo + "\",\n";
        dummyOrder += "  \"originalfilename\":\"" + imageUris.get(i).getLastPathSegment() + "\"}";

        String imageFileName = imageUris.get(i).getLastPathSegment();
        // The JSON file takes the photo's name with "jpg" replaced by "json", so abc.jpg becomes
        // abc.json; replace changes every occurrence.
        String dummyOrderName = imageFileName.replace("jpg", "json");
        File orderFile = new File(imageFolder.getPath() + "/" + dummyOrderName);
        orderFile.setReadable(true);
        orderFile.setWritable(true);
        FileWriter fw = new FileWriter(orderFile);
        try {
            fw.write(dummyOrder);
        } finally {
            fw.close();
        }

        File deletedFile = new File(imageUris.get(i).getPath());
        deletedFile.delete();
      }
    }
    // Emptying both lists keeps them aligned and keeps the same photos from being saved again.
    thumbnails.clear();
    imageUris.clear();
    drawables = thumbnails.toArray(new Drawable[thumbnails.size()]);
    galleryAdapter = new DrawableGalleryAdapter(getActivity().getApplicationContext(), drawables);
    gallery.setAdapter(galleryAdapter);
    galleryAdapter.notifyDataSetChanged();
  }

    /**
     * Sender cell and sender email text read by the save handler, then written to sender_cell and
     * sender_email.
     */
    String emptyText = "";
    String emptyText2 = "";
    EditText cityEdit;
    EditText notesEdit;

    private void setupClickListeners() {

        // Before a click is handled, the focused field's own FocusChangeListener runs as if focus
        // were lost, so its latest text is recorded even when the tap does not move focus away.
        // Returning false lets the click go ahead.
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
                // Only the fragment's FocusChangeListener is run; fields with other focus
                // listeners, such as the tracking field, are not.
                if (focusChangeListener != null && focusChangeListener instanceof FocusChangeListener)
                    ((FocusChangeListener) focusChangeListener).onFocusChange(focusedView, false);

                return false;
            }
        });
        final ReceiveFragment self = this;
        receiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // New receipts get ids "disconnected" + n. The stored ids are parsed after the
                // prefix, sorted, and the largest plus one becomes nid: with disconnected3 and
                // disconnected7 stored, nid is 8; with none, 1.
                ArrayList<Integer> deleteIds = new ArrayList<>();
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
                    // "disconnected" is 12 characters long, so deleting the first 12 leaves the
                    // number.
                    sb.delete(0, 12);// remove "disconnected";
                    int i = Integer.parseInt(sb.toString());
                    deleteIds.add(i);
                    mBankCursor.moveToNext();
                }
                mBankCursor.close();

                Collections.sort(deleteIds);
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
                // Only modes 2 and 4 show tracking, carrier and service. Mode 1 takes them per
                // package from the scanned list.
                if (mode != 2 && mode != 4) {
                    trackingNo1 = "";
                    carrierName1 = "";
                    serviceName1 = "";
                } else {
                    if (trackingNo1.equals("")) {
                        trackingNo1 = "";
                    }
                    carrierName1 = carrierSpinner.getSelectedItem().toString();
                    // A blank carrier is saved as "Other", except in multi-package modify, where
                    // blank means unchanged.
                    if (carrierName1.equals("") &&
                            (mode != 4 || trackingNumbers.size() == 1)) {
                        carrierName1 = "Other";
                    }
                    // The service code, not the label, is saved.
                    serviceName1 = ((CarrierService) serviceSpinner.getSelectedItem()).serviceCode;
                }
                String labelCount1 = labelCountEdit.getText().toString();
                int routeId;
                // The route id is saved only in route mode 1 with a chosen route, otherwise 0.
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
                // An empty name drops any recipient picked earlier, so its import code and cost
                // center are not saved.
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
                // In multi-package modify, recipient and location count as required only when the
                // user changed them. In every other case they are always checked.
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

                // A field scrolled to ends up one sixth of the screen height below the top: on a
                // 1200 px screen, 200 px.
                int scrollOffset = Resources.getSystem().getDisplayMetrics().heightPixels / 6;

                for (int i = 0; i < CustomField.instances.size(); i++) {
                    CustomField cf = CustomField.instances.get(i);
                    // Required: fields with input type 1 other than the tracking number, Recipient
                    // Name always, and Location when routing is enabled.
                    if ((cf.inputType == 1 && !cf.name.equals("Tracking No."))
                            || cf.name.equals("Recipient Name")
                            || (cf.name.equals("Location") && MainActivity.routingEnabled)
                            ) { // required and not "Tracking No."
                        View viewItem;
                        try {
                            // A field missing from fieldIds makes fieldIds.get return null, whose
                            // unboxing throws. The catch then looks the field up in userFieldIds.
                            viewItem = getActivity().findViewById(fieldIds.get(cf.getName()));
                        } catch (Exception ignore) {
                            viewItem = getActivity().findViewById(userFieldIds.get(cf.getName()));
                        }
                        boolean value;
                        if (cf.name.equals("Location")) {
                            // Location passes when unchanged or when a location object exists.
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
                            value = !(o.toString().equals(""));
                        } else {
                            value = false;
                        }
                        if (!value) {
                            String shownName = cf.maxLength == 1 ? cf.hint : cf.name;
                            missing.add(shownName);
                            // Only the first missing field gets focus and scrolling; the others
                            // are only named in the message.
                            if (missing.size() == 1) {
                                if (viewItem instanceof Spinner) {
                                    // Spinners and the date buttons are not focusable in touch
                                    // mode, so that is switched on for a moment to move focus
                                    // there, then off again.
                                    viewItem.setFocusableInTouchMode(true);
                                    viewItem.requestFocusFromTouch();
                                    viewItem.setFocusableInTouchMode(false);
                                } else if (cf.name.equals("UserField6")
                                        || cf.name.equals("UserField7")) {
                                    Button dateButton = cf.name.equals("UserField6") ?
                                            uf6DateButton : uf7DateButton;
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
                    // Names are joined in quotes, for example 'Recipient Name', 'Weight'.
                    errorMessage = "'" + TextUtils.join("', '", missing.toArray()) + "'";
                    Toast toast = Toast.makeText(getActivity()
                                    .getApplicationContext(),
                            String.format(res
                                    .getString(R.string.error_missing_fields), errorMessage),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else if (locationChanged && MainActivity.requireRouteLocations
                        && Route.countRoutesAt(location) == 0) {
                    // With route locations required, a changed location that has no route fails
                    // validation.
                    locationAutoEdit.requestFocus();
                    scrollView.scrollTo(0, locationAutoEdit.getTop() - scrollOffset);
                    errorMessage = res.getString(R.string.error_invalid_location);
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_LONG).show();
                } else if (printCheckbox.isChecked() && labelCount1.equals("")) {
                    // A checked print box needs a label count.
                    errorMessage = res.getString(R.string.error_missing_number_labels);
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_SHORT).show();
                } else if (mode == 1 && ScanMultiFragment.getPackages().isEmpty()) {
                    // No tracking numbers in ScanMultiFragment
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

                    // Each field present in fieldIds is read once into the local values used by
                    // every save path. Fields missing from the form keep their empty defaults.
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
                                        // Charges are saved in hundredths as text: "12,50" becomes
                                        // 12.50 × 100 and is saved as "1250.0". Text that cannot
                                        // be parsed is saved as "0.0".
                                        chargesNumber = Double
                                                .parseDouble(chargesText.replace(",", ".")) * 100d;
                                    } catch (Exception ignore) {
                                    }
                                    charges = "" + chargesNumber;
                                }
                                // A checked override box sets overridecharge to 1 and is unchecked
                                // for the next package.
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
                                // Weight is saved as entered, with a comma turned into a period.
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
                                // My List is read from whichever widget was created: the selected
                                // spinner item or the typed text.
                                myListValue = (viewItem instanceof Spinner ? ((Spinner) viewItem).getSelectedItem()
                                        : ((AutoCompleteTextView) viewItem).getText()).toString();
                                break;
                            case "My List2":
                                myList2Value = (viewItem instanceof Spinner ? ((Spinner) viewItem).getSelectedItem()
                                        : ((AutoCompleteTextView) viewItem).getText()).toString();
                                break;
                            case "Next Action": {
                                Object o = ((Spinner) viewItem).getSelectedItem();
                                // Only NamedItem entries carry an action key; the blank entry
                                // leaves nextAction empty.
                                if (o instanceof NamedItem) {
                                    nextAction = ((NamedItem) o).getKey();
                                }
                                break;
                            }
                            case "EMail":
                                email = ((EditText) viewItem).getText().toString();
                                // The send flags come from the checkboxes next to the email and
                                // cell fields.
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

                    // Names are joined with commas: photos a.jpg and b.jpg give "a.jpg,b.jpg".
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

                    // Mode 2 inserts a new receipt with its location, package, contacts, user and
                    // custom field rows inside one transaction.
                    if (mode == 2) {
                        // new receipt
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        DatabaseManager.receiptsDb.beginTransaction();
                        receipt.put("date", sdf.format(date));
                        // nid from the scan at the start of the handler gives an id not used by
                        // any stored disconnected receipt.
                        receipt.put("id", "disconnected" + nid);
                        receipt.put("location", locationName1);
                        receipt.put("sendemail", checkEmail ? 1 : 0);
                        receipt.put("sendsms", checkCell ? 1 : 0);
                        receipt.put("charges", charges);
                        receipt.put("weight", weight);
                        // New receipts get state 3; modified ones get modifiedState, which is 1.
                        receipt.put("state", 3);
                        receipt.put("overridecharge", overrideCharge);
                        id = DatabaseManager.receiptsDb.insert("receipt", null, receipt);

                        // The location row copies the location's tree fields (lft, rgt, parent)
                        // and the chosen route id.
                        if (location != null) {
                            locationValues.put("receipt_internalid", id);
                            locationValues.put("description", location.description);
                            locationValues.put("name", location.name);
                            locationValues.put("id", location.deliveryLocationId);
                            locationValues.put("lft", location.lft);
                            locationValues.put("rgt", location.rgt);
                            locationValues.put("loctypeid", location.locTypeId);
                            locationValues.put("parentid", location.parentLocationId);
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

                        // Cell and email contact rows are inserted even when empty, so the modify
                        // paths find a row to update.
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

                        // The same ContentValues is reused for every customfield insert; each
                        // insert sets value, name and receipt id again.
                        customFields.put("value", myListValue);
                        customFields.put("name", "My List");
                        customFields.put("receipt_internalid", id);
                        DatabaseManager.receiptsDb.insert("customfield", null, customFields);

                        customFields.put("value", myList2Value);
                        customFields.put("name", "My List2");
                        customFields.put("receipt_internalid", id);
                        DatabaseManager.receiptsDb.insert("customfield", null, customFields);

                        // Each user field becomes a customfield row, and dates are normalised to
                        // the stored form first.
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

                        // Images, notes and the next-action status are written after the
                        // transaction ends.
                        DatabaseManager.receiptsDb.setTransactionSuccessful();
                        DatabaseManager.receiptsDb.endTransaction();

                        try {
                            if (null != gallery) {
                                saveImages(trackingNo1);
                            }
                        } catch (IOException e) {
                            AppLogger.logInfo("AddMultiReceive: Couldn't create image json : " + e);
                        }

                        // Notes are written with the new receipt id, and the returned list
                        // replaces choices.
                        choices = Note
                                .saveNotes(choices, (int) id);

                        if (!nextAction.isEmpty()) {
                            recordStatusChange(nextAction, id);
                        }

                        try {
                            // A label count that is not an integer skips printing and finishes at
                            // once with printCount 0.
                            printCount = Integer
                                    .parseInt(labelCountEdit.getText().toString());
                            packageId = (int) id;

                            // With label printing, automatic mobile printing and the print box all
                            // on, and at least one copy, the label is printed before finishing. If
                            // the printer is not connected, the printer settings dialog opens and
                            // this fragment receives its result.
                            if (MainActivity.printSlabels && autoPrint && printCheckbox.isChecked()
                                    && printCount > 0) {
                                if (!MainActivity.printerTask.isConnected()) {
                                    // Show select connect type dialog.
                                    MobilePrinterSettings.showDialog(
                                            getActivity(),
                                            res.getString(R.string.admin_printing_settings),
                                            res.getString(R.string.common_ok), self);
                                } else {
                                    printLabel();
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
                        // Multi-package modify: only the fields the user changed are written, to
                        // every selected package, in one transaction.
                        if (mode == 4 && trackingNumbers.size() > 1) {
                            // several packages selected: only the enabled fields are written to each
                            ContentValues valuesCell = new ContentValues();
                            ContentValues valuesEmail = new ContentValues();
                            ContentValues valuesDelivery = new ContentValues();
                            ContentValues valuesChanges = new ContentValues();
                            HashMap<String, ContentValues> customFieldsMap = new HashMap<>();

                            DatabaseManager.receiptsDb.beginTransaction();

                            // Each column is added only if its field is marked changed;
                            // overridecharge follows the Charges field.
                            putIfFieldEnabled(receipt, "location", "Storage Location", locationName1);
                            putIfFieldEnabled(receipt, "sendemail", "EMail", checkEmail ? 1 : 0);
                            putIfFieldEnabled(receipt, "sendsms", "Cell", checkCell ? 1 : 0);
                            putIfFieldEnabled(receipt, "charges", "Charges", charges);
                            putIfFieldEnabled(receipt, "weight", "Weight", weight);
                            putIfFieldEnabled(receipt, "overridecharge", "Charges", overrideCharge);
                            final String LOCATION_STRING = "Location";
                            // Location values are written when the location or its route changed.
                            if (location != null && fieldStates.containsKey(LOCATION_STRING) &&
                                    (fieldStates.get(LOCATION_STRING).checked ||
                                            (fieldStates.containsKey("LocationRoute") && fieldStates.get("LocationRoute").checked))) {
                                locationValues.put("description", location.description);
                                locationValues.put("name", location.name);
                                locationValues.put("id", location.deliveryLocationId);
                                locationValues.put("lft", location.lft);
                                locationValues.put("rgt", location.rgt);
                                locationValues.put("loctypeid", location.locTypeId);
                                locationValues.put("parentid", location.parentLocationId);
                                locationValues.put("routeid", routeId);
                            }
                            putIfFieldEnabled(pkg, "carrier_name", "Carrier", carrierName1);
                            // An empty service code is not written, so a blank service leaves the
                            // stored services alone.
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
                            // Import code and cost center follow the recipient, so they are
                            // written only when the name changed.
                            putIfFieldEnabled(pkg, "importcode", "Recipient Name", importCode1);
                            putIfFieldEnabled(pkg, "costcenter", "Recipient Name", costCenter1);
                            putIfFieldEnabled(pkg, "damageinformation", "Damages", damages);
                            putIfFieldEnabled(valuesCell, "content", "Cell", cell);
                            putIfFieldEnabled(valuesEmail, "content", "EMail", email);
                            // Empty My List values are skipped. User fields go through
                            // putChangedValues, which skips unchanged ones.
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
                            // When nothing changed, no package is touched and no MODIFY row is
                            // added.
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
                                // Added after the check, so the state changes only when some field
                                // did.
                                receipt.put("state", modifiedState);

                                for (int j = 0; j < trackingNumbers.size(); j++) {
                                    String trackingNoItem = trackingNumbers.get(j);
                                    Cursor cursor;
                                    // Each number is resolved to its receipt id by internal id or
                                    // tracking number; numbers with no package are skipped.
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
                                    int internalId = -1;
                                    if (null != cursor && cursor.moveToFirst()) {
                                        if (!cursor.isAfterLast()) {
                                            internalId = cursor.getInt(cursor.getColumnIndexOrThrow("receipt_internalid"));
                                        }
                                    }
                                    if (null != cursor) cursor.close();

                                    if (internalId > -1) {
                                        Cursor cursor1 = DatabaseManager.receiptsDb.query("location",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ?",
                                                new String[]{Integer.toString(internalId)},
                                                null, null, null);
                                        boolean exists;
                                        // exists, existsPhone and existsEmail decide between
                                        // updating and inserting the location and contact rows.
                                        if (null != cursor1 && cursor1.moveToFirst()) {
                                            exists = !cursor1.isAfterLast()
                                                    && cursor1.getInt(cursor1.getColumnIndexOrThrow("receipt_internalid")) == internalId;
                                        } else {
                                            exists = false;
                                        }
                                        if (null != cursor1) cursor1.close();
                                        Cursor cursor2 = DatabaseManager.receiptsDb.query("contact",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ? AND type = ?",
                                                new String[]{Integer.toString(internalId), "cell"},
                                                null, null, null);
                                        boolean existsPhone;
                                        if (null != cursor2 && cursor2.moveToFirst()) {
                                            existsPhone = !cursor2.isAfterLast()
                                                    && cursor2.getInt(cursor2.getColumnIndexOrThrow("receipt_internalid")) == internalId;
                                        } else {
                                            existsPhone = false;
                                        }
                                        if (null != cursor2) cursor2.close();
                                        Cursor cursor3 = DatabaseManager.receiptsDb.query("contact",
                                                new String[]{"receipt_internalid"},
                                                "receipt_internalid = ? AND type = ?",
                                                new String[]{Integer.toString(internalId), "email"},
                                                null, null, null);
                                        boolean existsEmail;
                                        if (null != cursor3 && cursor3.moveToFirst()) {
                                            existsEmail = !cursor3.isAfterLast()
                                                    && cursor3.getInt(cursor3.getColumnIndexOrThrow("receipt_internalid")) == internalId;
                                        } else {
                                            existsEmail = false;
                                        }
                                        if (null != cursor3) cursor3.close();

                                        String itemText = Integer.toString(internalId);

                                        if (receipt.size() > 0) {
                                            DatabaseManager.receiptsDb.update("receipt", receipt,
                                                    "internalid = ?", new String[]{itemText});
                                        }
                                        if (locationValues.size() > 0) {
                                            // Without a location row, one is inserted with the
                                            // receipt id. With one, the id key is removed before
                                            // the update; the same ContentValues is reused for the
                                            // next package, so the key put in by an insert has to
                                            // be taken out again.
                                            if (!exists) {
                                                locationValues.put("receipt_internalid", internalId);
                                                DatabaseManager.receiptsDb.insert("location", null, locationValues);
                                            } else {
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
                                        // Missing contact rows are inserted from a copy, so the
                                        // shared ContentValues stays free of receipt id, type and
                                        // description.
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
                                        // Each changed custom field updates the row with that
                                        // name. A package without such a row is left as it is.
                                        if (customFieldsMap.size() > 0) {
                                            Set set = customFieldsMap.entrySet();
                                            for (Object t : set) {
                                                Map.Entry me = (Map.Entry) t;
                                                DatabaseManager.receiptsDb.update("customfield", (ContentValues) me.getValue(),
                                                        "receipt_internalid = ? AND name = ?",
                                                        new String[]{itemText, (String) me.getKey()});
                                            }
                                        }
                                        // Each package gets a MODIFY delivery row numbered by
                                        // hasDelivery. Its row id is then set on the package's
                                        // unlinked changes rows, and the user row records who made
                                        // the change.
                                        valuesDelivery.put("receipt_internalid", internalId);
                                        long receipt_internalid = internalId;
                                        valuesDelivery.put("id", hasDelivery(receipt_internalid));
                                        valuesChanges.put("deliveryid",
                                                DatabaseManager.receiptsDb.insert("delivery", null, valuesDelivery));
                                        DatabaseManager.receiptsDb.update("changes", valuesChanges,
                                                "receipt_internalid = ? AND deliveryid IS NULL",
                                                new String[]{itemText});
                                        DatabaseManager.receiptsDb.update("user", valuesUser,
                                                "receipt_internalid = ?", new String[]{itemText});
                                        if (!nextAction.isEmpty()) {
                                            recordStatusChange(nextAction, receipt_internalid);
                                        }
                                    }
                                }
                            }
                            DatabaseManager.receiptsDb.setTransactionSuccessful();
                            DatabaseManager.receiptsDb.endTransaction();

                            // After saving, the activity is left without the pager's exit dialog.
                            MultiReceivePager.skipExitDialog = true;
                            getActivity().onBackPressed();
                        } else if (mode == 1) {
                            // one receipt per scanned package; packages already known are updated
                            if (ScanMultiFragment.getPackages().isEmpty()) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        res.getString(R.string.error_missing_tracking_number),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                ArrayList<TrackingNumber> packages = ScanMultiFragment.getPackages();
                                // Mode 1 saves every scanned package in one transaction: existing
                                // receipts are updated and new ones inserted, all with the same
                                // form values.
                                DatabaseManager.receiptsDb.beginTransaction();
                                for (int i = 0; i < ScanMultiFragment.getPackages().size(); i++) {

                                    String trackingno = packages.get(i).getTrackingNo();
                                    // A package without a parsed tracking number uses its raw
                                    // input.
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
                                    // id stays -1 when no package matches, which means a new
                                    // receipt is inserted.
                                    id = -1L;
                                    if (null != cursor && cursor.moveToFirst()) {
                                        if (!cursor.isAfterLast()) {
                                            id = cursor.getInt(cursor.getColumnIndexOrThrow("receipt_internalid"));
                                        }
                                    }
                                    if (null != cursor) cursor.close();
                                    int state;
                                    boolean exists;
                                    // The state of an existing receipt is read. A missing receipt
                                    // row still counts as existing, with state 0.
                                    if (id > -1L) {
                                        Cursor cursor1 = DatabaseManager.receiptsDb.query("receipt",
                                                new String[]{"state"},
                                                "internalid = ?",
                                                new String[]{"" + id},
                                                null, null, null, "1");
                                        if (null != cursor1 && cursor1.moveToFirst()) {
                                            state = !cursor1.isAfterLast()
                                                    ? cursor1.getInt(cursor1.getColumnIndexOrThrow("state"))
                                                    : 0;
                                            exists = true;
                                        } else {
                                            exists = true;
                                            state = 0;
                                        }
                                        if (null != cursor1) cursor1.close();
                                    } else {
                                        exists = false;
                                        state = 0;
                                    }
                                    // nid goes up by one for every package after the first, so the
                                    // first package uses nid, the second nid + 1, and so on.
                                    if (i > 0) {
                                        nid++;
                                    }

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String currentDates = sdf.format(new Date());

                                    ContentValues values1 = new ContentValues();
                                    // Only new receipts get a disconnected id; existing ones keep
                                    // theirs.
                                    if (!exists) values1.put("id", "disconnected" + nid);
                                    values1.put("date", currentDates);
                                    values1.put("location", locationName1);
                                    values1.put("sendemail", checkEmail ? 1 : 0);
                                    values1.put("sendsms", checkCell ? 1 : 0);
                                    values1.put("charges", charges);
                                    values1.put("weight", weight);
                                    values1.put("state", exists ? modifiedState : 3);
                                    values1.put("overridecharge", overrideCharge);

                                    if (exists) {
                                        DatabaseManager.receiptsDb.update("receipt", values1,
                                                "internalid = ?", new String[]{"" + id});
                                    } else id = DatabaseManager.receiptsDb.insert("receipt", null, values1);

                                    if (location != null) {
                                        ContentValues values2 = new ContentValues();
                                        // For an existing receipt with nonzero state, a location
                                        // row holding only the receipt id is inserted first. The
                                        // update below then writes the location to every row with
                                        // that receipt id.
                                        if (exists && state != 0) {
                                            values2.put("receipt_internalid", id);
                                            DatabaseManager.receiptsDb.insert("location", null, values2);
                                        }
                                        values2.put("description", location.description);
                                        values2.put("name", location.name);
                                        values2.put("id", location.deliveryLocationId);
                                        values2.put("lft", location.lft);
                                        values2.put("rgt", location.rgt);
                                        values2.put("loctypeid", location.locTypeId);
                                        values2.put("parentid", location.parentLocationId);
                                        values2.put("routeid", routeId);

                                        if (exists) {
                                            DatabaseManager.receiptsDb.update("location", values2,
                                                    "receipt_internalid = ?", new String[]{"" + id});
                                        } else {
                                            values2.put("receipt_internalid", id);
                                            DatabaseManager.receiptsDb.insert("location", null, values2);
                                        }
                                    }

                                    ContentValues values3 = new ContentValues();
                                    // Tracking number, raw input and carrier come from the scanned
                                    // package, not from the form.
                                    values3.put("trackingnumber", packages.get(i).getTrackingNo());
                                    values3.put("fulltrackingnumber", packages.get(i).getRawInput());
                                    values3.put("imagefilename", imagefilenames);
                                    values3.put("carrier_name", packages.get(i).getCarrierCode());
                                    // A scanned package without a service leaves the stored
                                    // service as it is.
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
                                    // For existing receipts the contact is updated, and a row is
                                    // inserted only when none was updated. New receipts always get
                                    // an insert.
                                    if (!exists || DatabaseManager.receiptsDb.update("contact", cellValues,
                                            "receipt_internalid = ? AND type = ?", new String[]{"" + id, "cell"}) == 0) {
                                        DatabaseManager.receiptsDb.insert("contact", null, cellValues);
                                    }

                                    ContentValues emailValues = new ContentValues();
                                    emailValues.put("receipt_internalid", id);
                                    emailValues.put("type", "email");
                                    emailValues.put("description", "email");
                                    emailValues.put("content", email);
                                    if (!exists || DatabaseManager.receiptsDb.update("contact", emailValues,
                                            "receipt_internalid = ? AND type = ?", new String[]{"" + id, "email"}) == 0) {
                                        DatabaseManager.receiptsDb.insert("contact", null, emailValues);
                                    }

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
                                    // For existing receipts with nonzero state, an empty
                                    // customfield row is inserted first, and the update below then
                                    // sets the value on every row with that name.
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

                                    // User fields follow the same insert-or-update rule, with
                                    // dates normalised.
                                    for (String key : userFieldIds.keySet()) {
                                        EditText userEdit = (EditText) getActivity().findViewById(userFieldIds.get(key));
                                        userEdit.setBackgroundResource(R.drawable.editbox_background);

                                        ContentValues cv = new ContentValues();
                                        cv.put("name", key);
                                        cv.put("receipt_internalid", id);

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
                                    // Existing receipts get a MODIFY delivery row, and their
                                    // pending changes rows are linked to it.
                                    if (exists) { // update delivery
                                        currentDates = sdf.format(new Date());
                                        ContentValues cv = new ContentValues();
                                        cv.put("receipt_internalid", id);
                                        cv.put("date", currentDates);
                                        cv.put("id", hasDelivery(id));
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
                                    // The chosen next action is recorded for every package.
                                    if (!nextAction.isEmpty()) {
                                        recordStatusChange(nextAction, id);
                                    }
                                }
                                DatabaseManager.receiptsDb.setTransactionSuccessful();
                                DatabaseManager.receiptsDb.endTransaction();

                                // With deliver checked, all scanned packages go to signature
                                // capture as one delivery. Either way the activity finishes.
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
                        // Single-package modify: the receipt is found by internal id or tracking
                        // number, and every value is written whether or not it changed.
                        Cursor cursor;
                        if (TrackingNumber.hasInternalPrefix(trackingNo1Item)) {
                            cursor = DatabaseManager.receiptsDb.query("package",
                                    new String[]{"receipt_internalid"},
                                    "receipt_internalid = ?",
                                    new String[]{TrackingNumber.stripInternalPrefix(trackingNo1Item)},
                                    null, null, null);
                            // An internal-prefix number has no tracking number of its own, so
                            // images are saved with an empty tracking number.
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
                        // A fresh cursor sits before the first row, so moveToNext moves onto it.
                        // exists is true when a location row for the receipt is found.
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
                        } else {
                            cellExists = false;
                        }
                        if (null != cursor2) cursor2.close();

                        Cursor cursor3 = DatabaseManager.receiptsDb.query("contact",
                                new String[]{"receipt_internalid"},
                                "receipt_internalid = ? AND type = ?",
                                new String[]{String.valueOf(id), "email"},
                                null, null, null);
                        boolean emailExists;
                        if (null != cursor3 && cursor3.moveToFirst()) {
                            emailExists = !cursor3.isAfterLast()
                                    && cursor3.getInt(cursor3.getColumnIndexOrThrow("receipt_internalid")) == id;
                        } else {
                            emailExists = false;
                        }
                        if (null != cursor3) cursor3.close();

                        DatabaseManager.receiptsDb.beginTransaction();
                        receipt.put("location", locationName1);
                        receipt.put("sendemail", checkEmail ? 1 : 0);
                        receipt.put("sendsms", checkCell ? 1 : 0);
                        receipt.put("charges", charges);
                        receipt.put("weight", weight);
                        // The receipt state becomes modifiedState, 1.
                        receipt.put("state", modifiedState);
                        receipt.put("overridecharge", overrideCharge);

                        DatabaseManager.receiptsDb.update("receipt", receipt,
                                "internalid = ?", new String[]{"" + id});

                        // The location row is updated or inserted only when a location is set.
                        if (location != null) {
                            locationValues.put("description", location.description);
                            locationValues.put("name", location.name);
                            locationValues.put("id", location.deliveryLocationId);
                            locationValues.put("lft", location.lft);
                            locationValues.put("rgt", location.rgt);
                            locationValues.put("loctypeid", location.locTypeId);
                            locationValues.put("parentid", location.parentLocationId);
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

                        // Contact rows are updated when present and inserted otherwise.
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

                        // My List values are written only when non-empty, and only to customfield
                        // rows that already exist. User fields always update their row.
                        if (!myListValue.equals("")) {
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

                        // Notes added during editing are saved against this receipt.
                        choices = Note
                                .saveNotes(choices, (int) id);

                        Date date = new Date();
                        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                        ContentValues delivery = new ContentValues();
                        delivery.put("receipt_internalid", id);
                        delivery.put("date", currentDate);
                        // The MODIFY delivery row takes over the pending changes rows, and the
                        // user row is set to the current user.
                        delivery.put("id", hasDelivery(id));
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

                        // Shows the updated message or opens signature capture, and resets the
                        // form.
                        finishReceive(id, R.string.receive_package_updated);
                    }

                    // Reset since we are now finished
                    location = null;
                    // Location and route are cleared for the next package; setRoute(null) also
                    // hides the route list.
                    selectedRoute = null;
                    setRoute(null);
                }
            }
        });

        placeholderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag must be a String array holding a tracking number and a carrier.
                String[] tag = (String[]) v.getTag();
                printLabel(true, tag[0], tag[1]);
            }
        });

    }

    /**
     * Edit state of one form field. checked marks a user change, state picks its colour, label
     * holds the value loaded from storage as the baseline for change detection, value holds the
     * current text, and view is the widget it belongs to.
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

	private void refreshViews() {
		// Runs the alert check without forcing it; printLabel acts only when one of its four
		// fields was changed.
		printLabel(false, "", "");
	}

	private void clearFields() {
		// Clear all input fields
		final HashMap<String, Integer> viewsHashMap = new HashMap<>();
		// Every field in both maps is emptied and given its normal background. Weight and Charges
		// then get their defaults again, the send boxes are unchecked, and notes, field states and
		// shown alerts are cleared.
		viewsHashMap.putAll(fieldIds);
		viewsHashMap.putAll(userFieldIds);
		for (String key : viewsHashMap.keySet()) {
			View e = getActivity().findViewById(viewsHashMap.get(key));
			if (e != null) {
				if (e instanceof AutoCompleteTextView) {
					((AutoCompleteTextView) e).setText("");
					e.setBackgroundResource(R.drawable.editbox_background);
				}
				if (e instanceof EditText) {
					((EditText) e).setText("");
					e.setBackgroundResource(R.drawable.editbox_background);
				}
				if (e instanceof Spinner) {
					((Spinner) e).setSelection(0);
					e.setBackgroundResource(R.drawable.spinner_background);
				}
			} else {
				continue;
			}
			switch (key) {
				case "Recipient Name":
					AutoCompleteTextView edit = (AutoCompleteTextView) e;
					ArrayAdapter<String> nonfilterableadapter = null;
					// The suggestion adapter of the name field is set to null.
					edit.setAdapter(nonfilterableadapter);
					break;
				case "Weight":
					((EditText) e).setText(moneyFormat.format(defaultWeight));
					break;
				case "Charges":
					EditText chargesView = (EditText) e;
					// Charges are emptied only when there is neither charge by weight nor a
					// default charge; otherwise the default is shown, 1250 as "12.50".
					if (chargeByWeight == 0 && chargesAmount == 0.0F) {
						((EditText) e).setText("");
					}
					else {
						double charges = chargesAmount;
						chargesView.setText(moneyFormat.format(charges / 100.0));
					}
					break;
				case "EMail":
					CheckBox cb = (CheckBox) getActivity().findViewById(R.id.emailEditCheckbox);
					if (cb.isChecked())
						cb.setChecked(false);
					break;
				case "Cell":
					cb = (CheckBox) getActivity().findViewById(R.id.cellEditCheckbox);
					if (cb.isChecked())
						cb.setChecked(false);
			}
		}
		choices = new ArrayList<>();
		updateNotesCount();
		// With no states left, the next load or edit starts without a baseline.
		fieldStates.clear();
		Alert.clearShown();
	}

	// Resolve a tracking number, based on tracking number profiles and database scans
	public String resolveTracking(String number, boolean quickload) {
		// Resolves with the carrier-match dialog allowed (match index -1).
		return resolveTrackingAt(number, quickload, -1);
	}

	public String resolveTrackingAt(String number, boolean quickload, int matchIndex) {
		// The raw input is kept before parsing.
		fullTrackingNumber = number;        // Keep unparsed version
		String trackingNumber = number;
		if (trackingNumber.equals(""))
			return "";
		// findReceipt gives a parsed number; a null carrier code means the number matched no known
		// carrier.
		TrackingNumber tn = MainActivity.findReceipt(trackingNumber);
		// Without quickload only the parsed number is returned and nothing on screen changes;
		// onResume uses this for lists of numbers.
		if (!quickload) {
			if (tn.getCarrierCode() == null)
				return trackingNumber;
			trackingNumber = tn.getTrackingNo();
			return trackingNumber;
		}
		// Unknown carrier: the package is loaded if stored; otherwise the OTHER carrier, or the
		// blank one, is selected.
		if (tn.getCarrierCode() == null) {
			if (!loadTracking(tn.getTrackingNo()))
				selectCarrier("");
		} else {
			// We have a known carrier and tracking number
			// Check if the package is already in the database
			Cursor c = DatabaseManager.receiptsDb.query("package", new String[]{"trackingnumber", "service", "carrier_name"}, "trackingnumber = ?",
					new String[]{tn.getTrackingNo()}, null, null, null);
			// moveToFirst returns true on success.
			if (c.moveToFirst()) {
				// A stored package selects its carrier and, through the spinner tag, its service
				// before its fields are loaded.
				if (c.getColumnIndex("service") > -1) {
					String s = resolveService(c.getString(c.getColumnIndexOrThrow("service")));
					serviceSpinner.setTag(s);
				}
				if (c.getColumnIndex("carrier_name") > -1) {
					String c_name = resolveCarrier(c.getString(c.getColumnIndexOrThrow("carrier_name")));
					selectCarrier(c_name);
				}
				// loadTracking clears and refills the form, and the parsed number is returned.
				loadTracking(tn.getTrackingNo());
				c.close();
				return tn.getTrackingNo();
			} else {
				// Package is not in the database
				c.close();

				// Pick a result, if needed
				if (tn.getResults().size() > 0 && matchIndex > 0)
					tn.applyResult(matchIndex - 1);
				// Otherwise ask the user
				if (tn.getResults().size() > 0 && matchIndex == -1) {
					// When the number matched several carriers and no choice was given, the dialog
					// asks, and onResult calls back with the chosen index. A matchIndex of n
					// applies result n − 1, so index 2 applies result 1.
					MainActivity.showCarrierDialog(tn, getActivity(), this);
				} else {
					// The service waits in the spinner tag until loadServices selects it.
					serviceSpinner.setTag(tn.getService());
					// Load service spinner
					Carrier currentCarrier = (Carrier) carrierSpinner.getSelectedItem();
					// When the carrier is already selected, selecting it again changes nothing, so
					// the services are loaded here.
					if (currentCarrier.carrierCode.equals(tn.getCarrierCode()))
						loadServices(currentCarrier);
					selectCarrier(tn.getCarrierCode());
					loadTracking(tn.getTrackingNo());
				}
			}
		}
		// Returns the raw input, not the parsed number.
		return number;
	}

	// Shows the notes in a dialog with previous and next buttons
	public void showNotesDialog() {
		// Shows the notes in choices one at a time through Note.Viewer, which the previous and
		// next buttons move through.
		Activity activity = getActivity();
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		View view = activity.getLayoutInflater().inflate(R.layout.package_viewer_dialog, null);
		Button nextButton = (Button) view.findViewById(R.id.nextPackage);
		nextButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		nextButton.setTransformationMethod(null);
		Button prevButton = (Button) view.findViewById(R.id.prevPackage);
		prevButton.setTransformationMethod(null);
		prevButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		dialog.setView(view, 0, 0, 0, 0);
		final Note.Viewer viewer = new Note.Viewer(view, choices);
		viewer.display();
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewer.previous();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewer.next();
			}
		});
		dialog.setButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		dialog.show();
	}

	boolean dirty;

	EditText chargesField;

	protected void finishReceive (long receiveId, int id) {
		// With deliver checked, the package goes to signature capture and the activity ends.
		// Otherwise the form is reset for the next package in receive mode.
		if (deliverCheckbox.isChecked()) {
			// Deliver with signature collector
			ArrayList<TrackingNumber> scans = new ArrayList<>();
			String trackingNumber = trackingField.getText().toString();
			String carrierCode = carrierSpinner.getSelectedItem().toString();
			// Same "Other" fallback as in the save handler.
			if (carrierCode.equals("") && (mode != 4 || trackingNumbers.size() == 1))
				carrierCode = "Other";
			TrackingNumber tn = new TrackingNumber();
			tn.setTrackingNo(trackingNumber);
			// A package saved without tracking number is passed on as the internal prefix followed
			// by its receipt id.
			if (trackingNumber.isEmpty() && receiveId > 0) {
				tn.setTrackingNo(TrackingNumber.internalPrefix + Long.toString(receiveId));
			}
			tn.setCarrierCode(carrierCode);
			scans.add(tn);
			Intent i = new Intent(getActivity().getApplicationContext(), SignaturePager.class);
			i.putParcelableArrayListExtra("scans", scans);
			i.putExtra("numPackages", 1);
			i.putExtra("codeword", "Deliver");
			i.putExtra("code", "DELV");
			startActivity(i);
			getActivity().finish();
		} else {
			Toast.makeText(getActivity().getApplicationContext(),  getResources().getString(id), Toast.LENGTH_SHORT).show();
			// The carrier goes back to the blank first entry.
			carrierSpinner.setSelection(0);

			deliverCheckbox.setChecked(false);
			printCheckbox.setChecked(true);
			labelCountEdit.setText(MainActivity.labelCopies.toString());

			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.receive_receive));
			scrollView.scrollTo(0, 0);
			trackingField.setText("");
			if (locationAutoEdit != null) locationAutoEdit.setText("");
			recipient = new Recipient();
			location = null;
			trackingField.requestFocus();
			choices = new ArrayList<>();
			updateNotesCount();
			// Back to receive mode; clearFields then resets the fields.
			mode = 2;
			receiveButton.setText("Receive Package");
			clearFields();
		}
	}

	public void setDetailsVisible(boolean visible) {
		// Shows or hides the label count row together.
		int visibility = View.GONE;
		if (visible)
			visibility = View.VISIBLE;
		detailsLabel.setVisibility(visibility);
		labelCountEdit.setVisibility(visibility);
		printCheckbox.setVisibility(visibility);
	}

	public void updateNotesCount() {
		// The count is formatted into the view-notes button text.
		addButton.setText(String.format(getResources().getString(R.string.notes_view_notes), choices.size()));
	}

	protected void onPackageAdded() {
		// Called once printing ends, with packageId from the save.
		finishReceive(packageId, R.string.receive_package_added);
	}

	public void onTrackingEntered() {
		// Upper-cased with trailing whitespace removed: "ab12 " becomes "AB12".
		String trackingNumber = trackingField.getText().toString().toUpperCase().replaceFirst("\\s+$", "");
		resolveTracking(trackingNumber, true);
	}

	@Override
	public void onResult(int result, final String tag) {
		if (tag.equals("MobilePrinterDialog")) {
			// "MobilePrinterDialog" with result 0 and a ready printer prints; any other outcome
			// finishes without printing.
			if (result == 0 && MainActivity.printerTask.isReady()) {
				printLabel();
				return;
			}
			onPackageAdded();
		} else if (tag.equals("PrintingProgressDialog")) {
			onPackageAdded();
		} else if (tag.equals("CarrierMatchDialog") && result != -1) {
			// A carrier picked in the match dialog resolves the same number again with that index;
			// -1 does nothing.
			resolveTrackingAt(trackingField.getText().toString().toUpperCase().replaceFirst("\\s+$", ""), true, result);
		}
		return;
	}

	protected void printLabel() {
		// Prints the label of the receipt saved most recently.
		LabelTemplate template = LabelTemplate.findTemplate("packagelabel", getResources().getString(R.string.zpl_template_prefix), false);
		Receipt receipt = Receipt.loadById(packageId);
		if (receipt == null || template == null) {
			return;
		}
		String generatedBarcode = "";
		// A receipt id that is not a disconnected one is printed as a space followed by eight
		// zero-padded digits, so 1234 becomes " 00001234". Disconnected receipts reuse their
		// generated number or get a new one, stored on the package so a reprint uses the same
		// number.
		if (!receipt.receiptId.startsWith("disconnected")) {
			generatedBarcode = String.format(" %08d", Integer.parseInt(receipt.receiptId));
		} else if (receipt.packageInfo.generatedNumber != null && !receipt.packageInfo.generatedNumber.isEmpty()) {
			generatedBarcode = receipt.packageInfo.generatedNumber; // Reuse a generated number
		} else {
			// Generate a new barcode
			generatedBarcode = PackageRecord.generateBarcode();
			ContentValues values = new ContentValues();
			values.put("generatednumber", generatedBarcode);
			DatabaseManager.receiptsDb.update("package", values, "internalid = ?", new String[] {Integer.toString(receipt.packageInfo.internalId)});
		}
		Route route = null;
		if (receipt.packageInfo != null)
			route = Route.findById(receipt.packageInfo.routeId);
		// fillTemplate receives the receipt, its route and the barcode. printCount copies go to
		// the printer task, with this fragment passed as listener.
		String filler = template.fillTemplate(receipt, route, generatedBarcode, getResources());
		MainActivity.printerTask.print(getActivity(), this, filler, printCount);
		return;
	}

	@Override
	public View makeView() {
		// Image views for the image switcher, centred and filling the frame.
		ImageView i = new ImageView(getActivity().getApplicationContext());
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Capture the result of the scan
		Route route = null;
		switch (requestCode) {
			case 69:
				// Process barcode scan result
				if (resultCode == Activity.RESULT_OK && !scanDisabled) {
					// Barcode scan, request 69: the tracking field gets its focus listener back
					// and then the scan text. Moving focus to the location field makes the
					// tracking field lose focus, which resolves the number.
					trackingField.setOnFocusChangeListener(focusChangeListener);
					String contents = intent.getStringExtra("SCAN_RESULT");

					// Move to the next edit field so the onchange event is triggered
					trackingField.requestFocus();
					trackingField.setText(contents);
					if (locationAutoEdit != null) locationAutoEdit.requestFocus();
				}
				break;
			case 100:
				// Camera, request 100: the captured photo is re-encoded as JPEG at quality 100
				// into another temporary file, the camera's file or content entry is deleted, and
				// the new file and a thumbnail scaled with 100 are added to the gallery.
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// Free memory before loading the photo
				System.gc();
				try {
					// This temporary file goes to the default temporary directory.
					File f = File.createTempFile(Long.toString(new Date().getTime()), ".jpg");
					FileOutputStream out = new FileOutputStream(f);
					Bitmap inImage;
					try {
						inImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
						inImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} finally {
						out.close();
						// A file URI is deleted as a file, a content URI through the content
						// resolver.
						if ("file".equals(photoUri.getScheme())) new File(photoUri.getPath()).delete();
						else getActivity().getContentResolver().delete(photoUri, null, null);
					}
					imageUris.add(Uri.fromFile(f));
					Bitmap thumbnailImage = BitmapUtils.scaleBitmap(inImage, 100);
					Drawable thumb = new BitmapDrawable(getResources(), thumbnailImage);
					thumbnails.add(thumb);
					drawables = thumbnails.toArray(new Drawable[0]);

					DrawableGalleryAdapter adapter = new DrawableGalleryAdapter(getActivity().getApplicationContext(), drawables);
					galleryAdapter = adapter;
					gallery.setAdapter(adapter);
					galleryAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					AppLogger.logException(e, true);
				}
				return;
			case 101:
				// Route choice, request 101: a confirmed choice loads that route. A cancel keeps
				// an existing route; without one it also clears the location and its text.
				if (resultCode == Activity.RESULT_OK) {
					route = Route.findById(intent.getIntExtra("routeId", 0));
				} else {
					if (selectedRoute != null)        // Don't clear if a route is already selected
						break;
					route = null;
					location = null;
					if (fieldIds.containsKey("Location"))
						((AutoCompleteTextView) getActivity().findViewById(fieldIds.get("Location"))).setText("");
				}
				setRoute(route);
				break;
		}
		return;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Item id 500 is matched in onOptionsItemSelected to show the icon legend.
		MenuItem item = menu.add(Menu.NONE, 500, 0, getResources().getString(R.string.multi_modify_icon_key));
		item.setIcon(R.drawable.help);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// buildForm and createEditText need the inflater, so it is stored first.
		this.inflater = inflater;
		dirty = false;
		Intent i = getActivity().getIntent();
		// The mode comes from the "receive" extra, 0 when absent.
		mode = i.getIntExtra("receive", 0);
		if (mode == 4 && i.hasExtra("multimodify")) {
			setHasOptionsMenu(true);	// Show help option in multi modify mode
		}
		this.container = (LinearLayout) this.inflater.inflate(R.layout.linear_layout, null);
		this.container.setOrientation(LinearLayout.VERTICAL);
		// Each new view starts with an empty photo list.
		imageUris = new ArrayList<>();
		preferences = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		barcode = "";
		ScrollView v = null;
		try {
			// Build carrier list
			Carrier blank = new Carrier(true);
			// Blank carrier and blank service come first so the spinners start with nothing
			// chosen; buildForm binds adapters to these lists.
			carrierItems.add(blank);
			carrierItems.addAll(Carrier.loadCarriers());

			// Add blank
			CarrierService blankCT = new CarrierService(true);
			services.add(blankCT);
			v = buildForm(mode);
			// The listeners need receiveButton and placeholderButton, which buildForm creates.
			setupClickListeners();
		} catch (SQLException e) {
			// A database failure returns a null view.
			AppLogger.logInfo("AddMultiReceive: Failed to open database" + e.toString());
		}
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Delete temporary picture files.
		for (int i = 0; i < imageUris.size(); i++) {
			// Temporary photos still listed are deleted when the fragment is destroyed.
			new File(imageUris.get(i).getPath()).delete();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Activity context = getActivity();
		switch (id) {
			// 500 is the help item added in onCreateOptionsMenu.
			case 500:
				AlertDialog dialog = new AlertDialog.Builder(context).create();
				dialog.setView(context.getLayoutInflater().inflate(R.layout.multi_modify_icon_legend_dialog, null), 0, 0, 0, 0);
				dialog.setButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The focus listener is removed, so focus changes while paused do not resolve tracking
		// numbers.
		if (trackingField != null)
			trackingField.setOnFocusChangeListener(null);
		getActivity().unregisterReceiver(scanReceiver);
		clearTouchListeners();
		Alert.clearShown();
		instance = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Chooses what to load. A single tracking number, from "tracking" or a one-element
		// "trackingnumbers", loads one package; any other list switches to multi-package modify.
		// Intent numbers are ignored in mode 2.
		instance = this;
		Intent i = getActivity().getIntent();
		String rn = null;
		ArrayList<String> rns = null;
		String editValue = "";
		if (i.hasExtra("tracking") && mode != 2)
			rn = i.getStringExtra("tracking");
		if (i.hasExtra("trackingnumbers") && mode != 2)
			rns = i.getStringArrayListExtra("trackingnumbers");
		if (rn == null && rns != null && rns.size() == 1)
			rn = rns.get(0);

		// When the tracking field already has text, that text is used instead of the intent value.
		if (mode == 4 || mode == 2) {
			if (trackingField != null)
				editValue = trackingField.getText().toString();
			else
				editValue = "";
			if (fullTrackingNumber != null && fullTrackingNumber.length() > 0 && !editValue.equals(""))
				rn = fullTrackingNumber;
			if (!editValue.equals("") && editValue.length() > 0)
				rn = editValue;
		}
		// Once hideFields has set scanDisabled, the single-number branch is skipped.
		if (rn != null && !scanDisabled) {
			trackingNumbers.clear();
			trackingNumbers.add(rn);
			// Internal-prefix numbers are loaded directly.
			if (TrackingNumber.hasInternalPrefix(rn)) {
				loadPackage(rn);
			} else if (mode == 4 && editValue.equals("")) {
				// With an empty field on a modify screen, the number is entered with focus on the
				// tracking field, then focus moves to the location field; with the tracking focus
				// listener attached, that focus loss resolves the number.
				trackingField.requestFocus();
				trackingField.setText(rn);
				if (locationAutoEdit != null) locationAutoEdit.requestFocus();
			} else {
				// Otherwise the text is only placed in the field.
				trackingField.setText(rn);
			}
		} else if (rns != null) {
			ArrayList<String> trackingList = new ArrayList<>();
			receiveButton.setText(getResources().getString(R.string.receive_modify_package));
			// Several numbers: the form switches to multi-package modify, each number is parsed
			// without touching the screen, and all are loaded while capture is paused, so loading
			// marks nothing as changed.
			hideFields();
			trackingNumbers.clear();
			trackingList.addAll(rns);
			scanPaused = true;
			for (String s : trackingList) {
				trackingNumbers.add(resolveTracking(s, false));
			}
			loadPackages(trackingNumbers);
			scanPaused = false;
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(String.format(getResources().getString(R.string.receive_modify_multiple), trackingNumbers.size()));
		}
		// Mode 1 has no tracking field.
		if (mode != 1)
			trackingField.setOnFocusChangeListener(focusChangeListener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.bluetoothConnectAction);
		// Registered on every resume and unregistered in onPause.
		getActivity().registerReceiver(scanReceiver, filter);
		// Reattaches the button listeners that clearTouchListeners removed.
		setupClickListeners();
	}

}
