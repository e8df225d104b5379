package com.telvatec.receive.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.NamedItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * This class shows all the actions a customer might want to do to a specific package.
 */
public class Action extends ActionBarActivity {

	/** The list of actions to display. */
	ListView actionList;

	/** The actual list items.  */
	ArrayList<NamedItem> actionItems;

	/**The action labels on the screen.  */
	ArrayList<String> actionLabels;

	/** The activity lock.	*/
	MenuController activityLock;


	/**
	 * Retrieve the number of filters saved for the current setting group.
	 *
	 * @return Number of filters, or -1 if the filter table does not exist.
	 */
	static public int getFilterCount() {

		//See if we have any filters really?
		Cursor c = DatabaseManager.mainDb.rawQuery("SELECT name FROM sqlite_master WHERE type=" +
				"'table' AND name='receiptstatusfilter'", null);
		// The table may not exist yet, so its presence is checked in sqlite_master before it is
		// queried.
		boolean found = false;
		c.moveToFirst();
		while(!c.isAfterLast()) {
			String resourceName = c.getString(c.getColumnIndexOrThrow("name"));
			if(resourceName.equals("receiptstatusfilter")) {
				found = true;
			}
			c.moveToNext();
		}
		c.close();

		// A result of -1 means the table is missing, which callers can tell apart from 0, an
		// existing table with no filters for this group.
		int count = 0;
		if(found == false) {
			count = -1;
		}

		if(found) {
			c = DatabaseManager.mainDb.rawQuery("SELECT count(*) as count from " +
							"receiptstatusfilter where settinggroupid = ?",
					new String[] { Integer.toString(MainActivity.prefs.getInt("settinggroupid", 0))} );
			c.moveToFirst();
			while(!c.isAfterLast()) {
				count = c.getInt(c.getColumnIndexOrThrow("count"));
				c.moveToNext();
			}
			c.close();
		}
		return count;
	}

	/**
	 * Get the actions allowed by the receive package action filter options.
	 *
	 * @param extraOptions Extra sql for additional filtering.
	 * @param context Context We need to get resources.
	 * @return A list of names with their associated codes and display order.
	 */
	static public ArrayList<NamedItem> getActionItems(String extraOptions, Context context) {
		Cursor c;
		// The filter table is used only when it holds rows for the current group and the stored
		// group id is positive. Otherwise every receiptstatus row is offered.
		if((getFilterCount() > 0 ) && (MainActivity.prefs.getInt("settinggroupid", 0) > 0) ) {
			// Here extraOptions is joined with "and" onto the JOIN condition, not the WHERE
			// clause. An empty string adds nothing.
			String sql = "SELECT DISTINCT rs.*, rsf.statuscode, rsf.groupdefault FROM receiptstatusfilter rsf " +
					" JOIN receiptstatus rs ON rs.code COLLATE NOCASE = rsf.statuscode " +
					((extraOptions.isEmpty() ) ? ""  : " and " + extraOptions ) +
					" WHERE rsf.settinggroupid = ? ORDER BY rs.displayorder, rs.description";

			c = DatabaseManager.mainDb.rawQuery(sql, new String[]{ Integer.toString(MainActivity.prefs.getInt("settinggroupid", 0)) } );
		} else {
			// Here extraOptions is the whole selection, so the same SQL fragment has to be valid
			// on its own.
			c = DatabaseManager.mainDb.query("receiptstatus",
					null,
					extraOptions,
					null, null, null,
					"displayorder ASC, description ASC");
		}


		ArrayList<NamedItem> items = new ArrayList<NamedItem>();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			NamedItem item = new NamedItem();
			String name = c.getString(c.getColumnIndexOrThrow("description"));
			// Create the string ID to find the resource
			try {
				// A description of "Add Note" gives the field name "actions_add_note" in
				// R.string.
				String strRes = "actions_" + name.toLowerCase().replace(" ", "_");
				Field field = R.string.class.getDeclaredField(strRes);
				// The field is static, so the object passed to getInt is ignored. If the field is
				// missing or not an int, the description from the database is kept.
				name = context.getResources().getString(field.getInt(field));
			} catch (Exception e) {
				// Just use the default name
			}
			item.setName(name);
			// The NamedItem fields are reused. minLevel holds displayorder, description holds
			// receiptstatusid, level holds releasepackage and maxLevel holds requiresignature. The
			// click handler reads level as "release" and maxLevel as "signature".
			item.setMinLevel(c.getInt(c.getColumnIndexOrThrow("displayorder")));
			item.setDescription(c.getString(c.getColumnIndexOrThrow("receiptstatusid")));
			item.setLevel(c.getInt(c.getColumnIndexOrThrow("releasepackage")));
			item.setMaxLevel(c.getInt(c.getColumnIndexOrThrow("requiresignature")));
			item.setKey(c.getString(c.getColumnIndexOrThrow("code")));

			items.add(item);
			c.moveToNext();
		}
		c.close();

