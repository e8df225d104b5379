/*
 * Lists every stored sender by name and email, sorted by name ignoring case, and opens the sender
 * form for a tapped row or for a new entry. loadSenders reads the senders table into three
 * parallel lists, hands the names and emails to a two-column adapter, and keeps the full records
 * for the click handler. Both the add handler and the item handler finish this activity after
 * starting the form, so it is not left on the back stack.
 */
package com.telvatec.receive.main;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.ShipmentDetails;

import java.util.ArrayList;

public class SenderList extends ActionBarActivity {

  ListView sendersList;
  /**
   * senders, names and emails are filled together, so one index refers to the same sender in all
   * three.
   */
  ArrayList<ShipmentDetails> senders;
  ArrayList<String> names;
  ArrayList<String> emails;
  Button addButton;
  MenuController activityHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.senders);

    addButton = (Button) findViewById(R.id.addSender);
    addButton.setTransformationMethod(null);
    addButton.setBackgroundResource(R.drawable.btn_default_holo_light);
    sendersList = (ListView) findViewById(R.id.sendersList);

    // Set up the activity helper
    activityHelper = new MenuController();
    activityHelper.setupSimple(this, true);

    // Setup action bar home button
    getSupportActionBar().setTitle(getResources().getString(R.string.senders_sender));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    senders = new ArrayList<ShipmentDetails>();
    names = new ArrayList<String>();
    emails = new ArrayList<String>();
    loadSenders();
  }

  private void loadSenders(){
    getResources();

    // Get sender information from the database
    ShipmentDetails tempSender;
    // COLLATE NOCASE orders names such as alice before Bob regardless of letter case.
    Cursor c = DatabaseManager.mainDb.query("senders", null, null, null, null, null, "sendername COLLATE NOCASE ");
    // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is skipped
    // and the list shows nothing.
    c.moveToFirst();
    while (c.isAfterLast() == false) {
      tempSender = new ShipmentDetails();
      tempSender.setContactName(c.getString(c.getColumnIndexOrThrow("sendername")));
      tempSender.setEmail(c.getString(c.getColumnIndexOrThrow("senderemail")));
      tempSender.setSenderNo(c.getInt(c.getColumnIndexOrThrow("senderno")));
      senders.add(tempSender);
      names.add(tempSender.getContactName());
      emails.add(tempSender.getEmail());
      c.moveToNext();
    }
    c.close();

    addButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent myIntent = new Intent(getApplicationContext(), SenderDetails.class);
        // An id of 0 tells the form to start a new sender.
        myIntent.putExtra("senderId", 0);
        SenderList.this.startActivity(myIntent);
        finish();
      }
    });

    sendersList.setAdapter(new TwoColumnAdapter(this, names, emails));
    sendersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
        // The list position indexes senders directly, which holds because the adapter was built
        // from lists filled in the same order.
        ShipmentDetails senderDetails = senders.get(index);
        Intent myIntent = new Intent(getApplicationContext(), SenderDetails.class);
        myIntent.putExtra("senderId", senderDetails.getSenderNo());
        SenderList.this.startActivity(myIntent);
        finish();
      }
    });
  }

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

  @Override
  protected void onPause() {
    super.onPause();
    if(activityHelper != null){
      activityHelper.dismissMenu();
    }
  }
}
