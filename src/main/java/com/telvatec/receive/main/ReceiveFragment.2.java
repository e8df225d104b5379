package com.telvatec.receive.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Fragment that builds the receive/modify form in code from CustomField.instances rather than from
 * a layout. The static fields are shared by every instance and outlive any one of them.
 */
public class ReceiveFragment extends android.support.v4.c.ab
implements ViewSwitcher.ViewFactory, com.telvatec.sqbx.utilities.CustomDialogFragment.ResultListener
{

ArrayList<com.telvatec.sqbx.model.Carrier> carrierItems = new ArrayList<com.telvatec.sqbx.model.Carrier>();
ArrayList<com.telvatec.sqbx.model.CarrierService> services = new ArrayList<com.telvatec.sqbx.model.CarrierService>();
/**
 * Static, so it is shared by every instance of this fragment.
 */
public static ReceiveFragment instance;

/**
 * Static, shared across fragment instances.
 */
public static String barcode = "";
/**
 * Static. It is replaced with a new empty list whenever a Damages field is built.
 */
public static ArrayList<Uri> imageUris;
/**
 * Static. Entries must stay at the same index as their URIs in imageUris.
 */
public static ArrayList<Drawable> thumbnails = new ArrayList<Drawable>();
DrawableGalleryAdapter galleryAdapter;
Drawable[] drawables;
Uri photoUri;

ScrollView scrollView;
LinearLayout container;
LayoutInflater inflater;
SharedPreferences preferences;
public Button placeholderButton;

// Layout fields
AutoCompleteTextView nameEdit;
AutoCompleteTextView locationEdit;
AutoCompleteTextView locationAutoEdit;
AutoCompleteTextView storageEdit;
AutoCompleteTextView senderEdit;
public Button receiveButton;
ImageButton noteButton;
ImageButton cameraButton;
private ImageButton barcodeButton;
Button addButton;
Button uf6DateButton;
Button uf7DateButton;
Spinner carrierSpinner;
Spinner serviceSpinner;
TextView serviceLabel;
TextView detailsLabel;
EditText labelCountEdit;
CheckBox printCheckbox;
CheckBox deliverCheckbox;
Gallery gallery;
ImageSwitcher imageSwitcher;
View.OnFocusChangeListener focusChangeListener;

EditText trackingField;
EditText otherEdit;
EditText extraEdit;
EditText emailEdit;
EditText cellEdit;
EditText chargesEdit2;
EditText senderEmailEdit;
EditText senderCellEdit;
EditText mailboxNumberEdit;
EditText poNumberEdit;
EditText shipmentNumberEdit;
EditText descriptionEdit;
EditText weightEdit;
EditText damagesEdit;
EditText uf1Edit;
EditText uf2Edit;
EditText uf3Edit;
EditText uf4Edit;
EditText uf5Edit;
EditText uf6Edit;
EditText uf7Edit;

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
EditText phone;
EditText fax;
EditText room;
EditText ssoId;
EditText classification;
EditText importCode;

// Sender details
EditText senderCompany;
EditText senderAddress1;
EditText senderAddress2;
EditText senderCity;
EditText senderState;
EditText senderZip;
EditText senderEmail;
EditText senderCell;

/**
 * Field name to view id for the configured fields. Listeners check it before touching an optional
 * field.
 */
HashMap<String,Integer> fieldIds = new HashMap<String,Integer>();
HashMap<String,Integer> userFieldIds = new HashMap<String,Integer>();
ArrayList<Object> nextActionItems;

com.telvatec.sqbx.model.Recipient recipient = new com.telvatec.sqbx.model.Recipient();
String cellNumber;
String emailAddress;
String fullTrackingNumber;

String senderCellNumber = "";
String senderEmailAddress = "";
String storageLocation = "";

int chargeByWeight = 0;
int routeMode = 0;
/**
 * Static, so it is shared across instances. The camera button sets it on every click.
 */
private static Date pickedDate = null;
float chargesAmount = 0;
float defaultWeight = 0.0f;
/**
 * At least two and at most five decimals: 2.5 shows as "2.50" and 1.234567 as "1.23457".
 */
DecimalFormat moneyFormat = new DecimalFormat("0.00###");

private ArrayList<com.telvatec.sqbx.model.Note> choices = new ArrayList<com.telvatec.sqbx.model.Note>();
ListView listView = null;
private boolean ignoreNextFocus;

//Keeps track of the auto-complete that was selected for the location
com.telvatec.sqbx.model.DeliveryLocation location = null;

private com.telvatec.sqbx.utilities.FormBinder formHelper;
private DatePickerDialog.OnDateSetListener onDateSetStart, onDateSetEnd;
private boolean autoPrint;

/**
 * Captures the field only when it loses focus, then refreshes the views.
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
 * Captures and refreshes on every check change, whether made by the user or by code.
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
 * Spinner listener that captures only selections following a touch.
 */
public class SelectionListener implements View.OnTouchListener,AdapterView.OnItemSelectedListener
{
  String fieldName;
  /**
   * Set only by onTouch, so onItemSelected can tell a selection the user made from one fired by
   * setAdapter, setSelection or a reload. It is cleared after every selection, so the next
   * programmatic change is ignored again.
   */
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
    // Only touch-driven selections are captured and refreshed. Automatic selections, including the
    // initial one after the adapter is set, leave the captured value alone.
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
    touched = true;
    // Returning false lets the spinner still handle the touch and open its dropdown. This listener
    // only records that a touch happened.
    return false;
  }
}

