/*
 * Lists every row of the recipients table, ordered by name without regard to case, and opens
 * RecipientDetails for either a new recipient or a tapped one. loadRecipients fills three parallel
 * lists in one pass over the cursor, hands names and locations to RecipientListAdapter, and uses
 * the row's position in the recipients list to find its recipientno. onCreate must create those
 * lists before calling loadRecipients, which only appends to them.
 */
package com.telvatec.receive.main;

import android.content.Intent;
import android.content.res.Resources;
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
import com.telvatec.sqbx.utilities.SettingsBundle;

import java.util.ArrayList;

public class RecipientList extends ActionBarActivity 
{
	ListView recipientsListView;
	Button addRecipientButton;
	/**
	 * Index i means the same row in recipientNames, recipientLocations and recipients, because one
	 * loop adds to all three together.
	 */
	ArrayList<String> recipientNames, recipientLocations;
	ArrayList<SettingsBundle> recipients;
	MenuController activityHelper;
	
	/**
	 * Appends without clearing, so a second call would add every row again. It expects the views
	 * and lists to have been set up in onCreate.
	 */
	private void loadRecipients()
	{
		Resources res = getResources();
		// Null columns returns every column. COLLATE NOCASE sorts "bob", "Alice", "carl" as Alice,
		// bob, carl.
		Cursor c = DatabaseManager.mainDb.query("recipients", null, null, null, null, null, "recipientname COLLATE NOCASE ");
		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs and the list stays empty.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		{
			SettingsBundle recipient = new SettingsBundle();
			recipient.setRecipientName(c.getString(c.getColumnIndexOrThrow("recipientname")));
			recipient.setRecipientLocation(c.getString(c.getColumnIndexOrThrow("recipientlocation")));
			recipient.setRecipientNo(c.getInt(c.getColumnIndexOrThrow("recipientno")));
			recipients.add(recipient);
			recipientNames.add(recipient.getRecipientName());
			recipientLocations.add(recipient.getRecipientLocation());
		}
		c.close();
		addRecipientButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent intent = new Intent(getApplicationContext(),RecipientDetails.class);
				// recipientno 0 is sent for the add button, while a tapped row sends its stored
				// number.
				intent.putExtra("recipientno", 0);
				startActivity(intent);
				finish();
			}
		});
		
		/* Fill the dynamic listview with the data */
		recipientsListView.setAdapter(new RecipientListAdapter(this, recipientNames, recipientLocations));
		
		recipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				// arg2 is the adapter position, which matches the recipients index because the
				// adapter was built from lists filled in the same order.
				SettingsBundle recipient = recipients.get(arg2);
				Intent intent = new Intent(getApplicationContext(), RecipientDetails.class);
				intent.putExtra("recipientno", recipient.getRecipientNo());
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipients);
		addRecipientButton = (Button)findViewById(R.id.addRecipient);
		addRecipientButton.setTransformationMethod(null);
		addRecipientButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		
		recipientsListView = (ListView)findViewById(R.id.recipientsList);
		
		/* Apply the custom actionbar menu */
		activityHelper = new MenuController();
		activityHelper.setupSimple(this,true);
		
		/* Take over the actionbar */
		getSupportActionBar().setTitle(getResources().getString(R.string.recipients_recipient));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// These lists must exist before loadRecipients runs, because it only adds to them.
		recipients = new ArrayList<SettingsBundle>();
		recipientNames = new ArrayList<String>();
		recipientLocations = new ArrayList<String>();
		
		loadRecipients();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{  
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
    protected void onPause() 
	{
       // activityHelper is checked for null before dismissMenu is called.
       super.onPause();

       /* Hide any actionbar pop-up menu */
       if (activityHelper != null) 
    	   activityHelper.dismissMenu();
    }
}
