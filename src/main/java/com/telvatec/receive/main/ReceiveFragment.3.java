package com.telvatec.receive.main;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.Carrier;
import com.telvatec.sqbx.model.CarrierService;
import com.telvatec.sqbx.model.DeliveryLocation;
import com.telvatec.sqbx.model.Note;
import com.telvatec.sqbx.model.PackageRecord;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.model.Route;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReceiveFragment extends android.support.v4.c.ab implements ViewSwitcher.ViewFactory, CustomDialogFragment.ResultListener {

	ArrayList<CarrierService> services = new ArrayList<>();

	HashMap<String, Integer> fieldIds = new HashMap<>();
	/**
	 * Per-field tracking. label holds the value loaded from a package, checked marks a user change
	 * read by putIfChanged, and state picks the background.
	 */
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
	/**
	 * Insertion order is kept, so the replay in loadPackages visits fields in the order they were
	 * first recorded.
	 */
	LinkedHashMap<String, FieldState> fieldStates = new LinkedHashMap<>();
	HashMap<String, Integer> userFieldIds = new HashMap<>();
	Recipient recipient = new Recipient();
	DeliveryLocation location = null;
	Route selectedRoute = null;
	int chargeByWeight = 0;
	int routeMode = 0;
	DecimalFormat moneyFormat = new DecimalFormat("0.00###");

    private ArrayList<Note> choices = new ArrayList<>();
	private ArrayList<String> trackingNumbers = new ArrayList<>();

	int mode;
	ListView listView = null;

	/**
	 * Static, so the value is shared by every instance of this fragment.
	 */
	public static String barcode = "";

	Spinner carrierSpinner;
	Spinner serviceSpinner;
	EditText cellField;
	EditText chargesEdit;
	TextView serviceLabel;
    public Button receiveButton;
	AutoCompleteTextView locationAutoEdit;
	EditText trackingField;
	EditText descriptionEdit;
	EditText recipientNameEdit;
	
	public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		String fieldName;
		
		public CheckedChangeListener(String name) {
			fieldName = name;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			captureFieldValue(fieldName, buttonView);
			refreshViews();
		}
		
	}
	private boolean scanDisabled;
	private boolean scanPaused;

	public class SelectionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
		String fieldName;
		View view;
		boolean touched;
		
		public SelectionListener(String name, View control) {
			fieldName = name;
			view = control;
			touched = false;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
			// Only selections that follow a touch are user changes. touched is reset after every
			// selection, so a later programmatic setSelection is not captured.
			if (touched) {
				captureFieldValue(fieldName, adapterView);
				refreshViews();
			}
			touched = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the spinner still handle the touch and open its list.
			touched = true;
			return false;
		}
		
	}
	private class CarrierSelectionListener extends SelectionListener {

		public CarrierSelectionListener(String name,
				View control) {
			super(name, control);
		}
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
			// The services for the new carrier are loaded before the base class captures, so the
			// captured Service matches the new list.
			Carrier carrier = (Carrier)carrierSpinner.getSelectedItem();
			loadServices(carrier, touched);
			super.onItemSelected(adapterView, v, position, id);
		}
	}

	// only puts the value when the field was changed
	private void putIfChanged(ContentValues values, String column, String fieldName, Integer value) {
		if (fieldStates.containsKey(fieldName) && fieldStates.get(fieldName).checked) {
			values.put(column, value);
		}
	}

	private void putIfChanged(ContentValues values, String column, String fieldName, String value) {
		if (fieldStates.containsKey(fieldName) && fieldStates.get(fieldName).checked) {
			values.put(column, value);
		}
	}

	private void loadServices(Carrier carrier) {
		loadServices(carrier, true);
	}
	
	private void loadServices(Carrier carrier, boolean capture) {
		// The placeholder is always the first entry, so the list is never empty. A carrierId of 0
		// or less gets only the placeholder, and the service controls are hidden.
		CarrierService noService = new CarrierService(true);
		
		services = new ArrayList<>();
		services.add(noService);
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
		// A non-empty tag is a service value left by loadPackages. It is applied once, then
		// cleared so a later carrier change starts from the placeholder.
		String tag = (String)serviceSpinner.getTag();
		if ((tag != null) && (!tag.isEmpty())) {
			selectService(tag);			
			serviceSpinner.setTag("");
		} else {
			selectService("");
		}
		if (capture) {
			captureFieldValue("Carrier", carrierSpinner);
			captureFieldValue("Service", serviceSpinner);
			refreshViews();
		}
	}
	
	private void setLocation(DeliveryLocation loc) {
		location = loc;
		// The text is reset only when it differs, so matching text and its cursor position are
		// left as they are.
		if (!locationAutoEdit.getText().toString().equals(location.toString())) {
			locationAutoEdit.setText(location.toString());
		}
		captureFieldValue("Location", locationAutoEdit);
		// With routeMode 1, a single route at the location is chosen directly. Several routes open
		// ChooseRoute with request code 101. With none, the route list stays hidden.
		if (routeMode == 1) {
			listView.setVisibility(View.GONE);
			int count = Route.countRoutesAt(loc);
			if (count == 1) {
				setRoute((Route) Route.getRoutesAt(location).get(0));
			} else if (count > 1) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ChooseRoute.class);
				intent.putExtra("locationId", loc.deliveryLocationId);
				startActivityForResult(intent, 101);
			}
		}
	}
	
	private void setRoute(Route route) {
		captureFieldValue("Location", locationAutoEdit);
		// The location is captured even when there is no route list to update.
		if (listView == null) return;
		selectedRoute = route;
		// A null route leaves selectedRoute null and shows a placeholder route in a hidden list.
		// LocationRoute is captured only for a real route, because its value is read from
		// selectedRoute.id.
		if (route == null) {
			route = new Route(true);
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			captureFieldValue("LocationRoute", listView);
		}
		listView.setAdapter(new Route.RouteAdapter(getActivity().getApplicationContext(), route));
	}

	/**
	 * Maps the default, active and saved states to neutral, orange and blue backgrounds. Views of
	 * any other type, and a null view, are left unchanged.
	 */
	private void applyFieldState(FieldState state) {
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
		ArrayList<String> packages = new ArrayList<>();
		packages.add(trackingNo);
		trackingNumbers.clear();
		trackingNumbers.add(trackingNo);
		loadPackages(packages);
	}

	private void recordStatusChange(String newState, long receiptInternalId){
		long id;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date today = new Date();
		// The timestamp is 1000 ms, one second, past the current time. The same string is used for
		// both date and statuschangeddate.
		Date tomorrow = new Date(today.getTime() + (1000 * 1));
		String dateString = dateFormatter.format(tomorrow);
		ContentValues deliveryCV = new ContentValues();
		deliveryCV.put("receipt_internalid", receiptInternalId);
		deliveryCV.put("date", dateString);
		deliveryCV.put("id", hasDelivery(receiptInternalId));
		deliveryCV.put("statuscode", newState);
		deliveryCV.put("statuschangeddate", dateString);
		deliveryCV.put("statuschangedby", SecureStorage.charsToString(SecureStorage.readSecret(getActivity().getApplicationContext(), "username").getChars()));
		// The new delivery id is needed first: the update below links every change row for this
		// receipt that has no deliveryid yet to it.
		id = DatabaseManager.receiptsDb.insert("delivery", null, deliveryCV);
		deliveryCV.clear();
		deliveryCV.put("deliveryid", id);
		DatabaseManager.receiptsDb.update("changes", deliveryCV, "receipt_internalid = ? AND deliveryid IS NULL", new String[] {String.valueOf(receiptInternalId)});
	}
	
	private void captureFieldValue(String fieldName, View view) {
		// Nothing is captured while scanPaused, so programmatic updates during that time change no
		// field state.
		if (scanPaused) return;
		FieldState field = fieldStates.get(fieldName);
		String value = "";
		if ((view instanceof EditText) || (view instanceof AutoCompleteTextView)) {
			EditText text = (EditText)view;
			value = text.getText().toString();
			// Text equal to the value loaded from the package is not a change, so the field stays
			// unmarked and putIfChanged leaves its column out.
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
			value = spinner.getSelectedItem().toString();
		} else {
			if ((view != null) && (view.equals(listView))) {
				value = Integer.toString(selectedRoute.id);
			}
		}
		// A field seen for the first time counts as changed only when it holds a value. A field
		// already tracked is always marked changed once captured.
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
		field.state = FieldState.STATE_ACTIVE;
		field.view = view;
		if (field.label == null) {
			field.label = "";
		}
		// Backgrounds are recoloured only while scanDisabled. Otherwise the state is recorded
		// without touching the view.
		if (scanDisabled) {
			applyFieldState(field);
		}
		fieldStates.put(fieldName, field);
	}
	
	private void setFieldValue(String fieldName, View view, String value) {
		FieldState field = fieldStates.get(fieldName);
		if (field == null) {
			field = new FieldState();
			field.label = value;
			field.view = view;
		} else {
			if (field.state == FieldState.STATE_DEFAULT)
				if (!field.label.equals(value)) {
					// Two loads disagree here, e.g. one package has recipient "Ann" and the next
					// "Bob". The field is then marked saved and its value blanked, so a
					// multi-package edit shows an empty field rather than either value.
					field.state = FieldState.STATE_SAVED;
					field.label = "";
					value = "";
				}
			if (scanDisabled) {
				applyFieldState(field);
			}
		}
		field.value = value;
		fieldStates.put(fieldName, field);
	}
	
	private void loadPackages(ArrayList<String> packages) {
		// Packages are read only when scanning is enabled or no field has been recorded yet.
		// Otherwise only the replay below runs, over the states already held.
		if ((!scanDisabled) || (fieldStates.size() == 0)) {
			for (int i=0; i<packages.size(); i++) {
				String trackingNo = packages.get(i);
				Cursor cursor = null;
				String receiptId = "";
				// An internal number is looked up by receipt id after its prefix is stripped. Any
				// other value is looked up by tracking number. The outer join yields location and
				// route ids of 0 when no location row exists.
				if (TrackingNumber.hasInternalPrefix(trackingNo)) {
					trackingNo = TrackingNumber.stripInternalPrefix(trackingNo);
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
							location = DeliveryLocation.findById(cursor.getInt(cursor.getColumnIndexOrThrow("locationid")));
							// use the known location's text when there is one
							if (location != null) {
								setFieldValue("Location", getActivity().findViewById(fieldIds.get("Location")), location.toString());
							} else {
								// otherwise the text from the packages table
								setFieldValue("Location", getActivity().findViewById(fieldIds.get("Location")), cursor.getString(cursor.getColumnIndexOrThrow("recipient_location")));
							}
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
					cursor.close();
				}
				// The receipt, contact and custom field tables are read only when a package row
				// was found.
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
								// Charges are stored in hundredths: 1250 becomes "12.50". The
								// pattern "0.00###" keeps at least two and at most five decimals,
								// so 3.14159 stays "3.14159".
								String chargeAmount = moneyFormat.format(subCursor.getDouble(subCursor.getColumnIndexOrThrow("charges")) / 100);
								setFieldValue("Charges", getActivity().findViewById(fieldIds.get("Charges")), chargeAmount);
								if (chargeByWeight == 1) {
									setFieldValue("OverrideCharge", getActivity().findViewById(R.id.chargesEditCheckbox), subCursor.getString(subCursor.getColumnIndexOrThrow("overridecharge")));
								}
							}
							if (fieldIds.containsKey("Weight")) {
								// Weight is not scaled, so a stored 2 shows as "2.00".
								String weightAmount = moneyFormat.format(subCursor.getDouble(subCursor.getColumnIndexOrThrow("weight")));
								setFieldValue("Weight", getActivity().findViewById(fieldIds.get("Weight")), weightAmount);
							}
							if (fieldIds.containsKey("EMail")) {
								// Each email row goes through setFieldValue, so a second email
								// with different content blanks the field just as a differing
								// package would.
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
						subCursor.close();
						contactCursor.close();
					}
					// A receipt with no cell contact still records an empty value, so a package
					// without one counts as differing from one that has it.
					if (fieldIds.containsKey("Cell") && !foundCell) {
						setFieldValue("Cell", getActivity().findViewById(fieldIds.get("Cell")), "");
					}
					// Same for email: no email contact records an empty value.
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
							// My List and My List2 have fixed controls. Any other name is matched
							// against the user fields, and UserField6 and UserField7 hold dates
							// that are reformatted for display.
							if ((fieldName.equals("My List")) && (fieldIds.containsKey("My List"))) {
								setFieldValue("My List", getActivity().findViewById(fieldIds.get("My List")), customFieldCursor.getString(valueIndex));
							} else if ((fieldName.equals("My List2")) && (fieldIds.containsKey("My List2"))) {
								setFieldValue("My List2", getActivity().findViewById(fieldIds.get("My List2")), customFieldCursor.getString(valueIndex));
							} else {
								Set<String> set = userFieldIds.keySet();
								Iterator<String> iter = set.iterator();
								while (iter.hasNext()) {
									String name = iter.next();
									if (name.equals(fieldName)) {
										String value = customFieldCursor.getString(valueIndex);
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
						customFieldCursor.close();
					}
				}
			}
		}

		// Notes, and the tracking field text, are loaded only for a single package. An internal
		// number leaves the tracking field as it is.
		if (packages.size() == 1) {
            PackageRecord pkg;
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
		
		Iterator<Map.Entry<String, FieldState>> iter = fieldStates.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, FieldState> entry  = iter.next();
			FieldState field = entry.getValue();
			// While scanDisabled, fields marked saved (values that differ between the loaded
			// packages) are left on screen as they are. All other fields are written back to their
			// views.
			if (!scanDisabled || field.state != FieldState.STATE_SAVED) {
				String fieldName = entry.getKey();
				if (fieldName.equals("LocationRoute")) {
					selectedRoute = Route.findById(Integer.parseInt(field.value));
					setRoute(selectedRoute);
				} else if (fieldName.equals("Carrier")) {
					// The pending Service value is parked in serviceSpinner's tag so loadServices
					// can select it once the carrier's services are loaded. If a tag is already
					// waiting, the services are not reloaded here.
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
							// setSelection to the position already selected does not fire
							// onItemSelected, so the services for an unchanged carrier are loaded
							// directly, without capturing.
							if ((carrierSpinner.getSelectedItemId() == i) && (loadDependant)) {
								loadServices((Carrier)carrierSpinner.getSelectedItem(), false);
							}
							carrierSpinner.setSelection(i);
						}
					}
				} else if (field.view instanceof AutoCompleteTextView) {
					AutoCompleteTextView auto = (AutoCompleteTextView)field.view;
					auto.setBackgroundResource(R.drawable.editbox_background);
					auto.setText(field.value);
					// The dropdown is closed so setting the text here does not leave suggestions
					// open.
					auto.dismissDropDown();
				} else if (field.view instanceof EditText) {
					EditText text = (EditText)field.view;
					text.setBackgroundResource(R.drawable.editbox_background);
					text.setText(field.value);
				} else if (field.view instanceof Spinner) {
					Spinner spinner = (Spinner)field.view;
					for (int i=0; i<spinner.getCount(); i++) {
						if (spinner.getItemAtPosition(i).equals(field.value)) {
							spinner.setSelection(i);
							break;
						}
					}
				} else if (field.view instanceof CheckBox) {
					CheckBox box = (CheckBox)field.view;
					box.setChecked(field.value.equals("1"));
				}
				// The recipient is rebuilt holding only the name.
				if (fieldName.equals("Recipient Name")) {
					recipient = new Recipient();
					recipient.name = field.value;
				}
			}
		}
		
		// After loading, the screen switches to modify: the button text, the title and mode 4.
		Resources resources = getResources();
		receiveButton.setText(resources.getString(R.string.receive_modify_package));
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		ActionBar bar = activity.getSupportActionBar();
		bar.setTitle(resources.getString(R.string.common_modify));
		a(false);
		mode = 4;
	}
}