/**
 * Also reloads the service list whenever the carrier changes.
 */
private class CarrierSelectionListener extends SelectionListener
{
  public CarrierSelectionListener(String fieldName,View view) { super(fieldName,view); }
  
  @Override
  public void onItemSelected(AdapterView<?> parent,View view,int pos,long id)
  {
    com.telvatec.sqbx.model.Carrier carrier = (com.telvatec.sqbx.model.Carrier)carrierSpinner.getSelectedItem();
    // Must run before super.onItemSelected, because super clears touched. The services list is
    // reloaded on every carrier selection, programmatic ones included, and touched tells
    // loadServices whether the user made the change.
    loadServices(carrier,touched);
    super.onItemSelected(parent,view,pos,id);
  }
  
}

/**
 * Display state of a field. state is one of the three constants below.
 */
public class FieldState
{
  public static final int STATE_DEFAULT = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int STATE_SAVED = 2;
  
  String label;
  String value;
  View view;
  boolean checked = false;
  int state = STATE_DEFAULT;
}

/**
 * Builds the whole form into container and wraps it in a new ScrollView. inflater, container and
 * preferences must already be set. Modes: 1 hides the receive button and the notes row; 2 is a
 * single receive; 4 is a modify; any other value gets the multi-receive title.
 */
private ScrollView buildForm(int mode)
{
	// Margins below are dp values times density: 25dp at density 2.0 gives 50 px. Casting to int
	// truncates.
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

	// The 150 px width is in raw pixels, while its margins are density-scaled.
	LinearLayout.LayoutParams labelCountParams = new LinearLayout.LayoutParams(150,LayoutParams.WRAP_CONTENT);
	int elcMargin = (int)(25*density);
	labelCountParams.setMargins(elcMargin,0,elcMargin,0);

	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	// Left margin that centres a button whose width is screenWidth / 2.5. On a 1080 px screen that
	// is 540 - 432 * 0.5 = 324 px. screenWidth / 2 is integer division, done before the conversion
	// to double.
	int bpLeft = (int)(((double)(screenWidth/2)) - ((((double)screenWidth)/2.5) * 0.5));
	buttonParams.setMargins(bpLeft,0,0,0);

	LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(140,100);
	// Raw pixels, not scaled by density. On a 1080 px screen the 140 px button starts 480 px from
	// the left.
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

	RelativeLayout.LayoutParams rbRightParams = new RelativeLayout.LayoutParams((int)(((double)screenWidth) / 2.5),LayoutParams.WRAP_CONTENT);
	((RelativeLayout.LayoutParams)rbRightParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	rbRightParams.rightMargin = (int)(25*density);

	RelativeLayout.LayoutParams rbLeftParams = new RelativeLayout.LayoutParams((int)(((double)screenWidth) / 2.5),LayoutParams.WRAP_CONTENT);
	rbLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	rbLeftParams.leftMargin = (int)(25*density);

	RelativeLayout.LayoutParams editDualParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	editDualParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	editDualParams.leftMargin = (int)(25*density);
	// Leaves room for the 100 px barcode button aligned to the right with the same 25dp margin. At
	// density 2.0 the margin is 50 + 105 = 155 px and the button spans 50–150 px from the right
	// edge.
	editDualParams.rightMargin = (int)(25*density + 105);

	RelativeLayout.LayoutParams barcodeParams = new RelativeLayout.LayoutParams(100,85);
	barcodeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	barcodeParams.rightMargin = (int)(25*density);

	// Only the first customers row is read. With no rows, chargesAmount, defaultWeight and
	// chargeByWeight keep their initial zeros.
	Cursor c = DatabaseManager.mainDb.query("customers",null,null,null,null,null,null);
	c.moveToFirst();

	if (!c.isAfterLast())
	{
	  // Held in hundredths, like the weight table charges; it is divided by 100 wherever it is
	  // shown.
	  chargesAmount = c.getFloat(c.getColumnIndexOrThrow("defaultcharges"));
	  defaultWeight = c.getFloat(c.getColumnIndexOrThrow("defaultweight"));
	  chargeByWeight = c.getInt(c.getColumnIndexOrThrow("chargebyweight"));
	}
	c.close();

	if (MainActivity.routingEnabled) routeMode = 1;

	// Created once and reused when the form is rebuilt.
	if (formHelper == null) formHelper = new com.telvatec.sqbx.utilities.FormBinder();

	((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// An IME "next" action already ran onTrackingEntered and printBlank and set this flag.
			// The focus loss that follows is skipped once, so both do not run twice for one entry.
			if (ignoreNextFocus) {
				ignoreNextFocus = false;
				return;
			}

			if (!hasFocus) {
				onTrackingEntered();
				printBlank(true);
			}


		}};

	boolean useBarcodeApp = preferences.getBoolean("barcodeApp", false);
	Resources res = getResources();
	autoPrint = preferences.getBoolean("mobilePrinting", false);

	RelativeLayout ll3 = (RelativeLayout) inflater.inflate(R.layout.relative_layout, null);
	barcodeButton = (ImageButton)inflater.inflate(R.layout.imagebutton,null);
	barcodeButton.setId(R.id.scannerButton);
	barcodeButton.setImageResource(R.drawable.barcode);

	barcodeButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PackageManager manager = getActivity().getPackageManager();
			// Asks the package manager whether the barcode app can be launched. The scan itself is
			// started with BARCODE_SCAN_ACTION under request code 69.
			Intent i = manager.getLaunchIntentForPackage(BluetoothSettingsFragment.findBarcodeAppPackage(getActivity()));
			if (i != null) {
				i = new Intent(BluetoothSettingsFragment.BARCODE_SCAN_ACTION);
				startActivityForResult(i, 69);
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_missing_barcode_app), Toast.LENGTH_LONG).show();
			}
		}
	});

	// Mode 2 is titled as a single receive and mode 4 as a modify. Every other mode gets the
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

	// The tracking number, carrier and service controls exist only in modes 2 and 4. In other
	// modes trackingField, carrierSpinner and serviceSpinner stay null.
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
		trackingField.setFilters(TrackingNumber.createInputFilters());
		trackingField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// The scan button sits to the right of the tracking field only when the barcode app
		// preference is on. Otherwise the field is added on its own.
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

		trackingField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the "next" action is handled here. Returning false leaves the editor free
				// to move focus as usual.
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
		carrierSpinner.setFocusable(false);
		ArrayAdapter<com.telvatec.sqbx.model.Carrier> spinnerArrayAdapter = new ArrayAdapter<com.telvatec.sqbx.model.Carrier>(getActivity().getApplicationContext(), R.layout.spinner_item, carrierItems);
		carrierSpinner.setAdapter(spinnerArrayAdapter);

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

	for (int cfi = 0; cfi < CustomField.instances.size(); cfi++)
	{
		field = CustomField.instances.get(cfi);
		String fieldName = CustomField.instances.get(cfi).getName();
		nextActionItems = new ArrayList<Object>();

		tv = (TextView)inflater.inflate(R.layout.textview,null);
		// A field with maxLength 1 is labelled with its hint instead of its localized name.
		labelText = (field.getMaxLength() == 1) ? field.getHint() : field.getLocalizedName();

		// The red asterisk marks required fields: Recipient Name always, Location only while
		// routing is on, and any field whose inputType is 1.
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

      fieldIds.put(fieldName,R.id.nameEdit);

      container.addView(nameEdit);

      final AutocompleteSetup autoSetup = new AutocompleteSetup(3,nameEdit,"receive");
      autoSetup.setListener(new AutocompleteSetup.SelectionListener()
      {
        @Override
        public void onValueSelected(Object value,int position)
        {
          // The chosen entry is only a summary; the full recipient is loaded by its number.
          if (value != null)
          {
            recipient = com.telvatec.sqbx.model.Recipient.findById(((com.telvatec.sqbx.model.Recipient.RecipientSummary)value).recipientNo);

            // The recipient's delivery location is applied only when a Location field is
            // configured, and only when that location has a name and description and its id
            // differs from the one already chosen.
            if (fieldIds.containsKey("Location"))
            {
              // A local that shadows the fragment's location field. The comparison below uses the
              // fragment's field through ReceiveFragment.this.
              com.telvatec.sqbx.model.DeliveryLocation location = recipient.location;

              //A delivery location exists for this recipient and differs from the one already picked
              if ((location != null) && (location.name != null) && (location.description != null) &&
                 ((ReceiveFragment.this.location == null) || (!ReceiveFragment.this.location.deliveryLocationId.equals(location.deliveryLocationId))))
              {
                applyFieldState(location);
              }
            }

            // Contact and address fields are copied only when the selection was made while the
            // name field has focus.
            if (autoSetup.isFocused())
            {
              try
              {
                // The optional fields are looked up through fieldIds, so a field that is not
                // configured is skipped rather than dereferenced.
                if (fieldIds.containsKey("Cell") )
                {
                  EditText cellEdit = (EditText)getActivity().findViewById(fieldIds.get("Cell"));
                  cellEdit.setText(recipient.cell);
                  cellEdit.setBackgroundResource(R.drawable.editbox_background);
                  cellNumber = recipient.cell;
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
            // A null selection resets the recipient to an empty one. The name is still captured
            // and the views refreshed below.
            recipient = new com.telvatec.sqbx.model.Recipient();
          }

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
      fieldIds.put(fieldName,R.id.locationEdit);

      container.addView(locationEdit);

      final AutocompleteSetup autoSetup = new AutocompleteSetup(1,locationEdit);
      autoSetup.setListener(new AutocompleteSetup.SelectionListener()
      {
        @Override
        public void onValueSelected(Object value,int position)
        {
          // A picked location is applied only when its id differs from the current one, so
          // re-picking the same entry changes nothing.
          if (value != null)
          {
            if ((location == null) || (!location.deliveryLocationId.equals(((com.telvatec.sqbx.model.DeliveryLocation)value).deliveryLocationId)))
            {
              applyFieldState((com.telvatec.sqbx.model.DeliveryLocation)value);
            }
          }
          else if ((location != null) && locationEdit.getText().toString().equals(location.toString()))
          {
            autoSetup.setValue(location);
          }
          else
          {
            // Without routing, free text becomes a new location that carries the typed name. With
            // routing, the text and location are cleared, since a routed location must come from
            // the list, and in route mode 1 the route is reset too.
            if (routeMode == 0)
            {
              location = new com.telvatec.sqbx.model.DeliveryLocation(true);
              location.name = locationEdit.getText().toString();
            }
            else
            {
              location = null;
              locationEdit.setText("");

              if (routeMode == 1) setRoute((com.telvatec.sqbx.model.Route) null);
            }

            captureFieldValue("Location",locationEdit);
          }
        }
      });

      autoSetup.setupView(getActivity());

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
					// Routes can be chosen only for a location with a positive id. The result
					// comes back under request code 101.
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
          // Values reported with position -1 or -2 are ignored. Only other positions load sender
          // details.
          if ((value != null) && (position != -1) && (position != -2))
          {
            String sender = (String)value;

            captureFieldValue("Consignor",senderEdit);

            Cursor cursor = null;

            try
            {
              cursor = DatabaseManager.mainDb.query("senders",null,"sendername = ?",new String[] { sender },null,null,null);
              cursor.moveToFirst();

              // When no sender row matches, senderCellNumber and senderEmailAddress keep their
              // previous values, and those values are still written into the sender fields below.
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
              // The cursor is closed even if reading a column throws.
              if (cursor != null) cursor.close();
            }

            try
            {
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
			weightEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			// A default weight is prefilled only in modes 1 and 2, and only when it is positive.
			if ((mode == 2) || (mode == 1))
	      	if (defaultWeight > 0) weightEdit.setText(moneyFormat.format(defaultWeight));

			if (chargeByWeight == 1)
			{
			  weightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			  {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus)
	            {
	              double weight;

                // Recalculation happens only when a Charges field is configured, on focus loss,
                // and with a non-empty weight. Otherwise the charge is left as it was.
                if (fieldIds.containsKey("Charges"))
                {
                  CheckBox cb = (CheckBox)getActivity().findViewById(R.id.chargesEditCheckbox);

                  if (!hasFocus)
                  {
                    EditText et = (EditText)getActivity().findViewById(fieldIds.get("Charges"));
                    et.setBackgroundResource(R.drawable.editbox_background);

                    if (!weightEdit.getText().toString().equals(""))
                    {
                      // A checked override box means the user set the charge by hand, so it is not
                      // recalculated from the weight.
                      if (!cb.isChecked())
                      {
        		                Cursor c = null;

                        try
                        {
                          weight = 0;

                          try
                          {
          	  			      // Commas are turned into dots so "1,5" parses as 1.5. Unparseable
          	  			      // text leaves weight at 0, which selects the bracket that starts at
          	  			      // 0.
          	  			      weight = Double.parseDouble(weightEdit.getText().toString().replace(",","."));
          	  			    }
          	  			    catch (Exception ex) { }

          			  	    // Picks the weight bracket where weightfrom <= weight < weightto, with
          			  	    // weightto = 0 meaning no upper bound. For example, with brackets 0–5
          			  	    // and 5–0, a weight of 7 matches only the 5–0 row. Only the first
          			  	    // matching row is read.
          			  	    String where = "(weightfrom <= ?) AND (weightto > ? OR weightto = 0)",args[] = { "" + weight,"" + weight };
          	  			    c = DatabaseManager.mainDb.query("weights",new String[] { "weightfrom","weightto","charge" },where,args,null,null,null);

          	  			    c.moveToFirst();

                          // Charges are stored in hundredths: a stored 350 shows as "3.50". With
                          // no matching bracket, the customer default charge is used, in the same
                          // units.
                          if (!c.isAfterLast()) et.setText(moneyFormat.format(c.getDouble(c.getColumnIndexOrThrow("charge")) / 100));
                          else et.setText(moneyFormat.format((double)chargesAmount / 100));
                          // Both values are captured after the charge is set, so the stored charge
                          // and weight match.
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
			// The suffix selects the customers column mylist1sayt or mylist2sayt. A value of 1
			// gives an autocomplete field; anything else gives a spinner.
			final String fSuffix = fieldName.equals("My List") ? "1" : "2";
			final int viewId = fieldName.equals("My List") ? R.id.mylistvalues1 : R.id.mylistvalues2;
			tv.setLayoutParams(textFieldParams);
			container.addView(tv);
			final View v;

			boolean useAutocomplete = DatabaseManager.mainHelper.queryInt("select mylist" + fSuffix + "sayt from customers") == 1;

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
			  // Captured under "My List" for list 1 and "My List2" for list 2, the same names as
			  // the field names.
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

			// The leading empty entry keeps any action from being preselected. Actions marked as
			// final destination, and the VRFY and MODIFY codes, are excluded.
			nextActionItems.add("");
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

				// In charge-by-weight mode the charge is filled from the weight. The field stays
				// disabled until the override box is checked.
				if (chargeByWeight == 1)
				{
					// The default charge is prefilled in modes 1 and 2 even when it is zero.
					if ((mode == 2) || (mode == 1))
		              chargesEdit2.setText(moneyFormat.format((double)chargesAmount / 100));

					chargesEdit2.setEnabled(false);
					chargesEdit2.setFocusableInTouchMode(false);
					cb.setText(resources.getString(R.string.receive_weight_override));
					container.addView(chargesEdit2);
					container.addView(cb);

					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton btn,boolean checked)
						{
							if (checked)
							{
								// Checking the override box enables manual editing of the charge,
								// and unchecking it disables editing again.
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
	              	// Outside charge-by-weight mode, a default charge is prefilled only in modes 1
	              	// and 2 and only when it is positive.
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

			// A snapshot of the static thumbnails list taken when the form is built.
			drawables = thumbnails.toArray(new Drawable[thumbnails.size()]);

			imageUris = new ArrayList<Uri>();
			galleryAdapter = new DrawableGalleryAdapter(getActivity().getApplicationContext(),drawables);

			gallery = (Gallery) view.findViewById(R.id.Gallery01);
			gallery.setId(R.id.imageGallery);
			LinearLayout ll_own = (LinearLayout) view.findViewById(R.id.galleryLin);
			gallery.setAdapter(galleryAdapter);

			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,View view,final int position,long id)
				{
		          AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		          View iView = LayoutInflater.from(getActivity()).inflate(R.layout.image_switcher, null);

		          imageSwitcher = (ImageSwitcher)iView.findViewById(R.id.ImageSwitcher01);
		          imageSwitcher.setFactory(ReceiveFragment.this);

		          Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapUtils.loadBitmap(getActivity().getApplicationContext(),ReceiveFragment.imageUris.get(position)),1024);

	              // If the image cannot be loaded, no dialog is shown.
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
		  	          // imageUris and thumbnails are indexed together. An entry is removed from
		  	          // both at the same position, along with its file.
		  	          File photoTemp = new File(ReceiveFragment.imageUris.get(position).getPath());
		  	          photoTemp.delete();
		  	          ReceiveFragment.imageUris.remove(position);
		  	          thumbnails.remove(position);
		  	          // The adapter holds an array copy of thumbnails, so the array and adapter
		  	          // are rebuilt after a removal.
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
						// The photo goes to a temp file in the app cache dir whose name starts
						// with the current time in milliseconds. Making it writable by all lets a
						// camera app write to it through a plain file URI.
						File f = File.createTempFile(Long.toString(new Date().getTime()),".jpg",getContext().getApplicationContext().getCacheDir());
						f.setWritable(true,false);

						photoUri = Uri.fromFile(f);
						// From API 22 on, a FileProvider content URI replaces the file URI. The
						// authority string has to match a provider declared by the app.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
						{
							photoUri = FileProvider.getUriForFile(ReceiveFragment.this.getActivity(),"com.telvatec.sqbx.fileprovider", f);
						}

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						// These flags give the camera app access to the content URI in
						// EXTRA_OUTPUT.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);

						// Started only if some app handles image capture. Otherwise the click does
						// nothing. The result comes back under request code 100.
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
			uf6Edit = (EditText)inflater.inflate(R.layout.edittext,null);
			uf6Edit.setSingleLine();
			uf6Edit.setLayoutParams(textFieldParams);
			uf6Edit.setBackgroundResource(R.drawable.editbox_background);
			uf6Edit.setId(R.id.uf6Edit);
			// UserField6 cannot be typed into or long-clicked. It is set only by the date picker
			// and emptied by the clear button.
			uf6Edit.setFocusable(false);
			uf6Edit.setClickable(false);
			uf6Edit.setLongClickable(false);
			userFieldIds.put(fieldName,R.id.uf6Edit);
			container.addView(uf6Edit);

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

					// The picker opens at the field's current date, normalized to yyyy-MM-dd. An
					// empty or unparseable value leaves today's date.
					try
					{
						SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
						c.setTime(f.parse(DateFormatter.normalizeDate(getContext(),uf6Edit.getText().toString(),false)));
					}
					catch (Exception ex) { }

					// UserField6 reports through onDateSetStart and UserField7 through
					// onDateSetEnd.
					DatePickerDialog dialog = new DatePickerDialog(getActivity(),onDateSetStart,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText f = (EditText)getActivity().findViewById(R.id.uf6Edit);
					f.setText("");
					f.setBackgroundResource(R.drawable.editbox_background);
					// The cleared value is captured so the stored value becomes empty as well.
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
			// Same as UserField6: set only through the date picker and the clear button.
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

					DatePickerDialog dialog = new DatePickerDialog(getActivity(),onDateSetEnd,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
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
      mailboxNumberEdit = (EditText)inflater.inflate(R.layout.edittext,null);
      mailboxNumberEdit.setSingleLine();
      mailboxNumberEdit.setLayoutParams(textFieldParams);
      mailboxNumberEdit.setBackgroundResource(R.drawable.editbox_background);
      mailboxNumberEdit.setId(R.id.mailboxNoEdit);
      mailboxNumberEdit.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,R.id.mailboxNoEdit);
      // Stored in fieldIds as well, because the recipient listener looks up "Mailbox Number" there
      // before filling it.
      fieldIds.put(fieldName,R.id.mailboxNoEdit);
      container.addView(mailboxNumberEdit);
      formHelper.bindField(mailboxNumberEdit,fieldName,field.getDescription());
    }
    else
    {
      tv.setLayoutParams(textFieldParams);
      container.addView(tv);
      EditText f = (EditText)inflater.inflate(R.layout.edittext,null);
      f.setSingleLine();
      f.setLayoutParams(textFieldParams);
      // Fields without a dedicated branch use their index in CustomField.instances as view id. The
      // same index is stored in userFieldIds.
      f.setId(cfi);
      f.setBackgroundResource(R.drawable.editbox_background);
      f.setOnFocusChangeListener(new FocusChangeListener(fieldName));
      userFieldIds.put(fieldName,cfi);

      container.addView(f);

      formHelper.bindField(f,fieldName,field.getDescription());
    }
  }

  // The recipient and sender listeners write into these detail fields. They are created on every
  // build, whichever custom fields are configured.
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
  // The label count starts at MainActivity.labelCopies.
  labelCountEdit.setText(MainActivity.labelCopies.toString());

  printCheckbox = (CheckBox)inflater.inflate(R.layout.checkbox,null);
  printCheckbox.setId(R.id.printCheckbox);
  printCheckbox.setText(resources.getString(R.string.receive_print_labels));
  printCheckbox.setChecked(true);

  // The label count and print option appear only in mode 2 when label printing is enabled.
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

  deliverCheckbox = (CheckBox)inflater.inflate(R.layout.checkbox,null);
  deliverCheckbox.setId(R.id.deliverCheckbox);
  deliverCheckbox.setLayoutParams(textFieldParams);
  deliverCheckbox.setText(resources.getString(R.string.receive_deliver_now));
  container.addView(deliverCheckbox);

  // The notes row, with the add-note and view-notes buttons, is left out in mode 1.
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
            // The note author is the username read from secure storage.
            note.noteBy = SecureStorage.charsToString(SecureStorage.readSecret(getActivity().getApplicationContext(), "username").getValue());
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            note.setNoteDate(dateFormat.format(date));

            // Notes are kept in memory in choices, and the button text is refreshed after each one
            // is added.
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
    updateNotesCount();
    ll.addView(addButton);

    container.addView(ll);

    final ReceiveFragment fragment = this;

    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The viewer opens only when at least one note exists.
        if (choices.size() > 0) fragment.showPackageViewer();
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

  // Mode 1 builds the receive button but keeps it hidden.
  if (mode == 1) receiveButton.setVisibility(View.GONE);

  placeholderButton = new Button(getContext().getApplicationContext());

  scrollView = (ScrollView)inflater.inflate(R.layout.scrollview,null);
  scrollView.addView(container);
  scrollView.setPadding(0,0,0,0);

  return scrollView;
}

}
