/*
 * Lets a user look up packages by a typed or scanned tracking number, check several results in a
 * multiple-choice list, and then deliver, modify, delete or print labels for them. search()
 * resolves the text through MainActivity.findReceipt, loads records with
 * PackageRecord.searchPackages and installs a new PackageGridAdapter whose filter follows the
 * spinner; later code maps list positions back to records through getFilteredPackage. Scans arrive
 * as a broadcast that is registered in onResume and unregistered in onPause; each scan fills the
 * focused EditText and runs a search. The selection count kept in checkedCount gates the menu
 * actions, which pass tracking numbers to MultiReceivePager or AddDelivered as intent extras.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.LabelTemplate;
import com.telvatec.sqbx.model.PackageRecord;
import com.telvatec.sqbx.model.PackageRecord.PackageGridAdapter;
import com.telvatec.sqbx.model.Receipt;
import com.telvatec.sqbx.model.Route;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.MobilePrinterSettings;
import com.telvatec.sqbx.utilities.NamedItem;
import com.telvatec.sqbx.utilities.StateItem;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Implements ResultListener so the mobile printer settings dialog opened from the print menu item
 * can report back through onResult.
 */
public class PackageSearch extends ActionBarActivity implements CustomDialogFragment.ResultListener {
	Button searchButton, selectAllButton, selectNoneButton;
	EditText searchEditText;
	SimpleCursorAdapter cursorAdapter;
	String[] fromColumns;
	int[] toViewIds;
	ListView packageListView;
	View headerView;
	ListView secondaryListView;
	TrackingNumber parsedTracking;
	Spinner filterSpinner;
	ArrayAdapter<StateItem> filterAdapter;
	PackageGridAdapter packageAdapter;
	MenuController activityHelper;
	private SharedPreferences preferences;
	ArrayList<PackageRecord> packages;

	/**
	 * checkedCount is refreshed by updateTitle and reset by search, and menu items 17 to 19 act
	 * only while it is above zero; the two sync counts label the spinner entries; filterType holds
	 * the value of the selected spinner item.
	 */
	int checkedCount, syncedCount, notSyncedCount, filterType;
	/**
	 * True after a search made without the closed flag and false after one made with it;
	 * onItemSelected reads it to decide whether switching filters needs a new search.
	 */
	boolean filterActive;
	ArrayList<StateItem> filterItems;
	private byte[] buffer;
	/**
	 * Read from preferences in onCreate; it decides whether the print menu item is added and
	 * whether that item does anything.
	 */
	private boolean mobilePrinting;

	/**
	 * The list of packages starts empty, so the first real spinner selection always triggers a
	 * search through its packages.size() == 0 test.
	 */
	public PackageSearch() {
		packages = new ArrayList<PackageRecord>();
		checkedCount = 0;
		syncedCount = 0;
		notSyncedCount = 0;
		filterType = 0;
		filterActive = false;
		filterItems = new ArrayList<StateItem>();
		buffer = new byte[256];
		mobilePrinting = false;
	}

