/*
 * One activity class serves four screens, chosen by the intent action: the route list, the
 * locations on a route, the packages at one location, and the route notes. onCreate reads the
 * action, binds only the views that screen uses, and resolves the route, location and package from
 * the intent extras. It then calls setupViews, which installs adapters and listeners; refresh
 * reloads the same data later. Moving from one screen to the next starts another Routing with a
 * new action and extras. Scanned or typed codes go through handleScanInput, which leads to
 * selectLocation or highlightPackage; the selected flags on the records feed the deliver button
 * label and the AddDelivered launch.
 */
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.DeliveryLocation;
import com.telvatec.sqbx.model.LocationVisit;
import com.telvatec.sqbx.model.PackageRecord;
import com.telvatec.sqbx.model.Route;
import com.telvatec.sqbx.model.RouteNote;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.DialogHelper;
import com.telvatec.sqbx.utilities.NamedItem;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements refresh, setBusy and isBusy for MenuController.Refreshable, and onResult for
 * CustomDialogFragment.ResultListener, which receives the answer to the change-location prompt.
 */
public class Routing extends ActionBarActivity implements MenuController.Refreshable,
    CustomDialogFragment.ResultListener
{

  /**
   * onCreate, setupViews, refresh, onCreateOptionsMenu and the scan text watcher all compare the
   * current action against these four strings to decide which screen to build.
   */
  public static final String ROUTES_ACTION = "com.telvatec.sqbx.main.ROUTES";
  public static final String ROUTE_LOCATION_ACTION = "com.telvatec.sqbx.main.ROUTE_LOCATION";
  public static final String ROUTE_PACKAGE_ACTION = "com.telvatec.sqbx.main.ROUTE_PACKAGE";
  public static final String ROUTE_NOTES_ACTION = "com.telvatec.sqbx.main.ROUTE_NOTES";

  Route route = null;
  DeliveryLocation location = null;
  /**
   * Set only while the change-location prompt is open; onResult clears it whatever the answer.
   */
  DeliveryLocation pendingLocation = null;
  DeliveryLocation.DeliveryLocationTreeAdapter locationAdapter = null;
  /**
   * Package id taken from the "packageId" extra, read only when a location was also resolved; 0
   * means there is no package to highlight when the package screen opens.
   */
  int pendingPackageId = 0;
  /**
   * Defaults to delivery, so the package screen first shows deliveries unless a scan or the switch
   * button changes it.
   */
  int mode = MODE_DELIVER;
  String action = "";


  ArrayList<Route> routes = new ArrayList<>();
  ArrayList<DeliveryLocation> locations = new ArrayList<>();

  /**
   * Delivery and pickup lists for the current location; the selected flag on each record is the
   * only selection state the screen keeps.
   */
  ArrayList<PackageRecord> packages = new ArrayList<>();
  ArrayList<PackageRecord> pickups = new ArrayList<>();

  RelativeLayout searchLayout = null;
  ScrollView routeNotesLayout = null;
  RelativeLayout searchBoxesLayout = null;

  /**
   * These are boxed Integers, and comparisons with the int mode field unbox them.
   */
  public static final Integer MODE_DELIVER = 1;
  public static final Integer MODE_PICKUP = 2;

  /**
   * Request code passed to the barcode app; onActivityResult acts only on results that carry it.
   */
  public final static int SCAN_REQUEST_CODE = 100;

  ListView selectedRouteList;
  ListView locationList;
  /**
   * Static, so it outlives each Routing instance; the one-minute visit throttle therefore holds
   * across screens. onCreate creates it the first time it finds it null.
   */
  public static Map<Integer, Date> recentVisits = null;

  EditText scanInput;
  EditText noteInput;

  Button scanSubmitButton;
  Button deliverButton;
  Button switchModeButton;
  Button showNoteButton;
  Button addNoteButton;
  Button cancelNoteButton;

  /**
   * Kept in a field so onPause can detach it and onResume and onActivityResult can attach the same
   * listener again.
   */
  View.OnFocusChangeListener scanFocusListener;

  ListView packageList;
  ListView pickupList;
  ListView noteList;
  AutocompleteSetup locationAutocomplete = null;
  SharedPreferences prefs = null;
  ImageButton barcodeButton = null;
  boolean showAll = false;
  /**
   * Backs setBusy and isBusy; when it is set, onResume clears it and calls refresh once.
   */
  boolean refreshPending = false;
  protected boolean smallScreen = false;
  /**
   * Package waiting on the change-location prompt; onResult adds it to the delivery list when the
   * answer code is 0.
   */
  PackageRecord pendingParcel = null;

  MenuController helper;

  /**
   * Saves a LocationVisit for this route with the current time and the user id from prefs (-1 when
   * none is stored). It stores the time in recentVisits so the callers' one-minute check sees it,
   * then plays the visited sound. Callers do the throttle check before calling.
   */
  private void recordVisit(DeliveryLocation location) {
    LocationVisit visit = new LocationVisit(true);
    visit.locationId = location.deliveryLocationId;
    visit.route = route.id;
    visit.userId = prefs.getInt("userId", -1);
    visit.visitDate = new Date();
    LocationVisit.save(visit);
    recentVisits.put(visit.locationId, visit.visitDate);
    // The player is final so the completion listener can reach it and release it once the sound
    // ends.
    final MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.visited);
    mediaPlayer.start();
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer1) {
        mediaPlayer.release();
      }
    });
  }

  /**
   * On the location screen this opens the package screen for the chosen location, with the scanned
   * package id if there is one. On the package screen it marks the matching delivery as selected
   * and then decides what to do when the location differs from the current one.
   */
  private void selectLocation(DeliveryLocation location, PackageRecord selectedRecord)
  {
    Resources resources = getResources();

    // As with every other forward move between screens, the activity is registered with
    // MenuController before the next Routing is started.
    if (action.equals(ROUTE_LOCATION_ACTION))
    {
      MenuController.register(this);
      Intent intent = new Intent(getApplicationContext(), Routing.class);
      intent.putExtra("routeId", route.id);
      intent.putExtra("locationId", location.deliveryLocationId);
      if (selectedRecord != null) {
        intent.putExtra("packageId", selectedRecord.internalId);
      }
      intent.setAction(ROUTE_PACKAGE_ACTION);
      startActivity(intent);
    }
    else if (action.equals(ROUTE_PACKAGE_ACTION))
    {
      // selectedExists becomes true if any delivery is already selected. A record that matches the
      // scanned display number and is not yet selected gets highlighted and selected. Example:
      // with A selected and B not, scanning B leaves selectedExists true and selects B.
      boolean selectedExists = false;

      for (int i = 0; i < packages.size(); i++)
      {
        if (packages.get(i).selected != null && packages.get(i).selected)
          selectedExists = true;
        else if (selectedRecord != null && packages.get(i).displayNumber.equals(selectedRecord.displayNumber))
        {
          highlightPackage(packages.get(i).internalId);
          packages.get(i).selected = true;
        }
      }

      // The location differs from the current one, or none is set. If the prompt setting is on and
      // packages are already selected, ask the user. If it is on and nothing is selected, replace
      // this screen. If it is off, prepend the scanned package, but only when selections exist and
      // the package is not already listed. Otherwise do nothing.
      if (this.location == null || !location.deliveryLocationId.equals(this.location.deliveryLocationId))
      {

        // Packages are already selected here, so ask before moving to the other location
        if (selectedExists && MainActivity.promptDifferentLocation)
        {
          // State is stashed for onResult, because the dialog answers later through the listener.
          pendingParcel = null;
          pendingParcel = selectedRecord;
          pendingLocation = location;
          pendingPackageId = (selectedRecord == null) ? 0 : selectedRecord.internalId;
          DialogHelper.showPromptDialog(this, resources.getString(R.string.route_change_location), resources.getString(R.string.route_change_location_message), resources.getString(R.string.common_yes), resources.getString(R.string.common_no), this, "ChangeLocationPrompt");
          return;
        }
        else if (MainActivity.promptDifferentLocation)
        {
          Intent intent = new Intent(getApplicationContext(), Routing.class);
          intent.putExtra("routeId", route.id);
          intent.putExtra("locationId", location.deliveryLocationId);
          if (selectedRecord != null) {
            intent.putExtra("packageId", selectedRecord.internalId);
          }
          intent.setAction(ROUTE_PACKAGE_ACTION);
          startActivity(intent);
          // Unregistering and finishing makes the new package screen replace this one instead of
          // stacking on top of it.
          MenuController.unregister(this);
          finish();
          return;
        }
        else if (selectedExists && selectedRecord != null && !containsPackage(selectedRecord.internalId))
        {
          // Prepending keeps the existing selections and shows the new row; the adapter is rebuilt
          // so the list sees the added record.
          packages.add(0, selectedRecord);
          packageList.setAdapter(new PackageRecord.CheckListAdapter(Routing.this, packages));
        }
        else {
          return;
        }
      }
      else if (selectedRecord == null) {
        return;
      }

      // Reached for the same location with a record, or after a prepend. In delivery mode
      // highlightPackage skips a record that is already selected.
      highlightPackage(selectedRecord.internalId);
    }
  }

  /**
   * The editing panel and the note list with its show button are shown in turn, never together.
   */
  private void showNotePanel(boolean show) {
    if (show) {
      routeNotesLayout.setVisibility(View.VISIBLE);
      noteList.setVisibility(View.GONE);
      showNoteButton.setVisibility(View.GONE);
    }
    else {
      routeNotesLayout.setVisibility(View.GONE);
      noteList.setVisibility(View.VISIBLE);
      showNoteButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets the mode, swaps the captions of both buttons and shows only that mode's list. The label
   * is then recounted from that list's selections.
   */
  private void setMode(int newMode) {


    Resources resources = getResources();

    mode = newMode;

    if (mode == MODE_DELIVER) {
      deliverButton.setText(resources.getString(R.string.route_deliver_packages));
      switchModeButton.setText(resources.getString(R.string.route_view_pickups));
      packageList.setVisibility(View.VISIBLE);
      pickupList.setVisibility(View.GONE);
    }
    else if (mode == MODE_PICKUP) {
      deliverButton.setText(resources.getString(R.string.route_pickup_packages));
      switchModeButton.setText(resources.getString(R.string.route_view_deliveries));
      pickupList.setVisibility(View.VISIBLE);
      packageList.setVisibility(View.GONE);
    }

    updateDeliverLabel();
  }

  /**
   * Each action branch uses views that onCreate bound for that same action only, so this must run
   * after onCreate has bound views and resolved the route and location. The listeners after the
   * switch (scan input, barcode button, deliver, switch mode) are installed on every screen.
   */
  private void setupViews()
  {
    final Resources resources = getResources();

    switch (action)
    {
      case ROUTES_ACTION:

        routes = Route.getAllRoutesWithCounts(showAll);

        selectedRouteList.setAdapter(new Route.RouteAdapter(Routing.this, routes));
        // 15 dp converted to pixels by screen density; for example, density 2.0 gives 30 px of top
        // padding.
        selectedRouteList.setPadding(0, (int)(getResources().getDisplayMetrics().density * 15), 0, 0);

        selectedRouteList.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {

              @Override
              public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
              {
                Route selectedRoute = routes.get(position);
                // Tapping a route opens the location screen for that route.
                MenuController.register(Routing.this);
                Intent intent = new Intent(getApplicationContext(), Routing.class);
                intent.putExtra("routeId", selectedRoute.id);
                intent.setAction(ROUTE_LOCATION_ACTION);
                startActivity(intent);

              }
            }

        );
        break;

      case ROUTE_LOCATION_ACTION:

        locations = DeliveryLocation.listForRoute(route, showAll);

        selectedRouteList.setAdapter(new Route.RouteAdapter(Routing.this, route));

        findViewById(R.id.routeNotesIcon).setVisibility(View.VISIBLE);

        locationAdapter =
            new DeliveryLocation.DeliveryLocationTreeAdapter(this, locations, 0);

        locationList.setAdapter(locationAdapter);

        // Together with the scan box text watcher, this filters the location list as the user
        // types.
        locationList.setTextFilterEnabled(true);

        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {

            DeliveryLocation location = (DeliveryLocation) locationList.getItemAtPosition(position);
            // A visit is recorded only when none is stored or more than 60000 ms have passed.
            // Example: a last visit at 10:00:00 and a tap at 10:00:45 give 45000 ms, so nothing is
            // recorded; a tap at 10:01:05 gives 65000 ms, so a visit is recorded.
            Date lastVisit = recentVisits.containsKey(location.deliveryLocationId) ? recentVisits.get(location.deliveryLocationId) : null;

            // Don't record the visit if the time passed hasn't reached a minute
            if (lastVisit == null || (new Date()).getTime() - lastVisit.getTime() > 60000)
              recordVisit(location);

            selectLocation(location, null);
          }
        });

        // Tapping the route header opens the notes screen, using the route id from this activity's
        // own intent.
        selectedRouteList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedRouteList.setTag("");
                MenuController.register(Routing.this);
                final Intent intent = new Intent(getApplicationContext(), Routing.class);
                intent.putExtra("routeId", getIntent().getIntExtra("routeId", 0));
                intent.setAction(ROUTE_NOTES_ACTION);
                startActivity(intent);
              }
            }
        );

        scanSubmitButton.setOnClickListener(new View.OnClickListener()
        {


          @Override
          public void onClick(View v)
          {
            handleScanInput();
          }
        });

        break;
      case ROUTE_PACKAGE_ACTION:

        selectedRouteList.setAdapter(new Route.RouteAdapter(this, route));

        // On this screen locations is never loaded from the route, so the location list shows just
        // the current location.
        locations.add(location);


        // Small screens get a different set of adapter arguments for the single location row.
        if (smallScreen)
          locationList.setAdapter(new DeliveryLocation.DeliveryLocationTreeAdapter(Routing.this, locations, 0, true, false, 16));
        else
          locationList.setAdapter(new DeliveryLocation.DeliveryLocationTreeAdapter(Routing.this, locations, 1, true, false, 0));

        // Deliveries respect showAll; pickups are loaded with the pickup flag and no showAll
        // argument.
        packages = PackageRecord.loadForLocation(route, location, false, showAll);
        packageList.setAdapter(new PackageRecord.CheckListAdapter(Routing.this, packages));

        pickups = PackageRecord.loadForLocation(route, location, true);
        pickupList.setAdapter(new PackageRecord.CheckListAdapter(Routing.this, pickups));

        scanSubmitButton.setOnClickListener(new View.OnClickListener()
        {


          @Override
          public void onClick(View v)
          {
            handleScanInput();
          }
        });

        // Long-pressing the location row selects or clears every package in the current mode.
        locationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            toggleSelectAll();
            return true;
          }
        });

        // On small screens the route header is hidden and the switch button is moved below the
        // search boxes, aligned right.
        if (smallScreen) {
          selectedRouteList.setVisibility(View.GONE);

          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)switchModeButton.getLayoutParams();
          params.addRule(RelativeLayout.BELOW, searchBoxesLayout.getId());
          params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

          switchModeButton.setLayoutParams(params);

        }

        // Not among the deliveries: look for the package among the pickups
        if (pendingPackageId > 0) {
          // Mode is still the delivery default here, so deliveries are searched first; a false
          // return also covers a delivery that is already selected.
          if (!highlightPackage(pendingPackageId)) {
            setMode(MODE_PICKUP);
            highlightPackage(pendingPackageId);
          }
        }

        break;

      case ROUTE_NOTES_ACTION:

        selectedRouteList.setAdapter(new Route.RouteAdapter(Routing.this, route));

        noteList.setAdapter(new RouteNote.RouteNoteAdapter(Routing.this, route.id));

        locationAutocomplete = new AutocompleteSetup(2, (AutoCompleteTextView) findViewById(R.id.routeLocationAutocomplete), route.id);
        locationAutocomplete.setupView(this);

        showNoteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showNotePanel(true);
          }
        });

        cancelNoteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showNotePanel(false);
          }
        });

        getSharedPreferences("com.telvatec.sqbx", MODE_PRIVATE);
        // The stored username is looked up in the users table to get "first last". This is done
        // once when the screen is set up and is used as noteby on each note added afterwards.
        String username = SecureStorage.charsToString(SecureStorage.readSecret(getApplicationContext(), "username").getChars());
        String fullName = DatabaseManager.mainHelper.queryStringArgs("select f_name || ' ' || l_name from users where username = ?", new String[]{ username });

        addNoteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Both a note and a location are required. When routing is enabled, the autocomplete
            // must also report hasValue, not just hold free text.
            String location = locationAutocomplete.getText2().trim();
            String note = noteInput.getText().toString().trim();

            if (note.isEmpty() || location.isEmpty()) {
              Toast.makeText(Routing.this.getApplicationContext(), resources.getString(R.string.route_note_loc_req), Toast.LENGTH_SHORT).show();
            }
            else if (MainActivity.routingEnabled && !locationAutocomplete.hasValue()) {
              Toast.makeText(Routing.this.getApplicationContext(), resources.getString(R.string.route_note_loc_req_on_route), Toast.LENGTH_SHORT).show();
            }
            else {
              // The row goes into routenotes with a local timestamp in yyyy-MM-dd HH:mm:ss form
              // and onserver 0. The panel is then closed, the inputs cleared, and the list adapter
              // rebuilt so the new note appears.
              Date noteDate = new Date();
              SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              ContentValues routeNote = new ContentValues();

              routeNote.put("id", "");
              routeNote.put("routeid", route.id);
              routeNote.put("notetext", note);
              routeNote.put("notedate", dateFormat.format(noteDate));
              routeNote.put("noteby", fullName);
              routeNote.put("location", location);
              routeNote.put("onserver", 0);

              DatabaseManager.receiptsDb.insert("routenotes", null, routeNote);

              showNotePanel(false);
              noteInput.setText("");
              locationAutocomplete.setText2("");
              noteList.setAdapter(new RouteNote.RouteNoteAdapter(Routing.this, route.id));


              Toast.makeText(Routing.this.getApplicationContext(), resources.getString(R.string.route_note_saved), Toast.LENGTH_SHORT).show();
            }
          }
        });

        break;
    }

    // Losing focus submits the scan box. The bluetooth receiver and onActivityResult depend on
    // this: they set the text and then clear focus.
    scanFocusListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          handleScanInput();
        }
      }
    };

    scanInput.setOnFocusChangeListener(scanFocusListener);

    scanInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, Next, or an Enter key release submits the input and hides the keyboard. The
        // listener returns true for every editor action, so it consumes all of them.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
          handleScanInput();
          InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
          inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        return true;

      }
    });

    scanInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filtering applies only on the location screen, where locationAdapter is set.
        if (action.equals(ROUTE_LOCATION_ACTION) && locationAdapter != null)
          locationAdapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // barcodeButton is non-null only when the barcodeApp preference was set in onCreate.
    if (barcodeButton != null) {
      barcodeButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PackageManager pm = getPackageManager();
          // The scan is launched only if the barcode app package found by
          // BluetoothSettingsFragment has a launch intent; otherwise a toast reports it missing.
          if (pm.getLaunchIntentForPackage(BluetoothSettingsFragment.findBarcodeAppPackage(Routing.this)) != null) {
            Intent i = new Intent(BluetoothSettingsFragment.BARCODE_SCAN_ACTION);
            startActivityForResult(i, SCAN_REQUEST_CODE);
          } else {
            Toast.makeText(Routing.this, resources.getString(R.string.error_missing_barcode_app), Toast.LENGTH_LONG).show();
          }
        }
      });
    }

    deliverButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Collects the tracking numbers of selected records in the current mode's list, skipping
        // null records and records whose flag is unset. The extra is left out when nothing is
        // selected.
        ArrayList<PackageRecord> checkList = new ArrayList<>();
        ArrayList<String> barcodes = new ArrayList<>();
        if (mode == MODE_DELIVER) {
          checkList = packages;
        }
        else if (mode == MODE_PICKUP) {
          checkList = pickups;
        }

        for (int i = 0; i < checkList.size(); i += 1)
        {
          PackageRecord pkg = checkList.get(i);
          if (pkg == null || pkg.selected == null || !pkg.selected)
            continue;
          barcodes.add(pkg.trackingNumber);
        }

        Intent intent = new Intent(getApplicationContext(), AddDelivered.class);

        if (barcodes.size() > 0) {
          intent.putExtra("trackingnumbers", barcodes);
        }

        if (mode == MODE_DELIVER) {
          // Reads the DELV status rows ordered by displayorder. Each pass overwrites
          // deliveredInfo, so the last row wins: with display orders 1 and 3, row 3 is used.
          // getMaxLevel carries requiresignature and getLevel carries releasepackage into the
          // extras.
          Cursor data = DatabaseManager.mainDb.query( "receiptstatus", null, "code = ?", new String[]{ "DELV" }, null, null, "displayorder ASC" );
          NamedItem deliveredInfo = null;

          try {
            data.moveToFirst();

            while (!data.isAfterLast()) {

              deliveredInfo = new NamedItem();

              deliveredInfo.setName(data.getString(data.getColumnIndexOrThrow("description")));
              deliveredInfo.setMinLevel(data.getInt(data.getColumnIndexOrThrow("displayorder")));
              deliveredInfo.setDescription(data.getString(data.getColumnIndexOrThrow("receiptstatusid")));
              deliveredInfo.setLevel(data.getInt(data.getColumnIndexOrThrow("releasepackage")));
              deliveredInfo.setMaxLevel(data.getInt(data.getColumnIndexOrThrow("requiresignature")));
              deliveredInfo.setKey(data.getString(data.getColumnIndexOrThrow("code")));
              data.moveToNext();
            }
          } finally {
            data.close();
          }

          // With no DELV row, the defaults are code DELV, signature 1 and release 1.
          if (deliveredInfo == null) {
            deliveredInfo = new NamedItem();
            deliveredInfo.setKey("DELV");
            deliveredInfo.setMaxLevel(1);
            deliveredInfo.setLevel(1);
          }

          intent.putExtra("codeword", resources.getString(R.string.common_deliver));
          intent.putExtra("code", deliveredInfo.getKey());
          intent.putExtra("signature", deliveredInfo.getMaxLevel());
          intent.putExtra("release", deliveredInfo.getLevel());
        }
        else if (mode == MODE_PICKUP) {
          // Pickups send only the codeword and the PICK code, with no signature or release extras.
          intent.putExtra("codeword", resources.getString(R.string.common_pickup));
          intent.putExtra("code", "PICK");
        }


        MenuController.register(Routing.this);
        MenuController.setCallback(null);

        startActivity(intent);
      }
    });

    switchModeButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Flips between the two modes; setMode updates the lists and captions.
        int newMode = mode == MODE_DELIVER ? MODE_PICKUP : MODE_DELIVER;
        setMode(newMode);
      }
    });

    updateDeliverLabel();
  }

  private void handleScanInput() {
    // The input is upper-cased and trailing whitespace is trimmed. Under 4 characters it is
    // ignored: "ab " becomes "AB", length 2, and the method returns. That early return, and those
    // after a failed lookup, leave the text in the box; only a full pass clears it.
    String input = scanInput.getText().toString().toUpperCase().replaceFirst("\\s+$", "");

    if (input.length() < 4)
      return;

    // A location code match takes precedence over any tracking number.
    DeliveryLocation match = DeliveryLocation.findByCode(input, this.route);

    if (match != null)
    {
      Date lastVisit = recentVisits.containsKey(match.deliveryLocationId) ? recentVisits.get(match.deliveryLocationId) : null;

      // Don't record the visit if the time passed hasn't reached a minute
      if (lastVisit == null || (new Date()).getTime() - lastVisit.getTime() > 60000)
        recordVisit(match);

      selectLocation(match, null);

    }
    else {

      // The input is treated as a tracking number: invalid characters are stripped and
      // MainActivity.findReceipt resolves it.
      TrackingNumber receipt = MainActivity.findReceipt(TrackingNumber.stripInvalidChars(input).toString());
      PackageRecord pkg;

      // Outside the package screen, pickups are tried first, then deliveries
      if (!action.equals(ROUTE_PACKAGE_ACTION)) {

        // mode is set directly rather than through setMode, so the later location lookup and
        // highlight use the mode where the package was found without switching the visible list.
        mode = MODE_PICKUP;
        pkg = PackageRecord.findPackage(receipt.getTrackingNo(), true);

        if (pkg == null) {
          mode = MODE_DELIVER;
          pkg = PackageRecord.findPackage(receipt.getTrackingNo(), false);
        }
      }
      else {
        // On the package screen only the list type of the current mode is searched.
        pkg = PackageRecord.findPackage(receipt.getTrackingNo(), mode == MODE_PICKUP);
      }

      if (pkg == null)
        return;

      DeliveryLocation loc = DeliveryLocation.findForPackage(pkg, route, true, mode == MODE_PICKUP ? true : false);

      if (loc == null)
        return;

      // The package is highlighted in place when it belongs to the current location on the package
      // screen, or when its location's parent is the current location. Otherwise selectLocation
      // opens or prompts for its location.
      if (this.location != null && ((action.equals(ROUTE_PACKAGE_ACTION) && loc.deliveryLocationId.equals(this.location.deliveryLocationId)) || loc.parentLocationId.equals(this.location.deliveryLocationId))) {
        highlightPackage(pkg.internalId);
      }
      else
      {
        selectLocation(loc, pkg);
      }
    }

    this.scanInput.setText("");
  }

  /**
   * Handles only the "ChangeLocationPrompt" tag. With code 0 the pending parcel goes to the top of
   * the delivery list and is highlighted; any other code drops it.
   */
  @Override
  public void onResult(int code, String tag) {

    if (tag.equals("ChangeLocationPrompt")) {

      if (code == 0) {
        if (pendingParcel != null) {
          packages.add(0, pendingParcel);
          packageList.setAdapter(new PackageRecord.CheckListAdapter(Routing.this, packages));
          highlightPackage(pendingParcel.internalId);
          pendingParcel = null;
        }
      }
      else {
        pendingParcel = null;
      }

      pendingLocation = null;
    }

  }

  /**
   * The busy flag lets a refresh requested while this screen was away run once in onResume.
   */
  @Override
  public void setBusy(boolean busy) {
    this.refreshPending = busy;
  }

  @Override
  public boolean isBusy() {
    return this.refreshPending;
  }

  /**
   * Linear scan of the delivery list only; pickups are not checked.
   */
  public boolean containsPackage(int internalId) {

    for (int i = 0; i < packages.size(); i += 1) {
      if (packages.get(i).internalId == internalId)
        return true;
    }

    return false;
  }

  /**
   * Reloads data for the current action without reinstalling listeners. On the package screen the
   * existing locations list is reused, and pendingPackageId is highlighted again without the
   * pickup fallback that setupViews uses.
   */
  @Override
  public void refresh() {

    switch (action)
    {
      case ROUTES_ACTION:
        routes = Route.getAllRoutesWithCounts(showAll);
        selectedRouteList.setAdapter(new Route.RouteAdapter(Routing.this, routes));
        break;
      case ROUTE_LOCATION_ACTION:
        locations = DeliveryLocation.listForRoute(route, showAll);
        selectedRouteList.setAdapter(new Route.RouteAdapter(Routing.this, route));
        locationAdapter = new DeliveryLocation.DeliveryLocationTreeAdapter(this, locations, 0);
        locationList.setAdapter(locationAdapter);
        locationList.setTextFilterEnabled(true);
        break;
      case ROUTE_PACKAGE_ACTION:

        selectedRouteList.setAdapter(new Route.RouteAdapter(Routing.this, route));

        if (smallScreen)
          locationList.setAdapter(new DeliveryLocation.DeliveryLocationTreeAdapter(Routing.this, locations, 0, true, false, 16));
        else
          locationList.setAdapter(new DeliveryLocation.DeliveryLocationTreeAdapter(Routing.this, locations, 1, true, false, 0));

        packages = PackageRecord.loadForLocation(route, location, false, showAll);
        packageList.setAdapter(new PackageRecord.CheckListAdapter(Routing.this, packages));

        pickups = PackageRecord.loadForLocation(route, location, true);
        pickupList.setAdapter(new PackageRecord.CheckListAdapter(Routing.this, pickups));

        if (smallScreen) {
          selectedRouteList.setVisibility(View.GONE);

          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)switchModeButton.getLayoutParams();
          params.addRule(RelativeLayout.BELOW, searchBoxesLayout.getId());
          params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

          switchModeButton.setLayoutParams(params);
        }

        if (pendingPackageId > 0) {
          highlightPackage(pendingPackageId);
        }

        break;

      case ROUTE_NOTES_ACTION:

        noteList.setAdapter(new RouteNote.RouteNoteAdapter(Routing.this, route.id));

        break;
    }

    updateDeliverLabel();
  }

  /**
   * Searches the current mode's list, marks the match selected, redraws the list and scrolls to
   * it. Pickups match even when already selected; deliveries match only when not yet selected, so
   * highlighting the same delivery twice returns false the second time. The label is recounted
   * either way.
   */
  public boolean highlightPackage(int packageId) {
    Boolean found = false;
    Integer i;

    if (mode == MODE_PICKUP)
    {
      for (i = 0; i < pickups.size(); i += 1)
      {
        PackageRecord pkg = pickups.get(i);
        if (pkg.internalId == packageId) {
          pkg.selected = true;
          pickupList.invalidateViews();
          pickupList.smoothScrollToPosition(i);
          found = true;
          break;
        }
      }
    }
    else
    {
      for (i = 0; i < packages.size(); i += 1)
      {
        PackageRecord pkg = packages.get(i);
        if (pkg.internalId == packageId && (pkg.selected == null || !pkg.selected))
        {
          pkg.selected = true;
          packageList.invalidateViews();
          packageList.smoothScrollToPosition(i);
          found = true;
          break;
        }
      }
    }

    updateDeliverLabel();

    return found;
  }

  /**
   * Counts the selected records in the current mode's list and appends the count in parentheses: 3
   * selected gives the caption followed by "(3)", and 0 gives the caption alone. An unknown mode
   * leaves the button unchanged.
   */
  public void updateDeliverLabel()
  {
    Resources resources = getResources();
    ArrayList<PackageRecord> checkList = new ArrayList<>();
    ArrayList<String> barcodes = new ArrayList<>();

    if (mode == MODE_DELIVER) {
      checkList = packages;
    }
    else if (mode == MODE_PICKUP) {
      checkList = pickups;
    }

    for( int i = 0; i < checkList.size(); i++ )
    {
      PackageRecord pkg = checkList.get(i);
      if( pkg == null || pkg.selected == null || !pkg.selected )
        continue;
      barcodes.add(pkg.trackingNumber);
    }

    String buttonText = "";

    int count = barcodes.size();

    if (mode == MODE_DELIVER) {
      buttonText = resources.getString(R.string.route_deliver_packages);
      if (count > 0) {
        buttonText += "(" + Integer.toString(count) + ")";
      }
    }
    else if (mode == MODE_PICKUP) {
      buttonText = resources.getString(R.string.route_pickup_packages);
      if (count > 0) {
        buttonText += "(" + Integer.toString(count) + ")";
      }
    }
    else {
      return;
    }

    deliverButton.setText(buttonText);
  }

  /**
   * If every record is selected, all are cleared; otherwise all are selected. Example: 2 of 3
   * selected gives all 3 selected, and 3 of 3 gives none. An empty list counts as all selected.
   * The casts hold because setupViews and refresh install CheckListAdapter on both lists.
   */
  public void toggleSelectAll() {

    int i;
    boolean allSelected;

    if (mode == MODE_DELIVER) {
      allSelected = true;
      for (i = 0; i < packages.size(); i += 1)
      {
        allSelected &= packages.get(i).selected != null && packages.get(i).selected;
      }

      for (i = 0; i < packages.size(); i += 1) {
        packages.get(i).selected = !allSelected;

      }

      ((PackageRecord.CheckListAdapter)this.packageList.getAdapter()).notifyDataSetChanged();
      this.packageList.invalidateViews();

    }
    else if (mode == MODE_PICKUP) {
      allSelected = true;
      for (i = 0; i < pickups.size(); i += 1)
      {
        allSelected &= pickups.get(i).selected != null && pickups.get(i).selected;
      }

      for (i = 0; i < pickups.size(); i += 1) {
        pickups.get(i).selected = !allSelected;
      }

      ((PackageRecord.CheckListAdapter)this.pickupList.getAdapter()).notifyDataSetChanged();
      this.pickupList.invalidateViews();

    }

    updateDeliverLabel();
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent intent ){
    super.onActivityResult(requestCode, resultCode, intent);

    if( resultCode == Activity.RESULT_OK &&
        requestCode == SCAN_REQUEST_CODE )
    {
      // onPause detached the focus listener while the scanner app was in front, so it is attached
      // again first. Clearing focus after setting the text then fires it, and handleScanInput
      // processes the barcode.
      scanInput.setOnFocusChangeListener(scanFocusListener);
      String barcode = intent.getStringExtra("SCAN_RESULT");
      scanInput.requestFocus();
      scanInput.setText(barcode);
      scanInput.clearFocus();
      scanInput.requestFocus();
    }
  }

  @Override
  public void onBackPressed() {
    // Back leaves through the activity stack kept by MenuController instead of the default
    // handling. The home button does the same.
    MenuController.unregister(this);

    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    // The theme must be set before super.onCreate and setContentView for it to apply to the
    // created views.
    if ( Locale.getDefault().getLanguage().toLowerCase().equals("fr") )
      setTheme( R.style.AppThemeSmallTitle );

    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

    // Nothing in onCreate or later handles a missing action, so every launch of this activity sets
    // one.
    action = intent.getAction();

    helper = new MenuController();
    helper.setupSimple(this, true);
    setContentView( R.layout.routing );

    prefs = getSharedPreferences("com.telvatec.sqbx", MODE_PRIVATE);

    if (recentVisits == null)
      recentVisits = new HashMap<>();

    showAll = MainActivity.handheldManifestedOnly;

    final Resources resources = getResources();

    try{

      searchLayout = (RelativeLayout)findViewById(R.id.searchLayout);
      // Small means the size bits of screenLayout equal SCREENLAYOUT_SIZE_SMALL; normal, large and
      // larger layouts count as not small.
      smallScreen = (getResources().getConfiguration().screenLayout
          & Configuration.SCREENLAYOUT_SIZE_MASK) ==
          Configuration.SCREENLAYOUT_SIZE_SMALL;

      routeNotesLayout = (ScrollView)findViewById(R.id.routeNotesLayout);
      searchBoxesLayout = (RelativeLayout)findViewById(R.id.searchBoxesLayout);
      deliverButton = (Button)findViewById(R.id.deliverButton);
      deliverButton.setTransformationMethod(null);
      deliverButton.setBackgroundResource(R.drawable.btn_default_holo_light);
      switchModeButton = (Button)findViewById(R.id.switchMode);
      switchModeButton.setTransformationMethod(null);
      switchModeButton.setBackgroundResource(R.drawable.btn_default_holo_light);
      showNoteButton = (Button)findViewById(R.id.showAddNote);
      showNoteButton.setTransformationMethod(null);
      showNoteButton.setBackgroundResource(R.drawable.btn_default_holo_light);
      addNoteButton = (Button)findViewById(R.id.addNoteButton);
      addNoteButton.setTransformationMethod(null);
      addNoteButton.setBackgroundResource(R.drawable.btn_default_holo_light);
      cancelNoteButton = (Button)findViewById(R.id.cancelAddNoteButton);
      cancelNoteButton.setTransformationMethod(null);
      cancelNoteButton.setBackgroundResource(R.drawable.btn_default_holo_light);

      // Only the list views for the current action are bound; the fields for other screens stay
      // null, and later code touches only those of the current action.
      switch (action)
      {
        case ROUTES_ACTION:
          selectedRouteList = (ListView) findViewById(R.id.routeList);
          findViewById(R.id.topSpacer).setVisibility(View.VISIBLE);
          findViewById(R.id.viewBar).setVisibility(View.GONE);
          getSupportActionBar().setTitle(resources.getString(R.string.route_route_selection));
          break;

        case ROUTE_LOCATION_ACTION:
          selectedRouteList = (ListView) findViewById(R.id.selectedRouteList);
          locationList = (ListView) findViewById(R.id.locationList);
          getSupportActionBar().setTitle(resources.getString(R.string.route_location_selection));
          searchBoxesLayout.setVisibility(View.VISIBLE);
          break;

        case ROUTE_PACKAGE_ACTION:

          selectedRouteList = (ListView) findViewById(R.id.selectedRouteList);
          locationList = (ListView) findViewById(R.id.selectedLocationList);
          packageList = (ListView) findViewById(R.id.packageList);
          pickupList = (ListView) findViewById(R.id.pickupList);
          getSupportActionBar().setTitle(resources.getString(R.string.route_package_selection));
          searchBoxesLayout.setVisibility(View.VISIBLE);
          deliverButton.setVisibility(View.VISIBLE);
          switchModeButton.setVisibility(View.VISIBLE);
          // Called here so the captions and list visibility match the mode before setupViews runs.
          setMode(mode);
          if (smallScreen) {
            selectedRouteList.setVisibility(View.GONE);

            // On small screens the single location row sits directly below the search boxes,
            // taking the place of the hidden route header.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)locationList.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, searchBoxesLayout.getId());
            locationList.setLayoutParams(params);
          }

          break;
        case ROUTE_NOTES_ACTION:
          selectedRouteList = (ListView)findViewById(R.id.selectedRouteList);
          noteList = (ListView)findViewById(R.id.routeNoteList);
          findViewById(R.id.topSpacer).setVisibility(View.VISIBLE);
          showNoteButton.setVisibility(View.VISIBLE);
          noteInput = (EditText)findViewById(R.id.routeNoteEditText);
          noteInput.setBackgroundResource(R.drawable.editbox_background);
          getSupportActionBar().setTitle(resources.getString(R.string.route_route_notes));
          break;
      }

      scanInput = (EditText) findViewById(R.id.scanRouteLocationPackage);
      scanInput.setBackgroundResource(R.drawable.editbox_background);
      scanInput.setSelectAllOnFocus(true);
      scanSubmitButton = (Button) findViewById(R.id.scanRouteLocationPackageButton);
      scanSubmitButton.setTransformationMethod(null);
      scanSubmitButton.setBackgroundResource(R.drawable.btn_default_holo_light);

      // Extras are resolved in a chain: locationId is ignored without a resolved route, and
      // packageId without a resolved location.
      if( intent.hasExtra( "routeId" )) {
        route = Route.findById(intent.getIntExtra("routeId", 0));
      }

      if( intent.hasExtra( "locationId" ) && route != null) {
        location = DeliveryLocation.findById(intent.getIntExtra("locationId", 0), route, showAll);
      }

      if( intent.hasExtra( "packageId" ) && location != null) {
        pendingPackageId = intent.getIntExtra("packageId", 0);
      }

      // With the barcodeApp preference the scan button is shown. On the location screen the
      // deliver button becomes INVISIBLE, which keeps its space in the layout.
      if (prefs.getBoolean("barcodeApp", false))
      {
        barcodeButton = (ImageButton)findViewById( R.id.scanButton );
        barcodeButton.setImageResource(R.drawable.barcode);
        barcodeButton.setVisibility(View.VISIBLE);

        if (action.equals(ROUTE_LOCATION_ACTION)) {
          deliverButton.setVisibility(View.INVISIBLE);
        }
      }

      getSupportActionBar().setDisplayHomeAsUpEnabled( true );

      // Runs last, once every view and the route and location have been resolved.
      setupViews();
    }
    catch( SQLException e ){
      // Both database and null failures are only logged, and onCreate returns normally.
      AppLogger.logInfo( "Routing: Failed to open database" + e.toString() );
    }
    catch( NullPointerException e ){
      AppLogger.logInfo( "Routing: Failed to access/open database" + e.toString() );
    }
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    // From SDK 14 the item goes to the overflow menu; on older versions it is always shown as an
    // action. Only the route screen adds it, under id 17.
    int showAsAction = Build.VERSION.SDK_INT >= 14 ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS;
    if( action.equals( ROUTES_ACTION )) {
      menu.add( 0, 17, 0, getResources().getString( R.string.route_icon_key ) )
          .setIcon( R.drawable.help )
          .setShowAsAction( showAsAction );
      return true;
    }
    else
      return false;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    int itemId = item.getItemId();

    switch( itemId )
    {

      case android.R.id.home:
        // Home behaves exactly like back: unregister and finish.
        MenuController.unregister(this);
        finish();
        break;
      case 17:
        // Shows the icon legend layout in a dialog with no padding and a single OK button that
        // dismisses it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
        AlertDialog legendDialog = dialogBuilder.create();
        LayoutInflater dialogInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = dialogInflater.inflate( R.layout.route_icon_legend_dialog, null );
        legendDialog.setView( dialogView, 0, 0, 0, 0 );

        legendDialog.setButton( this.getResources().getString( R.string.common_ok ), new android.content.DialogInterface.OnClickListener()
        {
          @Override
          public void onClick( DialogInterface dialogInterface, int i )
          {
            dialogInterface.dismiss();
          }
        });

        legendDialog.show();
        break;

      default:
        return super.onOptionsItemSelected( item );

    }

    return true;
  }

  @Override
  protected void onPause(){
    super.onPause();
    // Detaching the focus listener keeps focus changes while the screen is leaving from submitting
    // the scan box. The receiver registered in onResume is unregistered here.
    scanInput.setOnFocusChangeListener(null);
    unregisterReceiver(scanReceiver);
    if(helper!=null){
      helper.dismissMenu();
    }
  }

  private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      // The message is written into whichever view has focus. When that is the scan box, the clear
      // and request focus steps fire the focus listener and submit it. With no focus the broadcast
      // is ignored; a non-EditText focus is logged.
      String message = intent.getStringExtra( "message" );
      try{
        EditText v = (EditText) getCurrentFocus();
        if (v == null)
          return;
        v.setBackgroundResource(R.drawable.editbox_background);
        v.setText( message );
        v.clearFocus();
        v.requestFocus();
      } catch (ClassCastException e) {
        AppLogger.logInfo("Focus not on an edittext, could not return bluetooth scan"+ e);
      }
    }
  };

  @Override
  protected void onResume(){
    super.onResume();
    // Reattaches the focus listener and registers the bluetooth receiver that onPause removed. A
    // pending refresh runs once, and the label is recounted because selections may have changed
    // while the screen was away.
    scanInput.setOnFocusChangeListener(scanFocusListener);
    IntentFilter bluetoothFilter = new IntentFilter();
    bluetoothFilter.addAction(MainActivity.bluetoothConnectAction);

    //register the broadcast
    registerReceiver(scanReceiver, bluetoothFilter);

    if (isBusy()) {
      setBusy(false);
      refresh();
    }

    updateDeliverLabel();
  }
}
