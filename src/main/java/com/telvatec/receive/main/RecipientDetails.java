/*
 * Activity with a form for adding, modifying or deleting one row of the "recipients" table in
 * DatabaseManager.mainDb. onCreate binds every view, reads the recipient number from the launching
 * intent and the customer id from shared preferences, then calls setupForm. setupForm builds the
 * state spinner and, for a positive recipient number, loads that row into the fields. It then
 * wires the buttons. Save either updates the row or inserts a new one, writes a row to the
 * "changes" table and closes the activity. Delete removes the row and writes a "delete" change
 * only for rows whose fromhandheld value is 0.
 */
package com.telvatec.receive.main;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.SettingsBundle;
import com.telvatec.sqbx.utilities.StateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipientDetails extends ActionBarActivity{
	
	EditText companyEdit;
	EditText departmentEdit;
	EditText costCenterEdit;
	EditText address1Edit;
	EditText address2Edit;
	EditText cityEdit;
	Spinner stateSpinner;
	EditText zipEdit;
	EditText phoneEdit;
	EditText faxEdit;
	EditText recipientIdEdit;
	EditText mailboxNoEdit;
	EditText classificationEdit;
	CheckBox sendEmailCheck;
	CheckBox sendSmsCheck;
	
	/**
	 * Recipient number from the intent extra; 0 means a new recipient. After a successful insert
	 * it holds the new row id, so it is the key written into the "changes" row.
	 */
	Integer recipientNo;
	/**
	 * Holds the values loaded from the database, or an empty bundle when no row was loaded; the
	 * delete handler reads its fromhandheld value.
	 */
	SettingsBundle recipientData;
    /**
     * Customer number read from shared preferences (0 when absent) and copied into every "changes"
     * row this screen writes.
     */
    int customerId;
    /**
     * Reset to 0 in onCreate and overwritten with the loaded row's fromhandheld value.
     */
    int handheldFlag;
    
    SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * Created in onCreate; onPause asks it to dismiss its menu.
	 */
	MenuController lifecycleHelper;

    Button addButton;
	Button cancelButton;
	Button deleteButton;

	TextView nameLabel;
	TextView emailLabel;
	TextView cellLabel;
	TextView locationLabel;
	TextView companyLabel;
	TextView departmentLabel;
	TextView costCenterLabel;
	TextView address1Label;
	TextView address2Label;
	TextView cityLabel;
	TextView stateLabel;
	TextView zipLabel;
	TextView phoneLabel;
	TextView faxLabel;
	TextView recipientIdLabel;
	TextView mailboxNoLabel;
	TextView classificationLabel;
	TextView sendEmailLabel;
	TextView sendSmsLabel;

    EditText nameEdit;
	EditText emailEdit;
	EditText cellEdit;
	AutoCompleteTextView locationEdit;

    //function to setup form for either a new or an existing recipient
    private void setupForm()
    {
    	Resources resources = getResources();
    	
    	//create state spinner
    	List<StateItem> stateList = new ArrayList<StateItem>();
    	// Keys 0 to 51 are the spinner positions. Key 0 maps to an empty string, so a recipient
    	// with no state, or an unmatched state, shows a blank first entry.
    	Map<Integer, String> stateMap = new HashMap<Integer, String>();
    	stateMap.put(0, "");
		stateMap.put(1, "AL");
		stateMap.put(2, "AK");
		stateMap.put(3, "AR");
		stateMap.put(4, "AZ");
		stateMap.put(5, "CA");
		stateMap.put(6, "CO");
		stateMap.put(7, "CT");
		stateMap.put(8, "DC");
		stateMap.put(9, "DE");
		stateMap.put(10, "FL");
		stateMap.put(11, "GA");
		stateMap.put(12, "HI");
		stateMap.put(13, "ID");
		stateMap.put(14, "IL");
		stateMap.put(15, "IN");
		stateMap.put(16, "IA");
		stateMap.put(17, "KS");
		stateMap.put(18, "KY");
		stateMap.put(19, "LA");
		stateMap.put(20, "ME");
		stateMap.put(21, "MD");
		stateMap.put(22, "MA");
		stateMap.put(23, "MI");
		stateMap.put(24, "MN");
		stateMap.put(25, "MS");
		stateMap.put(26, "MO");
		stateMap.put(27, "MT");
		stateMap.put(28, "NE");
		stateMap.put(29, "NV");
		stateMap.put(30, "NH");
		stateMap.put(31, "NJ");
		stateMap.put(32, "NM");
		stateMap.put(33, "NY");
		stateMap.put(34, "NC");
		stateMap.put(35, "ND");
		stateMap.put(36, "OH");
		stateMap.put(37, "OK");
		stateMap.put(38, "OR");
		stateMap.put(39, "PA");
		stateMap.put(40, "RI");
		stateMap.put(41, "SC");
		stateMap.put(42, "SD");
		stateMap.put(43, "TN");
		stateMap.put(44, "TX");
		stateMap.put(45, "UT");
		stateMap.put(46, "VT");
		stateMap.put(47, "VA");
		stateMap.put(48, "WA");
		stateMap.put(49, "WV");
		stateMap.put(50, "WI");
		stateMap.put(51, "WY");
		
		// Adds items in key order, so the spinner position of each item equals its map key:
		// position 5 holds the item built from key 5.
		for(int e=0; e<52; e++){
			stateList.add(new StateItem(stateMap.get(e), e));
		}
		
		// The adapter is built on the application context and renders each item with the
		// spinner_item layout.
		ArrayAdapter<StateItem> stateAdapter = new ArrayAdapter<StateItem>(getApplicationContext(), R.layout.spinner_item, stateList);
		stateSpinner.setAdapter(stateAdapter);
    	
    	//get recipient data
    	if (recipientNo > 0){
    		// The selection is by recipientno and the result is sorted by recipientname; if
    		// several rows came back, the loop below would leave the last one in recipientData.
    		Cursor recipientCursor = DatabaseManager.mainDb.query("recipients", null, "recipientno = ?", new String[] {recipientNo.toString()}, null, null, "recipientname");
            // A null or empty cursor falls to the else branch, which leaves the form blank and
            // hides Delete while recipientNo keeps its positive value.
            if (recipientCursor != null && recipientCursor.moveToFirst()) {
      			while (!recipientCursor.isAfterLast())
    	    	{
    	    		recipientData = new SettingsBundle();
   
    	    		recipientData.setRecipientName(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientname")));
    	    		recipientData.setRecipientEmail(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientemail")));
    	    		recipientData.setRecipientCell(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientcell")));
    	    		recipientData.setRecipientNo(recipientCursor.getInt(recipientCursor.getColumnIndexOrThrow("recipientno")));
    	    		recipientData.setFromHandheld(recipientCursor.getInt(recipientCursor.getColumnIndexOrThrow("fromhandheld")));
    	    		recipientData.setRecipientLocation(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientlocation")));
    	    		recipientData.setRecipientCompany(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientcompany")));
    	    		recipientData.setCostCenter(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("costcenter")));
    	    		recipientData.setDepartment(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("department")));
    	    		recipientData.setRecipientAddress1(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientaddress1")));
    	    		recipientData.setRecipientAddress2(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientaddress2")));
    	    		recipientData.setRecipientCity(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientcity")));
    	    		recipientData.setRecipientState(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientstate")));
    	    		recipientData.setRecipientZip(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientzip")));
    	    		recipientData.setRecipientPhone(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientphone")));
    	    		recipientData.setRecipientFax(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("recipientfax")));
    	    		recipientData.setImportCode(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("importcode")));
    	    		recipientData.setMailboxNo(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("mailboxno")));
    	    		recipientData.setClassification(recipientCursor.getString(recipientCursor.getColumnIndexOrThrow("classification")));
    	    		recipientData.setSendEmail(recipientCursor.getInt(recipientCursor.getColumnIndexOrThrow("sendemail")));
    	    		recipientData.setSendSms(recipientCursor.getInt(recipientCursor.getColumnIndexOrThrow("sendsms")));
    	    		recipientData.setFromHandheld(recipientCursor.getInt(recipientCursor.getColumnIndexOrThrow("fromhandheld")));
    	    		
    	    		// Takes the number stored in the row itself, so later update and delete
    	    		// statements use the database value.
    	    		recipientNo = recipientData.getRecipientNo();
    	    		handheldFlag = recipientData.getFromHandheld();
    	    		
    	    		recipientCursor.moveToNext();
    	    	}
    			recipientCursor.close();
    			
    			//populate the view with data for existing recipient
    			addButton.setText(resources.getString(R.string.common_modify));
    			nameEdit.setText(recipientData.getRecipientName());
    			emailEdit.setText(recipientData.getRecipientEmail());
    			cellEdit.setText(recipientData.getRecipientCell());
    			locationEdit.setText(recipientData.getRecipientLocation());
    			companyEdit.setText(recipientData.getRecipientCompany());
    			departmentEdit.setText(recipientData.getDepartment());
    			costCenterEdit.setText(recipientData.getCostCenter());
    			address1Edit.setText(recipientData.getRecipientAddress1());
    			address2Edit.setText(recipientData.getRecipientAddress2());
    			cityEdit.setText(recipientData.getRecipientCity());
    			// The matching index is used directly as the spinner position, which relies on
    			// these values coming back in the same key order that stateList was built in.
    			List<String> stateValues =  new ArrayList<String>(stateMap.values());
    			int stateSelect=0;
    			for (int g=0; g<52; g++){
    				// The comparison ignores case, so a stored "ca" selects "CA". A null stored
    				// state matches nothing and the selection stays at 0. The loop stops at the
    				// first match.
    				if (stateValues.get(g).equalsIgnoreCase(recipientData.getRecipientState())){
    					stateSelect = g;
    					break;
    				}
    			}
    			stateSpinner.setSelection(stateSelect);
    			zipEdit.setText(recipientData.getRecipientZip());
    			phoneEdit.setText(recipientData.getRecipientPhone());
    			faxEdit.setText(recipientData.getRecipientFax());
    			recipientIdEdit.setText(recipientData.getImportCode());
    			mailboxNoEdit.setText(recipientData.getMailboxNo());
    			classificationEdit.setText(recipientData.getClassification());
    			
    			boolean emailFlag = false;
    			// Flags are stored as integers; only exactly 1 checks the box, and any other value
    			// leaves it unchecked.
    			if (recipientData.getSendEmail() == 1){
    				emailFlag = true;
    			}   			
    			sendEmailCheck.setChecked(emailFlag);
    			
    			boolean smsFlag = false;
    			if (recipientData.getSendSms() == 1){
    				smsFlag = true;
    			}   			
    			sendSmsCheck.setChecked(smsFlag);
    		}
            else{
      			if (recipientCursor != null) {
      				recipientCursor.close();
      			}
      			recipientData = new SettingsBundle();
      			deleteButton.setVisibility(View.GONE);
       		}
    		 
    	}
    	else{
    		// New recipient: starts from an empty bundle and hides Delete, because there is no row
    		// to remove.
    		recipientData = new SettingsBundle();
    		deleteButton.setVisibility(View.GONE);
    	}
    	
    	//setup for autocomplete of delivery location
        AutocompleteSetup locationAutocomplete = new AutocompleteSetup(1, locationEdit);
        // The selection callback is empty, so choosing a suggestion only fills the text. The
        // location id is resolved from that text when the form is saved.
        locationAutocomplete.setListener(new AutocompleteSetup.SelectionListener() {
			@Override
			public void onValueSelected(Object value, int position) {}
		});
        locationAutocomplete.setupView(this);
    	
    	//add listener for adding recipient button
    	addButton.setOnClickListener(new OnClickListener() {
		    // Saves the form. Nothing is written and no message is shown unless the name has
		    // non-blank text after trimming.
		    public void onClick(View v) {  
		    	
		    	//check to be sure that the recipient name has been entered
		    	if (nameEdit.getText() != null){
		    		if (!nameEdit.getText().toString().trim().equals(new String(""))){
		    	
		    			try{
		    	    	   			
		    				//create content list for inserting or updating recipients in database
		    				ContentValues newRecipientValue = new ContentValues();
		    				// Each field is stored as its current text, with an empty string used
		    				// if toString gave null.
		    				newRecipientValue.put("recipientname", nameEdit.getText().toString() != null ? nameEdit.getText().toString() : "");
		    				newRecipientValue.put("recipientemail", emailEdit.getText().toString() != null ? emailEdit.getText().toString() : "");
		    				newRecipientValue.put("recipientcell", cellEdit.getText().toString() != null ? cellEdit.getText().toString() : "");
		    				newRecipientValue.put("recipientlocation", locationEdit.getText().toString() != null ? locationEdit.getText().toString() : "");
		    				newRecipientValue.put("recipientcompany", companyEdit.getText().toString() != null ? companyEdit.getText().toString() : "");
		    				newRecipientValue.put("department", departmentEdit.getText().toString() != null ? departmentEdit.getText().toString() : "");
		    				newRecipientValue.put("costcenter", costCenterEdit.getText().toString() != null ? costCenterEdit.getText().toString() : "");
		    				newRecipientValue.put("recipientaddress1", address1Edit.getText().toString() != null ? address1Edit.getText().toString() : "");
		    				newRecipientValue.put("recipientaddress2", address2Edit.getText().toString() != null ? address2Edit.getText().toString() : "");
		    				newRecipientValue.put("recipientcity", cityEdit.getText().toString() != null ? cityEdit.getText().toString() : "");
		    				// The stored state is the selected StateItem's toString result;
		    				// position 0 gives whatever that item renders for the empty string.
		    				newRecipientValue.put("recipientstate", stateSpinner.getSelectedItem().toString() != null ? stateSpinner.getSelectedItem().toString() : "");
		    				newRecipientValue.put("recipientzip", zipEdit.getText().toString() != null ? zipEdit.getText().toString() : "");
		    				newRecipientValue.put("recipientphone", phoneEdit.getText().toString() != null ? phoneEdit.getText().toString() : "");
		    				newRecipientValue.put("recipientfax", faxEdit.getText().toString() != null ? faxEdit.getText().toString() : "");
		    				newRecipientValue.put("importcode", recipientIdEdit.getText().toString() != null ? recipientIdEdit.getText().toString() : "");
		    				newRecipientValue.put("mailboxno", mailboxNoEdit.getText().toString() != null ? mailboxNoEdit.getText().toString() : "");
		    				newRecipientValue.put("classification", classificationEdit.getText().toString() != null ? classificationEdit.getText().toString() : "");
		    				
		    				int deliveryLocationId=0;
		    				Cursor deliveryLocationCursor = null;
		    				try{
		    					// The location text is read as "name: description" and split at
		    					// the first colon into at most two parts. "Dock A: North wing"
		    					// gives the name "Dock A" and, after dropping the first character
		    					// of the rest, the description "North wing". Text with no colon
		    					// gives the whole text as the name and an empty description, and
		    					// "Dock A:" gives an empty description.
		    					String searchString = locationEdit.getText().toString();
		    					String[] result = searchString.split("\\:", 2);
		    					String deliveryLocationName="";
		    					String deliveryLocationDesc="";
		    					if (result != null){
		    						deliveryLocationName = result[0];
		    						deliveryLocationDesc = result.length > 1 && result[1].length() > 0 ? result[1].substring(1) : "";
		    					}   	    			
		    					// Both name and description must match exactly. When several rows
		    					// match, the smallest lft value wins because of the ascending
		    					// sort.
		    					deliveryLocationCursor = DatabaseManager.mainDb.query("deliverylocations", null, "deliverylocationname = ? AND " +
		    							"deliverylocationdesc = ?", new String[] {deliveryLocationName, deliveryLocationDesc}, null, null, "lft ASC");
		    					deliveryLocationCursor.moveToFirst();
		    					// No matching location stores locationid 0.
		    					deliveryLocationId = !deliveryLocationCursor.isAfterLast() ? deliveryLocationCursor.getInt(deliveryLocationCursor.getColumnIndexOrThrow("deliverylocationid")) : 0;
			    			}
			    			finally{
			    				// The cursor is closed even if the query or column lookup throws.
			    				if (deliveryLocationCursor != null){
			    					deliveryLocationCursor.close();
			    				}
			    			}
		    				newRecipientValue.put("locationid", deliveryLocationId);
		    				
		    				int emailFlag = sendEmailCheck.isChecked() ? 1 : 0;
		    				int smsFlag = sendSmsCheck.isChecked() ? 1 : 0;
		    				
		    				newRecipientValue.put("sendemail", emailFlag);
		    				newRecipientValue.put("sendsms", smsFlag);
		    				
		    				//check if adding new recipient for updating an existing one
		    				if (recipientNo > 0){	
		    					newRecipientValue.put("recipientno", recipientNo);	    	
		    	    			DatabaseManager.mainDb.update("recipients", newRecipientValue, "recipientno = ?", new String[] {"" + recipientNo});
		    				}
		    				else{	    					
		    					newRecipientValue.put("fromhandheld", 1);
		    					long insertId = DatabaseManager.mainDb.insert("recipients", null, newRecipientValue);	    	    			
		    					// insert reports failure as -1 rather than throwing. Turning that
		    					// into an SQLException routes it to the catch below, so finish is
		    					// skipped and the form stays open.
		    					if (insertId == -1) {
		    						throw new SQLException("Insert into recipients failed");
		    					}
		    	    			// The row id is narrowed to int so that it can be stored in
		    	    			// recipientNo and logged as changedid.
		    	    			recipientNo = (int)insertId;
		    				}
		    				
		    				//add entry to changes table
		    				ContentValues changesValue = new ContentValues();
		        			// The change record for an add or modify leaves field, value and
		        			// oldvalue empty; the delete handler writes "delete" in value instead.
		        			changesValue.put("customerno", customerId);
		        			changesValue.put("changedid", recipientNo);
		        			changesValue.put("tablename", "recipients");
		        			changesValue.put("field", "");
		        			changesValue.put("value", "");
		        			changesValue.put("oldvalue", "");
		        			DatabaseManager.mainDb.insert("changes", null, changesValue);
		        			
		    				// The activity closes only after the recipient write and the change
		    				// record both complete without an exception.
		    				finish();
		    			}
		    			catch (SQLException sqle){
		    				
		    				// A failure is only logged: nothing is shown to the user, and the
		    				// entered values remain on screen.
		    				AppLogger.logInfo("Action: Failed to open database" + sqle.toString());
		    	    	}
		    	    	
		    		}	    		
		    	}
		    }
    	});
    	
    	//add listener for delete recipient button
    	deleteButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {  
		    	
		    	// Only a positive number has a row to delete; the button is already hidden for new
		    	// recipients.
		    	if (recipientNo > 0){	
		    		
		    		try{
		        		DatabaseManager.mainDb.delete("recipients", "recipientno = ?", new String[] {"" + recipientNo});
		        		
		        		//add entry for deletion to changes table
		        		if (recipientData.getFromHandheld() == 0){ 			 
		        			ContentValues changesValue = new ContentValues();
		                	changesValue.put("customerno", customerId);
		        			changesValue.put("changedid", recipientNo);
		        			changesValue.put("tablename", "recipients");
		        			changesValue.put("field", "");
		        			changesValue.put("value", "delete");
		        			changesValue.put("oldvalue", "");
		        			DatabaseManager.mainDb.insert("changes", null, changesValue);
		        		}
		        		
		        		// Reached only when the delete, and any change insert, did not throw an
		        		// SQLException.
		        		finish();
	        		}
	    			catch (SQLException sqle){
	    				
	    				AppLogger.logInfo("Action: Failed to open database" + sqle.toString());
	    	    	}
	    		}
		    }
    	});
    	
    	//add listener for cancel button to exit form
    	cancelButton.setOnClickListener(new OnClickListener() {
		    // Leaves the form without saving anything.
		    public void onClick(View v) {   	
		    	finish();
		    }
    	});
    	
    }
    

    /**
     * All views must be bound, and recipientNo and customerId read, before setupForm runs, because
     * setupForm reads these fields at once and its listeners use them later.
     */
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        super.onCreate(savedInstanceState);
        
        //set the window to not allow screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);       
        
        //setup views
    	setContentView(R.layout.recipient_details);
	    //view for buttons
		addButton = (Button) findViewById(R.id.addrecipient);
		// Removing the transformation method keeps the button text exactly as given instead of the
		// theme's default transformation, such as all caps.
		addButton.setTransformationMethod(null);
		addButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		cancelButton = (Button) findViewById(R.id.cancelrecipient);
		cancelButton.setTransformationMethod(null);
		cancelButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		deleteButton = (Button) findViewById(R.id.deleterecipient);
		deleteButton.setTransformationMethod(null);
		deleteButton.setBackgroundResource(R.drawable.btn_default_holo_light);

	    //view for field labels
	    nameLabel = (TextView) findViewById(R.id.recipientNameTxt);
	    nameEdit = (EditText) findViewById(R.id.recipientName);
	    nameEdit.setBackgroundResource(R.drawable.editbox_background);

	    emailLabel = (TextView) findViewById(R.id.recipientEmailTxt);
	    emailEdit = (EditText) findViewById(R.id.recipientEmail);
	    emailEdit.setBackgroundResource(R.drawable.editbox_background);

	    cellLabel = (TextView) findViewById(R.id.recipientCellTxt);
		cellEdit = (EditText) findViewById(R.id.recipientCell);
		cellEdit.setBackgroundResource(R.drawable.editbox_background);

		locationLabel = (TextView) findViewById(R.id.recipientLocationTxt);
		companyLabel = (TextView) findViewById(R.id.recipientCompanyTxt);
		departmentLabel = (TextView) findViewById(R.id.recipientDepartmentTxt);
		costCenterLabel = (TextView) findViewById(R.id.recipientCostCenterTxt);
		address1Label = (TextView) findViewById(R.id.recipientAddress1Txt);
		address2Label = (TextView) findViewById(R.id.recipientAddress2Txt);
		cityLabel = (TextView) findViewById(R.id.recipientCityTxt);
		stateLabel = (TextView) findViewById(R.id.recipientStateTxt);
		zipLabel = (TextView) findViewById(R.id.recipientZipTxt);
		phoneLabel = (TextView) findViewById(R.id.recipientPhoneTxt);
		faxLabel = (TextView) findViewById(R.id.recipientFaxTxt);
		recipientIdLabel = (TextView) findViewById(R.id.recipientRecipientIDTxt);
		mailboxNoLabel = (TextView) findViewById(R.id.recipientMailboxNoTxt);
		classificationLabel = (TextView) findViewById(R.id.recipientClassificationTxt);
		sendEmailLabel = (TextView) findViewById(R.id.recipientSendEmailTxt);
		sendSmsLabel = (TextView) findViewById(R.id.recipientSendSMSTxt);
	    
	    nameEdit = (EditText) findViewById(R.id.recipientName);
	    nameEdit.setBackgroundResource(R.drawable.editbox_background);
	    emailEdit = (EditText) findViewById(R.id.recipientEmail);
	    emailEdit.setBackgroundResource(R.drawable.editbox_background);
	    cellEdit = (EditText) findViewById(R.id.recipientCell);
	    cellEdit.setBackgroundResource(R.drawable.editbox_background);
	    locationEdit = (AutoCompleteTextView) findViewById(R.id.recipientLocation);
	    locationEdit.setBackgroundResource(R.drawable.editbox_background);
	    companyEdit = (EditText) findViewById(R.id.recipientCompany);
	    companyEdit.setBackgroundResource(R.drawable.editbox_background);
	    departmentEdit = (EditText) findViewById(R.id.recipientDepartment);
	    departmentEdit.setBackgroundResource(R.drawable.editbox_background);
	    costCenterEdit = (EditText) findViewById(R.id.recipientCostCenter);
	    costCenterEdit.setBackgroundResource(R.drawable.editbox_background);
	    address1Edit = (EditText) findViewById(R.id.recipientAddress1);
	    address1Edit.setBackgroundResource(R.drawable.editbox_background);
	    address2Edit = (EditText) findViewById(R.id.recipientAddress2);
	    address2Edit.setBackgroundResource(R.drawable.editbox_background);
	    cityEdit = (EditText) findViewById(R.id.recipientCity);
	    cityEdit.setBackgroundResource(R.drawable.editbox_background);
	    stateSpinner = (Spinner) findViewById(R.id.recipientState);
	    stateSpinner.setBackgroundResource(R.drawable.spinner_background);
	    zipEdit = (EditText) findViewById(R.id.recipientZip);
	    zipEdit.setBackgroundResource(R.drawable.editbox_background);
	    phoneEdit = (EditText) findViewById(R.id.recipientPhone);
	    phoneEdit.setBackgroundResource(R.drawable.editbox_background);
	    faxEdit = (EditText) findViewById(R.id.recipientFax);
	    faxEdit.setBackgroundResource(R.drawable.editbox_background);
	    recipientIdEdit = (EditText) findViewById(R.id.recipientRecipientID);
	    recipientIdEdit.setBackgroundResource(R.drawable.editbox_background);
	    mailboxNoEdit = (EditText) findViewById(R.id.recipientMailboxNo);
	    mailboxNoEdit.setBackgroundResource(R.drawable.editbox_background);
	    classificationEdit = (EditText) findViewById(R.id.recipientClassification);
	    classificationEdit.setBackgroundResource(R.drawable.editbox_background);
	    sendEmailCheck = (CheckBox) findViewById(R.id.recipientSendEmail);
	    sendSmsCheck = (CheckBox) findViewById(R.id.recipientSendSMS);
	    
		//get intent extras and load general and preference settings
        recipientNo = getIntent().getIntExtra("recipientno", 0);
		handheldFlag = 0;
		prefs = getSharedPreferences("com.telvatec.sqbx", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		customerId = prefs.getInt("customerId", 0);
		
        //setup lifecycle helper for controlling menu
		lifecycleHelper = new MenuController();
		lifecycleHelper.setupSimple(this, true);
		
        //create action bar
		getSupportActionBar().setTitle(getResources().getString(R.string.recipients_recipient));
		// Shows the up arrow; onOptionsItemSelected handles it by closing the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
        //setup form
        setupForm();
    
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
	{
    	// Home (up) closes the form without saving, like the cancel button. Other items go to the
    	// superclass.
    	switch (item.getItemId()) {
    
    		//action bar home selected
    	    case android.R.id.home:
    	    	finish();
    	    	return true;  	    	
    	    
    	    default:
    	        return super.onOptionsItemSelected(item);
    	}
	}
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Guards against onPause running before onCreate has created the helper.
        if (lifecycleHelper != null) {
        	lifecycleHelper.dismissMenu();
        }
    }
  
}