	/**
	 * Takes the "message" extra of the bluetooth connect broadcast, writes it into whichever view
	 * holds focus, and clicks Search so a scan is handled like typed text. With no focused view it
	 * returns at once; a focused view that is not an EditText makes the cast throw, and that is
	 * only logged.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");

			try
			{
				EditText view = (EditText) getCurrentFocus();
				if(view == null) return;
				view.setBackgroundResource(R.drawable.editbox_background);
				view.setText(message);
				// Runs search() through the click listener set in setupListeners, so the scanned
				// text goes through the same tracking-number parsing as typed input.
				searchButton.performClick();
			}
			catch(ClassCastException e)
			{
				AppLogger.logInfo("Package Search: Focus not on an edittext, could not return bluetooth scan" + e.toString());
			}
		}
	};

	/**
	 * Dereferences the view fields found in onCreate, so it must run after those findViewById
	 * calls.
	 */
	private void setupListeners(){
		final Resources res = getResources();

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});

		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Checks every position the list currently reports, then updateTitle recounts the
				// checked rows for the action bar title.
				for(int i=0; i < packageListView.getCount(); i++)
					packageListView.setItemChecked(i, true);

				updateTitle();
			}
		});

		selectNoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				for(int i=0; i < packageListView.getCount(); i++)
					packageListView.setItemChecked(i, false);

				updateTitle();
			}
		});

		packageListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){

				// In multiple-choice mode the list has already toggled this row's checked state
				// before the listener runs; redrawing the rows shows the change and the title is
				// then recounted.
				packageListView.invalidateViews();

				updateTitle();
			}
		});

		final PackageSearch activity = this;

		packageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id){
				// pos is a position in the filtered rows, so getFilteredPackage maps it to the
				// record actually shown there.
				final PackageRecord packageInfo = packageAdapter.getFilteredPackage(pos);

				// A local view for this dialog, separate from the headerView field.
				final View headerView = getLayoutInflater().inflate(R.layout.search_dialog_header, null);

				TextView fullTrackingNumberD = (TextView) headerView.findViewById(R.id.fullTrackingNumberD);
				TextView trackingNumberD = (TextView) headerView.findViewById(R.id.trackingNumberD);
				TextView TextView08 = (TextView) headerView.findViewById(R.id.TextView08);
				TextView internalTrackingNumberD = (TextView) headerView.findViewById(R.id.internalTrackingNumberD);
				TextView carrierD = (TextView) headerView.findViewById(R.id.carrierD);
				TextView recipientD = (TextView) headerView.findViewById(R.id.recipientD);
				TextView locationD = (TextView) headerView.findViewById(R.id.locationD);
				TextView dateD = (TextView) headerView.findViewById(R.id.dateD);
				TextView descriptionD = (TextView) headerView.findViewById(R.id.descriptionD);

				// When internal tracking is off, both the internal number and its label are
				// hidden.
				if(!MainActivity.internalTrackingEnabled){
					internalTrackingNumberD.setVisibility(View.GONE);
					TextView08.setVisibility(View.GONE);
				}

				fullTrackingNumberD.setText(packageInfo.fullTrackingNumber);
				trackingNumberD.setText(packageInfo.trackingNumber);
				internalTrackingNumberD.setText(packageInfo.displayNumber);
				carrierD.setText(packageInfo.carrierName);
				recipientD.setText(packageInfo.recipientName);
				locationD.setText(packageInfo.recipientLocation);
				dateD.setText(packageInfo.formatDate());
				descriptionD.setText(packageInfo.description);

				AlertDialog dialog = new AlertDialog.Builder(PackageSearch.this).create();

				dialog.setView(headerView, 0, 0, 0, 0);

				// Only records whose state is not 0 get a Delete button; the rest get just OK and
				// Modify.
				if(packageInfo.state != 0)
					dialog.setButton(res.getString(R.string.packages_delete),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which){

									// Asks for confirmation in a second dialog built from the
									// basic_dialog layout before anything is removed.
									AlertDialog deletedialog = new AlertDialog.Builder(PackageSearch.this).create();
									View deleteview = getLayoutInflater().inflate(R.layout.basic_dialog, null);

									TextView TextView01 = (TextView) deleteview.findViewById(R.id.TextView01);
									TextView dialogTitle = (TextView) deleteview.findViewById(R.id.dialogTitle);

									deletedialog.setView(deleteview, 0, 0, 0, 0);

									TextView01.setText(res.getString(R.string.packages_delete_message));
									dialogTitle.setText(res.getString(R.string.packages_delete_package));
									dialogTitle.setTextSize(27);

									deletedialog.setButton(res.getString(R.string.common_yes),
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													// The package goes by its own internalid, every other
													// table by the receipt's. The receipt row is removed
													// last, after its dependent rows.
													int i = packageInfo.internalId, r = packageInfo.receiptId;

													DatabaseManager.receiptsDb.delete("notes", "internalreceiptid = ?", new String[] { ""+r});
													DatabaseManager.receiptsDb.delete("changes", "receipt_internalid = ?", new String[] { ""+r});
													DatabaseManager.receiptsDb.delete("user", "receipt_internalid = ?", new String[] { ""+r});
													DatabaseManager.receiptsDb.delete("location", "receipt_internalid = ?", new String[] { ""+r});
													DatabaseManager.receiptsDb.delete("delivery", "receipt_internalid = ?", new String[] { ""+r});
													DatabaseManager.receiptsDb.delete("contact", "receipt_internalid = ?", new String[] { ""+r});
													DatabaseManager.receiptsDb.delete("customfield", "receipt_internalid = ?", new String[] { ""+r});
													DatabaseManager.receiptsDb.delete("package", "internalid = ?", new String[] { ""+i});
													DatabaseManager.receiptsDb.delete("receipt", "internalid = ?", new String[] { ""+r});

													// Searching again reloads the list, so the deleted
													// record drops out and any checked rows are cleared.
													searchButton.performClick();
												}
											});

									deletedialog.setButton2(res.getString(R.string.common_no),
											new DialogInterface.OnClickListener()
											{
												// An empty listener: the dialog closes on the click
												// and nothing is deleted.
												public void onClick(DialogInterface dialog, int which){
												}
											});

									deletedialog.show();
								}
							});

				dialog.setButton2(res.getString(R.string.common_ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

				dialog.setButton3(res.getString(R.string.common_modify),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Opens MultiReceivePager for this one package in receive mode 4,
								// the same mode the Modify menu item uses for several packages.
								Intent launchIntent = new Intent(getApplicationContext(), MultiReceivePager.class);

								//Tracking Number
								String trackNo = packageInfo.fullTrackingNumber;

								// Falls back from the full tracking number to the short one, then
								// to the internal prefix plus the receipt's internal id. A non-blank value is
								// therefore always passed on.
								if(trackNo.trim().equals(""))
									trackNo = packageInfo.trackingNumber;

								if(trackNo.trim().isEmpty())
									trackNo = TrackingNumber.internalPrefix +  packageInfo.receiptId;

								launchIntent.putExtra("tracking", trackNo);

								launchIntent.putExtra("receive", 4);
								// activity is the outer PackageSearch captured before the
								// listeners were built, because this inside the click listener
								// refers to the listener itself.
								MenuController.register(activity);
								startActivity(launchIntent);
							}
						});

				dialog.show();

				// Returning true consumes the long press, so no ordinary item click follows and
				// the row's checked state is left as it was.
				return true;

			}});

		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// filterType takes the chosen value even for the blank item, whose value 0 then
				// skips the block below.
				StateItem state = (StateItem)filterSpinner.getItemAtPosition(position);
				filterType = state.value;

				// The blank first spinner item has value 0, so the selection the spinner
				// fires on its own when first shown does not trigger a search.
				if(state.value > 0)
				{
					// && binds tighter than ||, so a search runs when the choice is not the closed
					// filter and no open search has been done yet, or when nothing is loaded. For
					// example, choosing All first searches; then choosing Synced with results
					// loaded only re-filters the existing list. The closed filter triggers a
					// search here only when the list is empty.
					if(filterType != packageAdapter.FILTER_CLOSED && !filterActive || packages.size() == 0)
						search();

					// Applied even when no new search was made, so switching between open filters
					// only re-filters the packages already loaded.
					packageAdapter.setFilter(filterType);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Reads the count of checked rows from the list; zero shows the plain search title, otherwise
	 * the packages_selected format with the count filled in, for example 3 checked rows put 3 into
	 * that string.
	 */
	private void updateTitle() {
		checkedCount = packageListView.getCheckedItemCount();

		if(checkedCount ==0)
			getSupportActionBar().setTitle(getResources().getString(R.string.common_search));
		else
			getSupportActionBar().setTitle(String.format(getResources().getString(R.string.packages_selected), checkedCount));
	}

	/**
	 * Selections are cleared first, since checked positions from the previous results would not
	 * match the rows of the new adapter.
	 */
	private void search(){
		Resources res = getResources();
		checkedCount = 0;
		packageListView.clearChoices();

		getSupportActionBar().setTitle(res.getString(R.string.common_search));

		String search = searchEditText.getText().toString();
		parsedTracking = MainActivity.findReceipt(search);

		// Non-empty text that findReceipt cannot parse only raises a toast, and the raw text is
		// searched anyway; parsed text is replaced by the parsed tracking number; empty text is
		// searched as it is.
		if(parsedTracking.getTrackingNo().equals("") && !search.equals("")){
			Toast.makeText(getApplicationContext(), res.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT).show();
		}
		else if(!parsedTracking.getTrackingNo().equals("") && !search.equals("")) {
			search = parsedTracking.getTrackingNo();
		}

		// The closed filter loads with the extra true argument and clears filterActive; every
		// other filter loads without it and sets filterActive, which onItemSelected uses to skip
		// repeat searches.
		if(filterType == packageAdapter.FILTER_CLOSED)
		{
			packages = PackageRecord.searchPackages(search, true);
			filterActive = false;
		}
		else
		{
			packages = PackageRecord.searchPackages(search);
			filterActive = true;
		}

		// Route colours are assigned on the result list before it is handed to the adapter.
		PackageRecord.assignRouteColors(packages);

		if(packages.isEmpty()){
			Toast.makeText(getApplicationContext(), res.getString(R.string.packages_search_no_results), Toast.LENGTH_SHORT).show();
		}

		// A new adapter is built for every search; the long-press, menu and print code all read
		// records through this field, so they see only the latest results.
		packageAdapter = new PackageGridAdapter(this, packages);
		packageListView.setAdapter(packageAdapter);
		packageAdapter.setFilter(filterType);
	}

	/**
	 * Uses reflection to set the private static sHasPermanentMenuKey flag of ViewConfiguration to
	 * false, so the action bar shows its overflow menu even on devices with a hardware menu key.
	 * Any exception is swallowed, leaving the platform default in place.
	 */
	private void disablePermanentMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}

		} catch (Exception e) {}
	}

	/**
	 * For each checked row, loads the receipt by the package's receiptId, fills the packagelabel
	 * template with it and its route, and hands all filled labels to the printer task in one call.
	 * Rows without a receipt, or every row when no template is found, add no label.
	 */
	protected void printSelectedLabels()
	{
		ArrayList<String> filledLabels = new ArrayList<String>();
		SparseBooleanArray checkedPositions = packageListView.getCheckedItemPositions();

		LabelTemplate packageLabel = LabelTemplate.findTemplate("packagelabel", getResources().getString(R.string.zpl_template_prefix), false);

		// The sparse array can hold positions whose value is false after a row was unchecked, so
		// each entry's value is tested and not just its key.
		for(int i = 0; i < checkedPositions.size(); ++i){
			if(checkedPositions.valueAt(i)){
				PackageRecord pkg = packageAdapter.getFilteredPackage(checkedPositions.keyAt(i));
				Receipt receipt = Receipt.loadById(pkg.receiptId);

				if(receipt != null && packageLabel != null){
					String barcode;
					// Ids that are not empty and not marked "disconnected" must parse as an int. They are printed as a
					// leading space plus eight zero-padded digits, e.g. "123" becomes " 00000123".
					if(!receipt.receiptId.isEmpty() && !receipt.receiptId.startsWith("disconnected")) {
						// Reads receiptId as an int here, so it must be a parsable number.
						barcode = String.format(" %08d", Integer.parseInt(receipt.receiptId));
					}
					else if (receipt.packageInfo.generatedNumber != null && !receipt.packageInfo.generatedNumber.isEmpty()){
						barcode = receipt.packageInfo.generatedNumber;
					}
					else{
						// With no receipt id and no stored number, a fresh barcode is generated
						// and written to the package row's generatednumber column, matched by the
						// package's internalid.
						barcode = PackageRecord.generateBarcode();

						ContentValues cv = new ContentValues();
						cv.put("generatednumber", barcode);

						DatabaseManager.receiptsDb.update("package", cv, "internalid = ?",
								new String[] {Integer.toString(receipt.packageInfo.internalId)});
					}

					// route stays null when the receipt has no package info; otherwise it is
					// looked up by the package's routeId.
					Route route = null;
					if(receipt.packageInfo != null){
						route = Route.findById(receipt.packageInfo.routeId);
					}

					String label = packageLabel.fillTemplate(receipt, route, barcode, getResources());
					filledLabels.add(label);
				}
			}
		}

		// Called even when no label was filled, in which case an empty list is passed.
		MainActivity.printerTask.printLabels(this, this, filledLabels, 1);
	}


	@Override
	public void onResult(int buttonId, String tag) {
		if (tag.equals("MobilePrinterDialog")) {
			if (buttonId == 0) {
				if (MainActivity.printerTask.isConfigured())
				{
					printSelectedLabels();
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.package_search);
		activityHelper = new MenuController();
		activityHelper.setupSimple(this, true);

		getSupportActionBar().setTitle(getResources().getString(R.string.common_search));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		searchButton = (Button) findViewById(R.id.searchPackage);
		// A null transformation method keeps the button text as written instead of the default
		// all-caps form.
		searchButton.setTransformationMethod(null);
		searchButton.setBackgroundResource(R.drawable.btn_default_holo_light);

		selectAllButton = (Button) findViewById(R.id.selectAll);
		selectAllButton.setTransformationMethod(null);
		selectAllButton.setBackgroundResource(R.drawable.btn_default_holo_light);

		selectNoneButton = (Button) findViewById(R.id.selectNone);
		selectNoneButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		selectNoneButton.setTransformationMethod(null);

		searchEditText = (EditText) findViewById(R.id.searchPackageContent);
		searchEditText.setBackgroundResource(R.drawable.editbox_background);
		// Focusing the field selects its text, so a newly typed value replaces the old one.
		searchEditText.setSelectAllOnFocus(true);

		packageListView = (ListView) findViewById(R.id.packageListView);
		// Multiple-choice mode is what makes getCheckedItemCount and getCheckedItemPositions
		// report the selection used by the title and the menu actions.
		packageListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		filterSpinner = (Spinner) findViewById(R.id.filterDropdown);
		filterSpinner.setBackgroundResource(R.drawable.spinner_background);

		preferences = getSharedPreferences("com.telvatec.sqbx", MODE_PRIVATE);

		mobilePrinting = preferences.getBoolean("mobilePrinting", false);
		setupListeners();
		disablePermanentMenuKey();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On API 14 and later the items go into the overflow menu; on older versions they are
		// always shown. Ids 17, 18 and 19 are handled in onOptionsItemSelected.
		int type = Build.VERSION.SDK_INT >= 14 ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS;
		menu.add(Menu.NONE, 17, Menu.NONE, getResources().getString(R.string.common_deliver)).setIcon(R.drawable.deliver_small).setShowAsAction( type );
		menu.add(Menu.NONE, 18, Menu.NONE, getResources().getString(R.string.common_modify)).setIcon(R.drawable.modify_small).setShowAsAction( type );

		// The print item appears only when both MainActivity.printSlabels and the mobilePrinting
		// preference are set.
		if(MainActivity.printSlabels && mobilePrinting){
			menu.add(Menu.NONE, 19, Menu.NONE, getResources().getString(R.string.common_print)).setIcon(R.drawable.print_small).setShowAsAction( type );
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {

			// The up arrow enabled in onCreate closes this screen.
			case android.R.id.home:
				finish();
				break;
			case 17:

				// Each checked package gets the receipt's server id when the receipt row has a
				// non-empty id not starting with "disconnected", with a leading space, so id "123"
				// becomes " 123". Otherwise it falls back to the package's short number, or the
				// internal prefix plus the receipt's internal id.
				if(checkedCount > 0)
				{
					SparseBooleanArray checkedPositions = packageListView.getCheckedItemPositions();
					ArrayList<String> trackingNumbers = new ArrayList<String>();

					String trackingNo;

					for(int i=0; i < checkedPositions.size(); i++)
					{
						if(checkedPositions.valueAt(i)){

							// An empty short tracking number is replaced with the internal prefix
							// plus the receipt's internal id.
							trackingNo = packageAdapter.getFilteredPackage(checkedPositions.keyAt(i)).trackingNumber;
							if(trackingNo.isEmpty())
								trackingNo = TrackingNumber.internalPrefix + packageAdapter.getFilteredPackage(checkedPositions.keyAt(i)).receiptId;

							Cursor cursor = DatabaseManager.receiptsDb.query("receipt",
									new String[] { "id"}, "internalid = ?",
									new String[] {Integer.toString(packageAdapter.getFilteredPackage(checkedPositions.keyAt(i)).receiptId)}, null, null, null);

							if(cursor.moveToFirst()){
								String id = cursor.getString( cursor.getColumnIndexOrThrow("id"));
								if(!id.equals("") && !id.startsWith("disconnected")){
									trackingNo = " " + id;
								}
							}
							cursor.close();

							trackingNumbers.add(trackingNo);
						}
					}

					// Reads the DELV status rows ordered by displayorder; the loop keeps only the
					// last row read, which has the highest displayorder. Columns go to NamedItem
					// fields: description to name, displayorder to minLevel, receiptstatusid to
					// description, releasepackage to level, requiresignature to maxLevel and code
					// to key.
					Cursor cursor = DatabaseManager.mainDb.query("receiptstatus", null, "code = ?", new String[] {"DELV"}, null, null, "displayorder ASC");

					NamedItem statusItem = null;

					try
					{
						cursor.moveToFirst();
						while (!cursor.isAfterLast())
						{
							statusItem = new NamedItem();
							statusItem.setName( cursor.getString( cursor.getColumnIndexOrThrow("description")));
							statusItem.setMinLevel( cursor.getInt( cursor.getColumnIndexOrThrow("displayorder")));
							statusItem.setDescription( cursor.getString( cursor.getColumnIndexOrThrow("receiptstatusid")));
							statusItem.setLevel( cursor.getInt( cursor.getColumnIndexOrThrow("releasepackage")));
							statusItem.setMaxLevel( cursor.getInt( cursor.getColumnIndexOrThrow("requiresignature")));
							statusItem.setKey( cursor.getString( cursor.getColumnIndexOrThrow("code")));
							cursor.moveToNext();
						}
					}
					finally
					{
						cursor.close();
					}

					// With no DELV row, defaults are used: key DELV with signature and release
					// both set to 1.
					if (statusItem == null){
						statusItem = new NamedItem();
						statusItem.setKey("DELV");
						statusItem.setMaxLevel(1);
						statusItem.setLevel(1);
					}

					Intent launchIntent = new Intent(getApplicationContext(), AddDelivered.class);

					launchIntent.putExtra("trackingnumbers", trackingNumbers);
					launchIntent.putExtra("codeword", getResources().getString(R.string.common_deliver));
					launchIntent.putExtra("code", statusItem.getKey());
					launchIntent.putExtra("signature", statusItem.getMaxLevel());
					// AddDelivered receives the signature flag from maxLevel and the release flag
					// from level, as mapped from the status row above.
					launchIntent.putExtra("release", statusItem.getLevel() );

					MenuController.register(this);
					startActivity(launchIntent);
				}
				break;
			case 18:

				if(checkedCount > 0)
				{
					SparseBooleanArray checkedPositions = packageListView.getCheckedItemPositions();
					ArrayList<String> trackingNumberList = new ArrayList<String>();

					String trackingNumber;

					for(int i=0; i < checkedPositions.size(); i++)
					{
						// Same fallback order as the long-press Modify button: full tracking
						// number, then the short one, then the internal prefix plus the receipt's id.
						if(checkedPositions.valueAt(i)){
							trackingNumber = packageAdapter.getFilteredPackage(checkedPositions.keyAt(i)).fullTrackingNumber;
							if(trackingNumber.trim().equals("")) trackingNumber = packageAdapter.getFilteredPackage(checkedPositions.keyAt(i)).trackingNumber;
							if(trackingNumber.trim().isEmpty()) trackingNumber = TrackingNumber.internalPrefix + packageAdapter.getFilteredPackage(checkedPositions.keyAt(i)).receiptId;
							trackingNumberList.add(trackingNumber);
						}
					}

					Intent launchIntent = new Intent(getApplicationContext(), MultiReceivePager.class);

					launchIntent.putExtra("trackingnumbers", trackingNumberList);

					// The multimodify extra is added only when more than one package is checked.
					if(trackingNumberList.size() > 1)
						launchIntent.putExtra("multimodify", 1);

					launchIntent.putExtra("receive", 4);
					MenuController.register(this);
					startActivity(launchIntent);
				}
				break;

			case 19:

				if(checkedCount > 0 && mobilePrinting){
					Resources res = getResources();

					// An unconfigured printer opens the settings dialog with this activity as the
					// listener, so printing resumes from onResult instead of here.
					if(!MainActivity.printerTask.isConfigured())
					{
						MobilePrinterSettings.showDialog(this, res.getString(R.string.admin_printing_settings), res.getString(R.string.common_ok), this);
					}
					else
					{
						printSelectedLabels();
					}
				}

				break;

			default:
				// Ids not handled above go to the superclass, which reports whether it handled
				// them.
				return super.onOptionsItemSelected(item);
		}

		// Every handled case returns true, even when nothing was checked and no action ran.
		return true;
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pairs with the registration in onResume, so scans reach this activity only while it is
		// in the foreground.
		unregisterReceiver(resultReceiver);

		if(activityHelper != null){
			activityHelper.dismissMenu();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		try{
			fromColumns = new String[] { "trackingnumber", "recipient_name", "carrier_name"};
			toViewIds = new int[] { R.id.textView1, R.id.textView2, R.id.textView3};

			IntentFilter filter = new IntentFilter();
			filter.addAction(MainActivity.bluetoothConnectAction);

			registerReceiver(resultReceiver, filter);


			// The spinner is built only once for each activity instance, so its counts come from
			// the first resume. For example, 3 synced and 2 not synced receipts give the labels
			// All (5), Synced (3) and Not synced (2).
			if(filterAdapter == null){
				Resources res = getResources();
				syncedCount = PackageRecord.countReceipts(true);
				notSyncedCount = PackageRecord.countReceipts(false);

				// Placeholder entry with value 0; onItemSelected ignores it.
				filterItems.add(new StateItem("", 0));
				filterItems.add(new StateItem(res.getString(R.string.packages_filter_all) +
						" (" + (syncedCount + notSyncedCount) + ")", packageAdapter.FILTER_ALL));
				filterItems.add(new StateItem(res.getString(R.string.packages_filter_synced) +
						" (" + syncedCount + ")", packageAdapter.FILTER_OPEN));
				filterItems.add(new StateItem(res.getString(R.string.packages_filter_not_synced) +
						" (" + notSyncedCount + ")", packageAdapter.FILTER_CLOSED));

				filterAdapter = new ArrayAdapter<StateItem>(
						getApplicationContext(), R.layout.spinner_item, filterItems);

				filterSpinner.setAdapter(filterAdapter);
			}
		}
		catch (SQLException e){
			// On a database failure the error is only logged, and the spinner may be left without
			// entries.
			AppLogger.logInfo("Action: Failed to open database" + e.toString());
		}
	}
}
