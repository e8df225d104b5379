/*
 * Shows one sender record from the senders table as an editable form for adding, changing or
 * deleting it. onCreate binds the views, reads the senderId extra and the stored customer number,
 * then calls populateForm. populateForm fills a state spinner, loads the matching row when the id
 * is positive, and wires the buttons. The save and delete listeners write to senders, add a row to
 * the changes table, then finish. When the table lacks the company and address columns, those
 * fields and their labels are hidden, and that hidden state later tells save to leave those
 * columns out of the written values.
 */
package com.telvatec.receive.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.ShipmentDetails;
import com.telvatec.sqbx.utilities.StateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SenderDetails extends ActionBarActivity {

  TextView nameLabel;
  EditText nameField;
  TextView emailLabel;
  EditText emailField;
  TextView cellLabel;
  EditText cellField;
  TextView companyLabel;
  EditText companyField;
  TextView address1Label;
  EditText address1Field;
  TextView address2Label;
  EditText address2Field;
  TextView cityLabel;
  EditText cityField;
  TextView stateLabel;
  Spinner stateSpinner;
  TextView zipLabel;
  EditText zipField;

  Button addButton;
  Button cancelButton;
  Button deleteButton;

  /**
   * Row key of the sender being edited, where 0 means a new entry. After a successful insert it
   * holds the new row id, which the changes row then records.
   */
  Integer senderNo;
  /**
   * Filled from the loaded row, or left blank for new or missing entries. populateForm sets it on
   * every path, so the delete listener can always read its fromhandheld flag.
   */
  ShipmentDetails sender;

  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;
  /**
   * Read from the customerId preference, 0 when that preference is absent, and written into every
   * changes row this form adds.
   */
  int customerNo;

  /**
   * Copied from the loaded row and stays 0 for new entries.
   */
  int fromHandheld;

  MenuController activityHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps the window's contents, including the contact details typed here, out of
    // screenshots and off non-secure displays.
    getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
    setContentView(R.layout.sender_details);

    addButton = (Button) findViewById(R.id.addSender);
    // A null transformation method shows the button text as given instead of any all-caps
    // transform the theme would apply.
    addButton.setTransformationMethod(null);
    addButton.setBackgroundResource(R.drawable.btn_default_holo_light);

    cancelButton = (Button) findViewById(R.id.cancelSender);
    cancelButton.setTransformationMethod(null);
    cancelButton.setBackgroundResource(R.drawable.btn_default_holo_light);

    deleteButton = (Button) findViewById(R.id.deleteSender);
    deleteButton.setTransformationMethod(null);
    deleteButton.setBackgroundResource(R.drawable.btn_default_holo_light);

    nameLabel = (TextView) findViewById(R.id.senderNameTxt);
    nameField = (EditText) findViewById(R.id.senderName);
    nameField.setBackgroundResource(R.drawable.editbox_background);
    emailLabel = (TextView) findViewById(R.id.senderEmailTxt);
    emailField = (EditText) findViewById(R.id.senderEmail);
    emailField.setBackgroundResource(R.drawable.editbox_background);
    cellLabel = (TextView) findViewById(R.id.senderCellTxt);
    cellField = (EditText) findViewById(R.id.senderCell);
    cellField.setBackgroundResource(R.drawable.editbox_background);
    companyLabel = (TextView) findViewById(R.id.senderCompanyTxt);
    companyField = (EditText) findViewById(R.id.senderCompany);
    companyField.setBackgroundResource(R.drawable.editbox_background);
    address1Label = (TextView) findViewById(R.id.senderAddress1Txt);
    address1Field = (EditText) findViewById(R.id.senderAddress1);
    address1Field.setBackgroundResource(R.drawable.editbox_background);
    address2Label = (TextView) findViewById(R.id.senderAddress2Txt);
    address2Field = (EditText) findViewById(R.id.senderAddress2);
    address2Field.setBackgroundResource(R.drawable.editbox_background);
    cityLabel = (TextView) findViewById(R.id.senderCityTxt);
    cityField = (EditText) findViewById(R.id.senderCity);
    cityField.setBackgroundResource(R.drawable.editbox_background);
    stateLabel = (TextView) findViewById(R.id.senderStateTxt);
    stateSpinner = (Spinner) findViewById(R.id.senderState);
    stateSpinner.setBackgroundResource(R.drawable.spinner_background);
    zipLabel = (TextView) findViewById(R.id.senderZipTxt);
    zipField = (EditText) findViewById(R.id.senderZip);
    zipField.setBackgroundResource(R.drawable.editbox_background);

    Intent intent = getIntent();
    // A missing extra yields 0, which populateForm treats the same as an explicit new-sender
    // request.
    senderNo = intent.getIntExtra("senderId", 0);
    fromHandheld = 0;

    prefs = this.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
    prefsEditor = prefs.edit();
    customerNo = prefs.getInt("customerId", 0);

    // Set up the activity helper
    activityHelper = new MenuController();
    activityHelper.setupSimple(this, true);

    // Setup action bar home button
    getSupportActionBar().setTitle(getResources().getString(R.string.senders_sender));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Must run after all views are bound, since it fills and hides them and attaches the button
    // listeners.
    populateForm();
  }

  private void populateForm() {
    Resources r = getResources();

    // Spinner entries are built for keys 0 to 51 in order, so an entry's position equals its map
    // key, and the empty string at position 0 means no state selected.
    final ArrayList<StateItem> items = new ArrayList<StateItem>();
    Map<Integer, String> statesMap = new HashMap<Integer, String>();
    statesMap.put(0, "");
    statesMap.put(1, "AL");
    statesMap.put(2, "AK");
    statesMap.put(3, "AR");
    statesMap.put(4, "AZ");
    statesMap.put(5, "CA");
    statesMap.put(6, "CO");
    statesMap.put(7, "CT");
    statesMap.put(8, "DC");
    statesMap.put(9, "DE");
    statesMap.put(10, "FL");
    statesMap.put(11, "GA");
    statesMap.put(12, "HI");
    statesMap.put(13, "ID");
    statesMap.put(14, "IL");
    statesMap.put(15, "IN");
    statesMap.put(16, "IA");
    statesMap.put(17, "KS");
    statesMap.put(18, "KY");
    statesMap.put(19, "LA");
    statesMap.put(20, "ME");
    statesMap.put(21, "MD");
    statesMap.put(22, "MA");
    statesMap.put(23, "MI");
    statesMap.put(24, "MN");
    statesMap.put(25, "MS");
    statesMap.put(26, "MO");
    statesMap.put(27, "MT");
    statesMap.put(28, "NE");
    statesMap.put(29, "NV");
    statesMap.put(30, "NH");
    statesMap.put(31, "NJ");
    statesMap.put(32, "NM");
    statesMap.put(33, "NY");
    statesMap.put(34, "NC");
    statesMap.put(35, "ND");
    statesMap.put(36, "OH");
    statesMap.put(37, "OK");
    statesMap.put(38, "OR");
    statesMap.put(39, "PA");
    statesMap.put(40, "RI");
    statesMap.put(41, "SC");
    statesMap.put(42, "SD");
    statesMap.put(43, "TN");
    statesMap.put(44, "TX");
    statesMap.put(45, "UT");
    statesMap.put(46, "VT");
    statesMap.put(47, "VA");
    statesMap.put(48, "WA");
    statesMap.put(49, "WV");
    statesMap.put(50, "WI");
    statesMap.put(51, "WY");

    for(int i = 0; i < 52; i++){
      items.add(new StateItem(statesMap.get(i), i));
    }

    ArrayAdapter<StateItem> adapter = new ArrayAdapter<StateItem>(getApplicationContext(), R.layout.spinner_item, items);
    stateSpinner.setAdapter(adapter);

    // Get sender information from the database
    Cursor c = null;
    // A positive number means edit mode, which loads that row; otherwise the form is prepared
    // blank for a new sender.
    if(senderNo > 0){
      c = DatabaseManager.mainDb.query("senders", null, "senderno = ?",
          new String[] {senderNo.toString()}, null, null, "sendername");
      if (c != null && c.moveToFirst()) {
        // The query filters on the row key, so at most one row is expected; if more came back, the
        // last would win because each pass replaces sender.
        while (c.isAfterLast() == false) {
          sender = new ShipmentDetails();
          sender.setContactName(c.getString(c.getColumnIndexOrThrow("sendername")));
          sender.setEmail(c.getString(c.getColumnIndexOrThrow("senderemail")));
          sender.setPhone(c.getString(c.getColumnIndexOrThrow("sendercell")));
          // getColumnIndexOrThrow throws IllegalArgumentException for a column the table lacks.
          // Setters before the failing one keep their values, the rest stay unset, and the address
          // part of the form is hidden.
          try{
            sender.setCompany(c.getString(c.getColumnIndexOrThrow("sendercompany")));
            sender.setAddress1(c.getString(c.getColumnIndexOrThrow("senderaddress1")));
            sender.setAddress2(c.getString(c.getColumnIndexOrThrow("senderaddress2")));
            sender.setCity(c.getString(c.getColumnIndexOrThrow("sendercity")));
            sender.setState(c.getString(c.getColumnIndexOrThrow("senderstate")));
            sender.setPostalCode(c.getString(c.getColumnIndexOrThrow("senderzip")));
          }
          catch(IllegalArgumentException e){
            companyField.setVisibility(View.GONE);
            address1Field.setVisibility(View.GONE);
            address2Field.setVisibility(View.GONE);
            cityField.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            zipField.setVisibility(View.GONE);
            companyLabel.setVisibility(View.GONE);
            address1Label.setVisibility(View.GONE);
            address2Label.setVisibility(View.GONE);
            cityLabel.setVisibility(View.GONE);
            stateLabel.setVisibility(View.GONE);
            zipLabel.setVisibility(View.GONE);
          }
          sender.setSenderNo(c.getInt(c.getColumnIndexOrThrow("senderno")));
          sender.setFromHandheld(c.getInt(c.getColumnIndexOrThrow("fromhandheld")));
          // Reassigned from the row itself so the save and delete listeners use the key as stored.
          senderNo = sender.getSenderNo();
          fromHandheld = sender.getFromHandheld();
          c.moveToNext();
        }
        c.close();
        // The save button now reads as modify, because the listener below will update rather than
        // insert.
        addButton.setText(r.getString(R.string.common_modify));

        nameField.setText(sender.getContactName());
        emailField.setText(sender.getEmail());
        cellField.setText(sender.getPhone());
        companyField.setText(sender.getCompany());
        address1Field.setText(sender.getAddress1());
        address2Field.setText(sender.getAddress2());
        cityField.setText(sender.getCity());

        // Relies on values() yielding codes in key order, so a list index matches a spinner
        // position. Example: a stored state of ca matches CA case-insensitively at index 5, so
        // entry 5 is selected; a null or unknown state matches nothing and pos stays 0, the blank
        // entry.
        List<String> stateList = new ArrayList<String>(statesMap.values());
        int pos = 0;
        for(int i = 0; i < stateList.size(); i++){
          if(stateList.get(i).equalsIgnoreCase(sender.getState())){
            pos = i;
            break;
          }
        }
        stateSpinner.setSelection(pos);
        zipField.setText(sender.getPostalCode());
      }
      else{
        if (c != null) {
          c.close();
        }
        // When no row has this number, the form stays empty and delete is hidden, but senderNo
        // keeps its positive value.
        sender = new ShipmentDetails();
        deleteButton.setVisibility(View.GONE);
      }
    }
    else{
      try {
        // Selecting the company column from a table without it makes SQLite reject the statement,
        // which arrives as the SQLException handled below. An empty table returns no row, so the
        // fields stay visible.
        c = DatabaseManager.mainDb.rawQuery("SELECT sendercompany FROM senders", null);
        if (c != null && c.moveToFirst() && !c.isAfterLast()) {
          sender = new ShipmentDetails();
          try{
            // Probe for the company column; older tables lack the address columns
            c.getString(c.getColumnIndexOrThrow("sendercompany"));
          }
          catch(IllegalArgumentException e){
            companyField.setVisibility(View.GONE);
            address1Field.setVisibility(View.GONE);
            address2Field.setVisibility(View.GONE);
            cityField.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            zipField.setVisibility(View.GONE);
            companyLabel.setVisibility(View.GONE);
            address1Label.setVisibility(View.GONE);
            address2Label.setVisibility(View.GONE);
            cityLabel.setVisibility(View.GONE);
            stateLabel.setVisibility(View.GONE);
            zipLabel.setVisibility(View.GONE);
          }
        }
      }
      catch (SQLException sqle) {
        companyField.setVisibility(View.GONE);
        address1Field.setVisibility(View.GONE);
        address2Field.setVisibility(View.GONE);
        cityField.setVisibility(View.GONE);
        stateSpinner.setVisibility(View.GONE);
        zipField.setVisibility(View.GONE);
        companyLabel.setVisibility(View.GONE);
        address1Label.setVisibility(View.GONE);
        address2Label.setVisibility(View.GONE);
        cityLabel.setVisibility(View.GONE);
        stateLabel.setVisibility(View.GONE);
        zipLabel.setVisibility(View.GONE);
      }
      finally {
        if (c != null) {
          c.close();
        }
      }

      // New entries always start from a blank sender with delete hidden, as there is no stored row
      // to remove.
      sender = new ShipmentDetails();
      deleteButton.setVisibility(View.GONE);
    }

    addButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Nothing is saved unless the trimmed name is non-empty; a blank name leaves the form open
        // with no message.
        if(nameField.getText() != null && !nameField.getText().toString().trim().equals(new String(""))){
          try{
            ContentValues senderData = new ContentValues();
            senderData.put("sendername", nameField.getText().toString());
            senderData.put("senderemail", emailField.getText().toString());
            senderData.put("sendercell", cellField.getText().toString());
            // Field visibility doubles as the schema check from populateForm: when the address
            // fields were hidden, these columns are left out so the write names no column the
            // table lacks.
            if(companyField.getVisibility() != View.GONE){
              senderData.put("sendercompany", companyField.getText().toString());
              senderData.put("senderaddress1", address1Field.getText().toString());
              senderData.put("senderaddress2", address2Field.getText().toString());
              senderData.put("sendercity", cityField.getText().toString());
              // Stores the selected spinner item's toString result; position 0 is the blank entry.
              senderData.put("senderstate", stateSpinner.getSelectedItem().toString());
              senderData.put("senderzip", zipField.getText().toString());
            }
            // Existing rows are updated in place by key, while new rows are inserted with
            // fromhandheld set to 1.
            if(senderNo > 0){
              senderData.put("senderno", senderNo);
              DatabaseManager.mainDb.update("senders", senderData, "senderno = ?", new String[] {senderNo + ""});
            }
            else{
              //save from handheld boolean for new entries
              senderData.put("fromhandheld", 1);
              // insert reports failure by returning -1 rather than throwing, so it is turned into
              // an SQLException. That reaches the catch below and skips the changes row and
              // finish.
              long senderId = DatabaseManager.mainDb.insert("senders", null, senderData);
              if (senderId == -1) {
                throw new SQLException("Insert into senders failed");
              }
              // The new row id becomes senderNo so the changes row points at the inserted sender.
              senderNo = (int) senderId;
            }

            // Each save appends a changes row naming the table and row key, with empty field,
            // value and oldvalue.
            ContentValues change = new ContentValues();
            change.put("customerno", customerNo);
            change.put("changedid", senderNo);
            change.put("tablename", "senders");
            change.put("field", "");
            change.put("value", "");
            change.put("oldvalue", "");

            // Save the Changes()
            DatabaseManager.mainDb.insert("changes", null, change);
            finish();
          }
          catch(SQLException sqle){
            AppLogger.logInfo("Action: " + "Failed to open database" + sqle.toString());
          }
        }

      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Delete acts only on a stored key; new-sender forms hide the button anyway.
        if(senderNo > 0){
          try{
            DatabaseManager.mainDb.delete("senders", "senderno = ?",
                new String[] {senderNo + ""});

            // Only senders whose fromhandheld is 0 get a changes row with value delete. Those this
            // form inserted carry 1 and are removed without one.
            if(sender.getFromHandheld() == 0){
              ContentValues change = new ContentValues();
              change.put("customerno", customerNo);
              change.put("changedid", senderNo);
              change.put("tablename", "senders");
              change.put("field", "");
              change.put("value", "delete");
              change.put("oldvalue", "");

              // Save the Changes()
              DatabaseManager.mainDb.insert("changes", null, change);
            }

            finish();
          }
          catch(SQLException sqle){
            AppLogger.logInfo("Action: " + "Failed to open database" + sqle.toString());
          }
        }
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * The action bar up button closes the form without saving; other items go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Closes any menu the helper has open when the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if(activityHelper != null){
      activityHelper.dismissMenu();
    }
  }
}
