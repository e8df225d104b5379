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
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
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
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.TrackingNumber;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

// Fragment for receiving and modifying packages.
public class ReceiveFragment extends Fragment implements ViewSwitcher.ViewFactory, CustomDialogFragment.ResultListener {
	public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		String fieldName;
		public CheckedChangeListener (String fieldName) {
			this.fieldName = fieldName;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			captureFieldValue(fieldName, buttonView);
			refreshViews();
		}
	}
	public class FieldState {
		public static final int STATE_DEFAULT = 0;
		public static final int STATE_ACTIVE = 1;
		public static final int STATE_SAVED = 2;
		String label;
		String value;
		View view;
		boolean checked = false;
		int state = STATE_DEFAULT;
	}
	public static String barcode = "";
	public static ArrayList<Drawable> thumbnails = new ArrayList<>();
	String fullTrackingNumber;
	private boolean scanDisabled;
	private boolean scanPaused;
	private BroadcastReceiver scanReceiver;

	private void refreshViews() {
		applyFieldRules(false, "", "");
	}

	private void clearFields() {
		// Clear all input fields
		final HashMap<String, Integer> viewsHashMap = new HashMap<>();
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
					edit.setAdapter(nonfilterableadapter);
					break;
				case "Weight":
					((EditText) e).setText(moneyFormat.format(defaultWeight));
					break;
				case "Charges":
					EditText chargesView = (EditText) e;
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
		fieldStates.clear();
		Alert.clearShown();
	}

	// Resolve a tracking number, based on tracking number profiles and database scans
	public String resolveTracking(String number, boolean quickload) {
		return resolveTrackingAt(number, quickload, -1);
	}

	public String resolveTrackingAt(String number, boolean quickload, int matchIndex) {
		fullTrackingNumber = number;        // Keep unparsed version
		String trackingNumber = number;
		if (trackingNumber.equals(""))
			return "";
		TrackingNumber tn = MainActivity.findReceipt(trackingNumber);
		if (!quickload) {
			if (tn.getCarrierCode() == null)
				return trackingNumber;
			trackingNumber = tn.getTrackingNo();
			return trackingNumber;
		}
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
				if (c.getColumnIndex("service") > -1) {
					String s = resolveService(c.getString(c.getColumnIndexOrThrow("service")));
					serviceSpinner.setTag(s);
				}
				if (c.getColumnIndex("carrier_name") > -1) {
					String c_name = resolveCarrier(c.getString(c.getColumnIndexOrThrow("carrier_name")));
					selectCarrier(c_name);
				}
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
					MainActivity.showCarrierDialog(tn, getActivity(), this);
				} else {
					serviceSpinner.setTag(tn.getService());
					// Load service spinner
					Carrier currentCarrier = (Carrier) carrierSpinner.getSelectedItem();
					if (currentCarrier.carrierCode.equals(tn.getCarrierCode()))
						loadServices(currentCarrier);
					selectCarrier(tn.getCarrierCode());
					loadTracking(tn.getTrackingNo());
				}
			}
		}
		return number;
	}

	// Shows the notes in a dialog with previous and next buttons
	public void showNotesDialog() {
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

	ArrayList<Carrier> carrierItems = new ArrayList<>();            // Carrier list
	ArrayList<CarrierService> services = new ArrayList<>();            // Service types for selected carrier
	HashMap<String, Integer> fieldIds = new HashMap<>() ;        // Caches R.id field ids for receive views
	LinkedHashMap<String, FieldState> fieldStates = new LinkedHashMap<>();        // Maps field names to values
	HashMap<String, Integer> userFieldIds = new HashMap<>() ;    // Caches R.id field ids for user-created views
	Recipient recipient = new Recipient();    // Recipient information
	DeliveryLocation location = null;        // Selected mailbox location
	Route selectedRoute = null;            // Parent route of selected location
	ScrollView scrollView;
	LayoutInflater inflater;
	boolean dirty;

	SharedPreferences preferences;
	LinearLayout container;            // Layout container
	AutoCompleteTextView locationField;
	EditText address1;
	EditText chargesField;
	EditText trackingField;
	EditText mailboxEdit;
	EditText cellField;
	EditText chargesEdit;
	TextView detailsLabel;
	Spinner carrierSpinner;
	Spinner serviceSpinner;
	CheckBox printLabelCheckbox;
	CheckBox deliverCheckbox;
	EditText labelCountEdit;
	int mode;
	Button addButton;
	static public ReceiveFragment instance;
	Drawable[] drawables;
	DrawableGalleryAdapter galleryAdapter;
	int chargeByWeight = 0;
	float chargesAmount = 0;
	float defaultWeight = 0;
	DecimalFormat moneyFormat = new DecimalFormat("0.00###");
	private ArrayList<Note> choices = new ArrayList<Note>();
	private ArrayList<String> trackingNumbers = new ArrayList<String>();
	private int printCount;
	private int packageId;
	public Button receiveButton;
	View.OnFocusChangeListener focusChangeListener;

	static public ArrayList<Uri> imageUris;
	Gallery gallery;
	Uri photoUri;

	public class FocusChangeListener implements View.OnFocusChangeListener {
		String key;
		public FocusChangeListener (String key) {
			this.key = key;
		}
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				captureFieldValue(key, v);
				refreshViews();
			}
		}
	}

	protected void finishReceive (long receiveId, int id) {
		if (deliverCheckbox.isChecked()) {
			// Deliver with signature collector
			ArrayList<TrackingNumber> scans = new ArrayList<>();
			String trackingNumber = trackingField.getText().toString();
			String carrierCode = carrierSpinner.getSelectedItem().toString();
			if (carrierCode.equals("") && (mode != 4 || trackingNumbers.size() == 1))
				carrierCode = "Other";
			TrackingNumber tn = new TrackingNumber();
			tn.setTrackingNo(trackingNumber);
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
			carrierSpinner.setSelection(0);

			deliverCheckbox.setChecked(false);
			printLabelCheckbox.setChecked(true);
			labelCountEdit.setText(MainActivity.labelCopies.toString());

			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.receive_receive));
			scrollView.scrollTo(0, 0);
			trackingField.setText("");
			locationField.setText("");
			recipient = new Recipient();
			location = null;
			trackingField.requestFocus();
			choices = new ArrayList<>();
			updateNotesCount();
			mode = 2;
			receiveButton.setText("Receive Package");
			clearFields();
		}
	}

	public void setDetailsVisible(boolean visible) {
		int visibility = View.GONE;
		if (visible)
			visibility = View.VISIBLE;
		detailsLabel.setVisibility(visibility);
		labelCountEdit.setVisibility(visibility);
		printLabelCheckbox.setVisibility(visibility);
	}

	public void updateNotesCount() {
		addButton.setText(String.format(getResources().getString(R.string.notes_view_notes), choices.size()));
	}

	protected void onPackageAdded() {
		finishReceive(0, R.string.receive_package_added);
	}

	private class CarrierSelectionListener extends SelectionListener {
		public CarrierSelectionListener(String fieldName, View view) {
			super(fieldName, view);
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// Load services for the selected carrier
			Carrier c = (Carrier) carrierSpinner.getSelectedItem();
			loadServices(c, touched);
			super.onItemSelected(parent, view, position, id);
		}

	}

	public class SelectionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
		boolean touched;
		String fieldName;
		View view;
		public SelectionListener (String fieldName, View view) {
			this.fieldName = fieldName;
			this.view = view;
			touched = false;
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
			return false;
		}
	}

	public void onTrackingEntered() {
		String trackingNumber = trackingField.getText().toString().toUpperCase().replaceFirst("\\s+$", "");
		resolveTracking(trackingNumber, true);
	}

	@Override
	public void onResult(int result, final String tag) {
		if (tag.equals("MobilePrinterDialog")) {
			if (result == 0 && MainActivity.printerTask.isReady()) {
				printLabel();
				return;
			}
			onPackageAdded();
		} else if (tag.equals("PrintingProgressDialog")) {
			onPackageAdded();
		} else if (tag.equals("CarrierMatchDialog") && result != -1) {
			resolveTrackingAt(trackingField.getText().toString().toUpperCase().replaceFirst("\\s+$", ""), true, result);
		}
		return;
	}

	protected void printLabel() {
		LabelTemplate template = LabelTemplate.findTemplate("packagelabel", getResources().getString(R.string.zpl_template_prefix), false);
		Receipt receipt = Receipt.loadById(packageId);
		if (receipt == null || template == null) {
			return;
		}
		String generatedBarcode = "";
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
		String filler = template.fillTemplate(receipt, route, generatedBarcode, getResources());
		MainActivity.printerTask.print(getActivity(), this, filler, printCount);
		return;
	}

	@Override
	public View makeView() {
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
					trackingField.setOnFocusChangeListener(focusChangeListener);
					String contents = intent.getStringExtra("SCAN_RESULT");

					// Move to the next edit field so the onchange event is triggered
					trackingField.requestFocus();
					trackingField.setText(contents);
					locationField.requestFocus();
				}
				break;
			case 100:
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// Free memory before loading the photo
				System.gc();
				try {
					File f = File.createTempFile(Long.toString(new Date().getTime()), ".jpg");
					FileOutputStream out = new FileOutputStream(f);
					Bitmap inImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
					inImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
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
					ErrorLog.logException(e, true);
				}
				return;
			case 101:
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
		MenuItem item = menu.add(Menu.NONE, 500, 0, getResources().getString(R.string.multi_modify_icon_key));
		item.setIcon(R.drawable.help);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		dirty = false;
		Intent i = getActivity().getIntent();
		mode = i.getIntExtra("receive", 0);
		if (mode == 4 && i.hasExtra("multimodify")) {
			setHasOptionsMenu(true);	// Show help option in multi modify mode
		}
		this.container = (LinearLayout) this.inflater.inflate(R.layout.linear_layout, null);
		this.container.setOrientation(LinearLayout.VERTICAL);
		imageUris = new ArrayList<>();
		preferences = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		barcode = "";
		ScrollView v = null;
		try {
			// Build carrier list
			Carrier blank = new Carrier(true);
			carrierItems.add(blank);
			carrierItems.addAll(Carrier.loadCarriers());

			// Add blank
			CarrierService blankCT = new CarrierService(true);
			services.add(blankCT);
			v = buildForm(mode);
			setupClickListeners();
		} catch (SQLException e) {
			ErrorLog.logInfo("AddMultiReceive: Failed to open database" + e.toString());
		}
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Delete temporary picture files.
		for (int i = 0; i < imageUris.size(); i++) {
			new File(imageUris.get(i).getPath()).delete();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Activity context = getActivity();
		switch (id) {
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
		if (rn != null && !scanDisabled) {
			trackingNumbers.clear();
			trackingNumbers.add(rn);
			if (TrackingNumber.hasInternalPrefix(rn)) {
				loadPackage(rn);
			} else if (mode == 4 && editValue.equals("")) {
				trackingField.requestFocus();
				trackingField.setText(rn);
				locationField.requestFocus();
			} else {
				trackingField.setText(rn);
			}
		} else if (rns != null) {
			ArrayList<String> trackingList = new ArrayList<>();
			receiveButton.setText(getResources().getString(R.string.receive_modify_package));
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
		if (mode != 1)
			trackingField.setOnFocusChangeListener(focusChangeListener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.bluetoothConnectAction);
		getActivity().registerReceiver(scanReceiver, filter);
		setupClickListeners();
	}
}