		//add the Receive Mail item if high density mail is enabled:
		c = DatabaseManager.mainDb.query("customers", new String[] {"highdensitymail"}, null, null, null, null, null);
		// Only the first customers row decides whether the mail item is added.
		if(c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("highdensitymail")) == 1) {

			NamedItem item = new NamedItem();

			String name = context.getResources().getString(R.string.receive_mail);

			// This key is matched in the click handler of loadActions. The item is appended after
			// the database rows, so it is always last.
			item.setKey("MAILREC");
			item.setName(name);

			items.add(item);

		}
		c.close();

		return items;
	}

	/**
	 * Load the action list for the customer.
	 */
	private void loadActions() {
		// Only rows flagged as actions are kept, plus DELV, and RECV is always excluded.
		actionItems = getActionItems("(action = 1 or code = 'DELV') and code <> 'RECV'", getApplicationContext());

		// The labels are index-aligned with actionItems, so a clicked position picks the matching
		// item.
		actionLabels = new ArrayList<String>();
		for (int i = 0; i < actionItems.size(); i++) {
			actionLabels.add(actionItems.get(i).getName());
		}

		ActionListAdapter adapter = new ActionListAdapter(this, actionLabels);
		actionList.setAdapter(adapter);

		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,
									int position, long id) {
				//Get the code from the selected item
				NamedItem item = actionItems.get(position);
				int level = item.getLevel();
				int sigLevel = item.getMaxLevel();
				String code = item.getKey();
				Intent intent;
				// AddDelivered is the default target. Each later code match replaces the intent.
				intent = new Intent(getApplicationContext(), AddDelivered.class);

				if (code.equals("STORE")) {
					intent = new Intent(getApplicationContext(), Storage.class);
				}
				if (code.equals("FETCH")) {
					intent = new Intent(getApplicationContext(), RetrievePackagePager.class);
				}
				if(code.equals("MAILREC")) {
					intent = new Intent(getApplicationContext(), ReceiveMail.class);
				}

				intent.putExtra("codeword", item.getName()); // What's shown onscreen
				intent.putExtra("code", code); // What we actually use
				intent.putExtra("signature", sigLevel);
				intent.putExtra("release", level);
				startActivity(intent);

				// Finishing here means going back from the target screen skips this list.
				finish();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		//Load this activity
		setContentView(R.layout.action);

		//Set the views
		actionList = (ListView) findViewById(R.id.actionList);

		//Set the activity lock
		activityLock = new MenuController();
		activityLock.setupSimple(Action.this, false);


		getSupportActionBar().setTitle(getResources().getString(R.string.actions_action));

		//Set the up button in the actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		actionItems = new ArrayList<NamedItem>();
		actionLabels = new ArrayList<String>();
		loadActions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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

		if(activityLock != null) {
			activityLock.dismissMenu();
		}


	}
}
