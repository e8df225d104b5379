/*
 * Loads tracking rules, custom fields, customer flags and the delivery status row from the
 * databases into static fields that other screens read, then sets up Bluetooth scanner and printer
 * sessions and optional location reporting. Package counts are drawn by refreshList, which
 * onResume and a successful sync both call. Barcode lookups go through findReceipt, which tries
 * receipt ids, generated numbers and tracking numbers in turn before parsing the raw input.
 * Preferences, appContext and the file paths are static and are set in onCreate through initPaths;
 * getPath, getFile and the location loop depend on them being set first.
 */
package com.telvatec.receive.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.leakcanary.LeakCanary;
import com.telvatec.sqbx.R;
import com.telvatec.sqbx.a.AppState;
import com.telvatec.sqbx.a.BluetoothConnectTask;
import com.telvatec.sqbx.a.BluetoothConnector;
import com.telvatec.sqbx.a.BluetoothPrinter;
import com.telvatec.sqbx.a.BluetoothSession;
import com.telvatec.sqbx.model.Carrier;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.AutoSyncDialog;
import com.telvatec.sqbx.utilities.CheckForUpdates;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.NamedItem;
import com.telvatec.sqbx.utilities.PrinterProfile;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Main screen showing package counts. It also holds app-wide static settings, loaded from the
 * database and preferences, that other screens read. Auto sync runs one of two ways. While the
 * activity is in front, a handler loop runs it with syncMode MODE_DIALOG. When paused with the screen
 * off, an AlarmManager broadcast runs it with syncMode MODE_BACKGROUND.
 */
public class MainActivity extends ActionBarActivity implements SyncManager.StatusListener, CustomDialogFragment.ResultListener {
  
  /**
   * Base address of the server services, kept as a shared constant for other classes.
   */
  public static final String SERVICES_URL = "http://www.parcels.example/services/";
  
  public static final String DEVICE_NAME_KEY = "device_name";
  public static final String TOAST_KEY = "toast";
  public static BluetoothPrinter printerTask;
  public static boolean printSlabels;
  public static boolean requireRouteLocations;
  /**
   * Shared preferences file, opened by initPaths and opened again in onCreate; the location loop
   * and refreshList read it statically, so it must be set before either runs.
   */
  static SharedPreferences prefs;
  
  public static final String AUTO_SYNC_ACTION = "com.telvatec.sqbx.autosync";
  
  /**
   * Application context saved in onCreate so that static helpers such as startLocationUpdates and
   * refreshList can reach system services and resources without an activity.
   */
  public static Context appContext;
  
  public static String  lastSyncText;
  static ListView       listView;
  /**
   * Base directories set by initPaths; getPath throws if the chosen one is still null.
   */
  private static String internalPath;
  private static String externalPath;
  
  private static Toast statusToast;
  
  /**
   * Static state shared with other screens: location objects created by startLocationUpdates, and
   * the upper-cased app name that findReceipt strips from receipt-id barcodes.
   */
  public static String             pendingText;
  public static LocationManager    locationManager;
  public static LocationListener   locationListener;
  static Handler                   locationHandler;
  public static Runnable           locationRunnable;
  public static String             appNameUpper;
  private static final String      LOG_TAG = "BluetoothChat";
  private static final boolean     D       = true;
  static ItemListAdapter receiptAdapter;
  public static String      receivedUri = "content://com.telvatec.sqbx/all_received";
  static Cursor    receivedCountCursor;
  static Cursor    deliveredCountCursor;
  static Cursor    modifiedCountCursor;
  static Cursor    verifiedCountCursor;
  static Cursor    changesCursor;
  public static final int STATE_NONE = 0;
  public static final int STATE_LISTEN = 1;
  public static final int STATE_CONNECTING = 2;
  public static final int STATE_CONNECTED = 1;
  
  public static final int MESSAGE_DEVICE = 2;
  public static final int MESSAGE_READ   = 1;
  public static final int MESSAGE_WRITE  = 2;
  public static final int MESSAGE_TOAST  = 3;
  
  public static final int MESSAGE_STATE  = 4;
  public static final int MESSAGE_NOTIFY = 5;
  public static final int MESSAGE_ERROR  = 6;
  public static final int MESSAGE_INFO   = 7;
  
  public static final int    FLAG_MAX  = 0xFF;
  public static final int    RESULT_NONE    = 0;
  /**
   * Number of label copies, overwritten in onCreate from the customer row when its labelcopies
   * column exists.
   */
  public static Integer labelCopies     = 1;
  
  /**
   * Holds the bytes of the last MESSAGE_ERROR message; the handler replaces the reference with the
   * message object rather than copying into it.
   */
  private static byte[] receiveBuffer = new byte[256];
  public static         boolean defaultEnabled = true;
  
  public static String bluetoothConnectAction       = "com.telvatec.sqbx.bluetoothconnect";
  public static String bluetoothConnectSecondAction = "com.telvatec.sqbx.bluetoothconnect_second";
  
  /**
   * Customer and device flags filled in onCreate from the customers table and preferences; a flag
   * keeps the value shown here when its column or preference is absent.
   */
  public static boolean routingEnabled      = false;
  public static boolean changesTableExists  = false;
  public static boolean quitting            = false;
  public static boolean disableChunked      = false;
  public static boolean locationEnabled     = false;
  public static String  customDeliveryField = "";
  public static boolean customDeliveryFieldModify = false;
  
  public static boolean handheldManifestedOnly = false;
  /**
   * Auto sync settings reloaded from preferences on every onResume; frequency is in minutes and
   * the hours form an inclusive window checked by shouldAutoSync.
   */
  public static boolean autoSync = false;
  public static boolean autoSyncOnlyPluggedIn = false;
  public static boolean showAlertsOnVerify = false;
  
  public static int autoSyncFrequency = 30;
  public static int autoSyncStartHour = 0;
  public static int autoSyncEndHour = 0;
  /**
   * Starts true, so shouldAutoSync refuses until startAutoSync or scheduleAutoSync clears it;
   * pauseAutoSync and cancelAutoSync set it again.
   */
  private static boolean autoSyncPaused = true;
  
  public static boolean internalTrackingEnabled = false;
  public static boolean promptDifferentLocation = false;
  public static NamedItem receiptStatus = null;
  /**
   * Gate for onCreate: while false, onCreate returns right after super.onCreate and none of the
   * views, databases or settings are set up.
   */
  public static Boolean enabled = false;
  
  SharedPreferences.Editor prefsEditor;
  AlertDialog.Builder dialogBuilder;
  AlertDialog         dialog;
  
  ImageButton adminButton;
  PrinterProfile trackingRule;
  CustomField customField;
  boolean     pendingSync;
  boolean     pendingUpload;
  public boolean syncRunning;
  
  private String pendingAddress = null;

  private BluetoothAdapter bluetoothAdapter                       = null;
  public BluetoothDevice   bluetoothDevice                        = null;
  String                   macAddress                             = null;
  boolean                  autoConnectScanner                     = false;
  
  /**
   * Alarm intent for background auto sync; null means no alarm is scheduled, which is how
   * scheduleAutoSync knows to build a new one.
   */
  private PendingIntent    autoSyncIntent = null;
  private AlarmManager     alarmManager;
  private MenuController   autoSyncManager;
  private Handler autoSyncHandler;
  /**
   * Foreground auto sync tick: when shouldAutoSync allows it, shows the auto sync dialog (whose
   * answer arrives in onResult) or, if a sync is already running, a toast instead.
   */
  private final Runnable autoSyncRunnable = new Runnable() {
    @Override
    public void run(){
      if (shouldAutoSync(MainActivity.this)) {
        Resources resources = getResources();
        if (!SyncManager.syncing) {
          AutoSyncDialog.show(MainActivity.this, resources.getString(R.string.auto_sync_title), resources.getString(R.string.common_cancel), MainActivity.this);
        }
        else {
          Toast.makeText(appContext.getApplicationContext(), MainActivity.this.getResources().getString(R.string.sync_already_syncing), Toast.LENGTH_LONG).show();
        }
      }
      // Reposts itself whether or not a sync was offered, so the loop keeps running until
      // pauseAutoSync removes the callback; 30 minutes gives a delay of 1,800,000 ms.
      autoSyncHandler.postDelayed(autoSyncRunnable, autoSyncFrequency * 1000 * 60);
    }
  };
  
  /**
   * When started, waits 3.5 seconds and then calls finish from this background thread.
   */
  Thread finishThread = new Thread() {
    public void run() {
      try {
        Thread.sleep(3500);
        finish();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };
  
 
  /**
   * Calls connect again on the shared connector only when both AppState.autoReconnect and
   * AppState.connected are true.
   */
  private Runnable bluetoothConnectRunnable = new Runnable() {
    @Override
    public void run(){
      
      if (AppState.autoReconnect) {
        if (AppState.connected) {
          AppState.bluetoothConnector.connect(bluetoothDevice);
        }
      }

    }
  };
  /**
   * Receives Bluetooth messages from the connector and session created with this handler; msg.what
   * selects the case and msg.arg1 carries a state code or a byte count.
   */
  private final Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MESSAGE_READ:
        // A MESSAGE_READ with arg1 equal to 4 clears the connecting flag, which lets onResume
        // start a new connect attempt.
        if (msg.arg1 == 4) {
          AppState.connecting = false;
        }
        break;
      // Feeds the first arg1 bytes of the payload one at a time into the shared Bluetooth session;
      // bytes past arg1 in the buffer are ignored.
      case MESSAGE_WRITE:
        
        byte[] writeBuf = (byte[]) msg.obj;
        for (int i = 0; i < msg.arg1; i++) {
          AppState.bluetoothSession.receiveByte(writeBuf[i]);
        }
        
        break;
      case MESSAGE_TOAST:

        byte[] notifyMess = (byte[]) msg.obj;
        
        String msgMessage = new String(notifyMess);
        
        break;

      // Decodes the first arg1 bytes with the platform default charset and broadcasts them under
      // bluetoothConnectAction with the extra "message", then flags that a message arrived.
      case MESSAGE_ERROR:

        receiveBuffer = (byte[]) msg.obj;
        receivedMessage = new String(receiveBuffer, 0, msg.arg1);
        Intent myIntent = new Intent();
        myIntent.putExtra("message", receivedMessage);
        myIntent.setAction(bluetoothConnectAction);
        sendBroadcast(myIntent);
        AppState.messageReceived = true;
        break;

      // Sends the payload bytes out through the shared connector.
      case MESSAGE_INFO:
        byte[] readBuf = (byte[]) msg.obj;

        AppState.bluetoothConnector.write(readBuf);
        break;
      }
    }
  };
  private StringBuffer outBuffer;
  
  private static String receivedMessage;

  /**
   * Looks the barcode up against the "receipt" table.
   */
  public static TrackingNumber findReceipt(String barcode) {
    return findReceipt(barcode, "receipt");
  }
  
  //tracking number, receipt trackingno, fulltrackingno
  public static TrackingNumber findReceipt(String barcode, String receiptUri) {
    // Resolves a scanned or typed barcode to a TrackingNumber. Receipt-id barcodes (a leading
    // space or the app name prefix) are looked up by r.id; in the pickupreceipt table other input
    // matches p.trackingnumber exactly; elsewhere a 12-character code is tried as a generated
    // number and any other length against both tracking columns. When nothing matches, the barcode
    // is parsed into a TrackingNumber, and its tracking number and candidate results are checked
    // against the table with Carrier.hasCarrier. A SQLException returns an empty TrackingNumber.
    Cursor            receipt       = null;
    StringBuilder     trackingInput = new StringBuilder(barcode);
    String tableName = receiptUri;
    String filter = "";
    // For pickupreceipt the filter is appended to the LEFT JOIN's ON clause, so packages are
    // joined only to rows whose state is not 1.
    if(receiptUri.equals("pickupreceipt"))
      filter = " AND r.state <> 1";
    else{
      filter = "";
    }
    
    TrackingNumber mainNumber = new TrackingNumber();
    // Column list shared by every query here; values are read back by bare column name, such as
    // "trackingnumber", rather than by position.
    String[]  lookup = new String[] {"p.fulltrackingnumber","p.trackingnumber","p.carrier_name","p.carrier_name","p.service","p.recipient_name"};
    // Each successful branch fills the same five fields: raw input, tracking number, carrier,
    // service, and recipient name stored as the zone.
    try {
      //is it scanned code?
      if (barcode.startsWith(" ")) {
        // A leading space marks an internal receipt id: " 123" becomes 123 and is matched against
        // r.id. Input that is not an integer falls through with the barcode unchanged.
        trackingInput.deleteCharAt(0);
        
        try {
          int id = Integer.parseInt(trackingInput.toString());
          receipt = DatabaseManager.receiptsDb.query(tableName+" r left join package p on r.internalid = p.receipt_internalid" + filter, lookup,
              "r.id = ?", new String[] { Integer.toString(id) }, null, null, null);
          if (receipt.moveToFirst() == true) {
            mainNumber.setRawInput (receipt.getString(receipt.getColumnIndexOrThrow("fulltrackingnumber")));
            mainNumber.setTrackingNo(receipt.getString(receipt.getColumnIndexOrThrow("trackingnumber")));
            mainNumber.setCarrierCode(receipt.getString(receipt.getColumnIndexOrThrow("carrier_name")));
            mainNumber.setService(receipt.getString(receipt.getColumnIndexOrThrow("service")));
            mainNumber.setZone(receipt.getString(receipt.getColumnIndexOrThrow("recipient_name")));
            
            return mainNumber;
          }
        }
        catch (NumberFormatException ex) {
        }
        
        finally {
          if (receipt != null) {
            receipt.close();
          }
        }
      }
      
      //no, check if it's a receipt id prefixed with the app name
      else if (barcode.toLowerCase().startsWith(appNameUpper.toLowerCase()) == true) {
        // The app name prefix is matched case-insensitively and removed by its length, so a prefix
        // followed by "45" looks up receipt id 45; a non-numeric remainder falls through like the
        // space case.
        trackingInput.delete(0, appNameUpper.length());
        
        try {
          int id = Integer.parseInt(trackingInput.toString());
          receipt = DatabaseManager.receiptsDb.query((tableName+" r left join package p on r.internalid = p.receipt_internalid"+filter), lookup,
              "r.id = ?", new String[] { Integer.toString(id) }, null, null, null);
          
          if (receipt.moveToFirst() == true) {
            mainNumber.setRawInput(receipt.getString(receipt.getColumnIndexOrThrow("fulltrackingnumber")));
            mainNumber.setTrackingNo(receipt.getString(receipt.getColumnIndexOrThrow("trackingnumber")));
            mainNumber.setCarrierCode(receipt.getString(receipt.getColumnIndexOrThrow("carrier_name")));
            mainNumber.setService(receipt.getString(receipt.getColumnIndexOrThrow("service")));
            mainNumber.setZone(receipt.getString(receipt.getColumnIndexOrThrow("recipient_name")));
            
            return mainNumber;
          }
        }
        catch (NumberFormatException ex) {
        }
        finally {
          if (receipt != null) {
            receipt.close();
          }
        }
      }else if (tableName.equals("pickupreceipt") == true){
        // In the pickupreceipt table only an exact tracking number counts; on a miss the barcode
        // is cleared so the parsing step below is skipped.
        receipt = DatabaseManager.receiptsDb.query((tableName+" r left join package p on r.internalid = p.receipt_internalid"+filter), lookup,
            "p.trackingnumber = ?", new String[] { trackingInput.toString() }, null, null,
            null);
        if (receipt.moveToFirst()) {
          mainNumber.setRawInput(receipt.getString(receipt.getColumnIndexOrThrow("fulltrackingnumber")));
          mainNumber.setTrackingNo(receipt.getString(receipt.getColumnIndexOrThrow("trackingnumber")));
          mainNumber.setCarrierCode(receipt.getString(receipt.getColumnIndexOrThrow("carrier_name")));
          mainNumber.setService(receipt.getString(receipt.getColumnIndexOrThrow("service")));
          mainNumber.setZone(receipt.getString(receipt.getColumnIndexOrThrow("recipient_name")));
          
          receipt.close();
          return mainNumber;
        }
        else {
          if (receipt != null) {
            receipt.close();
          }
          
          barcode = "";
        }

      }
      else {
        // Twelve characters are tried first as a generated number, lower-cased and always matched
        // in the receipt table with an inner join, whatever table the caller named.
        if (barcode.length() == 12) {  //try generated number first
          Cursor  pickable = DatabaseManager.receiptsDb.query("receipt r inner join package p on r.internalid = p.receipt_internalid", lookup,
              "p.generatednumber = ?", new String[] { barcode.toLowerCase() }, null, null, null);
          
          if (pickable.moveToFirst() == true) {
            
            mainNumber.setRawInput(pickable.getString(pickable.getColumnIndexOrThrow("fulltrackingnumber")));
            mainNumber.setTrackingNo(pickable.getString(pickable.getColumnIndexOrThrow("trackingnumber")));
            mainNumber.setCarrierCode(pickable.getString(pickable.getColumnIndexOrThrow("carrier_name")));
            mainNumber.setService(pickable.getString(pickable.getColumnIndexOrThrow("service")));
            mainNumber.setZone(pickable.getString(pickable.getColumnIndexOrThrow("recipient_name")));
            
            pickable.close();
            return mainNumber;
          }
          else {
            if (pickable != null) {
              pickable.close();
            }
          }
        }
        else {  //does the input match any tracking no otherwise?
          // Other input matches when it equals either the short or the full tracking number of a
          // package.
          Cursor  verified = DatabaseManager.receiptsDb.query((tableName+" r left join package p on r.internalid = p.receipt_internalid"+filter), lookup,
              "? in (p.trackingnumber, p.fulltrackingnumber)", new String[] { trackingInput.toString() }, null, null, null);
          
          if (verified.moveToFirst()) {
            mainNumber.setRawInput(verified.getString(verified.getColumnIndexOrThrow("fulltrackingnumber")));
            mainNumber.setTrackingNo(verified.getString(verified.getColumnIndexOrThrow("trackingnumber")));
            mainNumber.setCarrierCode(verified.getString(verified.getColumnIndexOrThrow("carrier_name")));
            mainNumber.setService(verified.getString(verified.getColumnIndexOrThrow("service")));
            mainNumber.setZone(verified.getString(verified.getColumnIndexOrThrow("recipient_name")));
            
            verified.close();
            
            return mainNumber;
          }
          else {
            if (verified != null) {
              verified.close();
            }
          }
        }
      }
      // Nothing matched directly, so the raw barcode is turned into a fresh TrackingNumber, which
      // then supplies a tracking number and candidate results to check.
      if (!barcode.equals("")) {
        mainNumber = new TrackingNumber(barcode);

      }

      // The parsed number is accepted only when a package with that tracking number exists and its
      // stored carrier agrees with the parsed carrier code under Carrier.hasCarrier.
      if (mainNumber.getTrackingNo().equals("") == false) {
     
        try {
          
          receipt = DatabaseManager.receiptsDb.query((tableName+" r left join package p on r.internalid = p.receipt_internalid"+filter), lookup,
              "p.trackingnumber = ?", new String[] { mainNumber.getTrackingNo() }, null, null,
              null);
          
          // On a match the results list is cleared so callers see a single settled carrier.
          if ((receipt.moveToFirst() == true)
              && (Carrier.hasCarrier(mainNumber.getCarrierCode(), receipt.getString(receipt.getColumnIndexOrThrow("carrier_name"))) == true)) {
            mainNumber.setZone(receipt.getString(receipt.getColumnIndexOrThrow("recipient_name")));
            mainNumber.setResults(null);
            return mainNumber;
          }
          else {
            // Otherwise each alternative result is tried in order; the first whose tracking number
            // and carrier match a package is applied with applyResult, and later ones are not
            // checked.
            ArrayList<HashMap<String, String>> results = mainNumber.getResults();
            for (int i = 0; results.size() > i; i++) {
              receipt.close();
              receipt = DatabaseManager.receiptsDb.query((tableName+" r left join package p on r.internalid = p.receipt_internalid"+filter), lookup,
                  "p.trackingnumber = ?", new String[] { results.get(i).get("trackingno") }, null, null,
                  null);
              
              if ((receipt.moveToFirst() == true)
                  && (Carrier.hasCarrier(results.get(i).get("carriercode"), receipt.getString(receipt.getColumnIndexOrThrow("carrier_name"))) == true)) {
                mainNumber.setZone(receipt.getString(receipt.getColumnIndexOrThrow("recipient_name")));
                mainNumber.applyResult(i);
                
                mainNumber.setResults(null);
                return mainNumber;
              }
            }
          }
        }
        finally {
          if (receipt != null) {
            receipt.close();
          }
        }
      }
      
      // When parsing gave no carrier, the raw barcode itself becomes the tracking number under the
      // carrier "Other".
      if (mainNumber.getCarrierCode() == null) {
        mainNumber.setTrackingNo(barcode);
        mainNumber.setCarrierCode("Other");
      }

    }
    
    catch (SQLException ex) {
      // Database failures are logged and an empty TrackingNumber returned instead of partial data.
      AppLogger.logInfo("Action: Failed to open database" + ex.toString());
      return new TrackingNumber();
    }
    
    return mainNumber;
  }
  
  /**
   * Joins a name onto the internal or external base directory and collapses doubled slashes.
   */
  public static String getPath(String name, boolean isInternal) {
    String  path = (isInternal == true) ? internalPath : externalPath;
    
    if (path == null) {
      throw new RuntimeException("appPath not set");
    }
    
    // With internalPath ".../files/42/" and name "/data.db" the join gives
    // ".../files/42//data.db", which becomes ".../files/42/data.db".
    return (path + name).replaceAll("//", "/");
  }
  
  /**
   * Location is sent by SyncManager.updateLocation on a timer. The listener does nothing with fixes.
   * Must be called on a thread with a Looper, since the Handler binds to it and the first run
   * happens at once on the calling thread.
   */
  public static void startLocationUpdates() {
    //dont start a 2nd location update thread
    if ((locationHandler != null) && (locationRunnable != null)) {
      return;
    }
    
    // The listener registered below ignores its callbacks; the reports themselves come from the
    // runnable built later in this method.
    locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    
    // Define a listener that responds to location updates
    locationListener = new LocationListener() {

      public void onLocationChanged(Location location) {
      }
      
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }
      
      public void onProviderEnabled(String provider) {
      }
      
      public void onProviderDisabled(String provider) {
      }
    };
    
    // Register the listener with the Location Manager to receive location updates
    Criteria  criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    // The provider is the best enabled one for fine accuracy; when none is enabled, no listener is
    // registered but the timer loop below still starts.
    String  provider = locationManager.getBestProvider(criteria, true);
    
    if (provider != null) {
      String  locationUpdateInterval = prefs.getString("locationUpdateInterval", "5");
      if (locationUpdateInterval.isEmpty() == true) {
        locationUpdateInterval = "5";
      }
      
      // The interval preference is in minutes: "5" gives 300,000 ms, an empty value falls back to
      // "5", and a non-numeric value makes parseInt throw.
      int locationIntervalMillisecond = Integer.parseInt(locationUpdateInterval) * 60 * 1000;
      locationManager.removeUpdates(locationListener);

      // Updates are requested only when fine location permission has been granted; otherwise
      // registration is skipped without error.
      if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
        locationManager.requestLocationUpdates(provider, locationIntervalMillisecond, 0, locationListener);
      }
    }
    
    // Created on the calling thread, so the loop's reposts run on that thread's Looper.
    locationHandler = new Handler();
    locationRunnable = new Runnable() {

      public void run() {
        // SyncManager may still hold a queued reference to this runnable. The null check keeps it
        // from rescheduling after stopLocationUpdates.
        if (locationRunnable == null) { //app is quitting
          return;
        }
        
        if (SyncManager.syncing == true) {
          // While syncing, the runnable does not post itself again. The loop continues only when
          // SyncManager runs it.
          SyncManager.addPendingTask(locationRunnable);  //syncing currently
          return;
        }
        
        // The location is sent only while the enableLocation preference is on, but the loop keeps
        // rescheduling even when it is off.
        if (prefs.getBoolean("enableLocation", false) == true) {
          new SyncManager(appContext).updateLocation();
        }
        
        String  locationUpdateInterval = prefs.getString("locationUpdateInterval", "5");
        
        if (locationUpdateInterval.isEmpty() == true) {
          locationUpdateInterval = "5";
        }
        
        int locationIntervalMillisecond = Integer.parseInt(locationUpdateInterval) * 60 * 1000;
        
        // The interval preference is read again each round, so a changed setting applies from the
        // next run on.
        locationHandler.postDelayed(locationRunnable, locationIntervalMillisecond);
      }
    };
    // Runs the first round at once instead of after one interval.
    locationRunnable.run();
  }
  
  /**
   * Builds a dialog with one stacked button per distinct carrier and service choice and reports
   * the user's choice to the listener under the tag "CarrierMatchDialog": 0 (RESULT_NONE) keeps
   * the number as parsed, k picks results entry k-1, and -1 means the dialog was cancelled.
   */
  public static void showCarrierDialog(TrackingNumber trackingNumber, Activity activity, CustomDialogFragment.ResultListener listener) {
    LayoutInflater  inflater = activity.getLayoutInflater();
    Resources resources = activity.getResources();
    View view = inflater.inflate(R.layout.carrier_multi_select, null);
    final RelativeLayout    box = (RelativeLayout)view.findViewById(R.id.carrierMultiLayout);
    ArrayList<HashMap<String, String>>  results = trackingNumber.getResults();
    final ArrayList<String> buttonStrings = new ArrayList<String>();
    final AlertDialog   dialog = new AlertDialog.Builder(activity).create();
    
    dialog.setView(view, 0, 0, 0, 0);
    
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    
    // Ten density-independent pixels of side margin, so a density of 2.0 gives 20 pixels.
    int margins = (int)(10.0f * activity.getResources().getDisplayMetrics().density);
    
    params.setMargins(margins, 0, margins, 0);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    
    Button  button = (Button)inflater.inflate(R.layout.button, null);
    button.setLayoutParams(params);
    // The first button shows the parsed carrier code, with " - service" added when a service is
    // set, and takes view id 1000.
    String  buttonString = trackingNumber.getCarrierCode();
    
    if (trackingNumber.getService() != null) {
      buttonString += " - " + trackingNumber.getService();
    }
    
    button.setText(buttonString);
    button.setBackgroundResource(R.drawable.btn_default_holo_light);
    
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onResult(RESULT_NONE, "CarrierMatchDialog");
        dialog.cancel();
      }
    });
    
    button.setId(1000);
    box.addView(button);
    buttonStrings.add(buttonString);
    
    if (results == null) {
    
    }
    else{
      for (int i = 0; i < results.size(); i++) {
  
        // Duplicates are skipped by comparing "carriercode - service" strings, built from the raw
        // code and service text, with the labels already added.
        if (buttonStrings.contains(results.get(i).get("carriercode") + " - " + results.get(i).get("service")) == false) {
          buttonStrings.add(results.get(i).get("carriercode") + " - " + results.get(i).get("service"));
  
          params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          params.setMargins(margins, 0, margins, 0);
          params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          // Each new button is placed below the previous one: the second distinct entry makes the
          // list size 2 and sits below id 1000 with id 1001, the third below 1001 with id 1002.
          params.addRule(RelativeLayout.BELOW, buttonStrings.size() + 1000 - 2);
  
          // Index is the results position plus one, because 0 is taken by the first button.
          final int   index = i + 1;
          final HashMap<String, String> result = results.get(i);
          button = (Button)inflater.inflate(R.layout.button, null);
          button.setLayoutParams(params);
          
          // Added buttons show the carrier's display name from Carrier.findCarrier instead of the
          // raw code.
          buttonString = Carrier.findCarrier(result.get("carriercode")).displayName;
          
          if (result.get("service") != null) {
            buttonString += " - " + result.get("service");
          }
          
          button.setText(buttonString);
          button.setBackgroundResource(R.drawable.btn_default_holo_light);
          
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              listener.onResult(index, "CarrierMatchDialog");
              dialog.cancel();
            }
          });
          
          button.setId(1000 + buttonStrings.size() - 1);
          box.addView(button);
        }
      }
    }
    // The cancel button reports -1; the carrier buttons call cancel themselves after reporting
    // their own index.
    dialog.setButton(DialogInterface.BUTTON1, resources.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        listener.onResult(-1, "CarrierMatchDialog");
      }
    });
    dialog.show();
  }
  
  /**
   * True only when an active network exists and reports itself connected.
   */
  public static boolean isNetworkConnected(Context context) {
	  ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
	  
	  if (activeNetwork != null && activeNetwork.isConnected()) {
	    return true;
	  }
	  
	  return false;
	}
  
  /**
   * Returns the file at getPath, first creating its parent directories and an empty file when it
   * does not exist yet; any failure is rethrown unchecked.
   */
  public static File getFile(String name, boolean isInternal) {
    String  fullPath = getPath(name, isInternal);
    File file = new File(fullPath);
    
    try {
      // The parent directory is everything up to the last slash of the full path.
      if (file.exists() != true) {
        fullPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
        
        File  path = new File(fullPath);
        path.mkdirs();
        file.createNewFile();
      }
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    
    return file;
  }
  
  public static String getPath(String name) {
    return getPath(name, true);
  }

  /**
   * Clears every pending callback on the location handler and unregisters the listener; nulling
   * locationRunnable is what makes a copy still queued elsewhere return without rescheduling, and
   * lets startLocationUpdates start again.
   */
  static void stopLocationUpdates() {
    if (locationHandler != null) {
      locationHandler.removeCallbacksAndMessages(null);
      
      if (locationListener != null) {
        locationManager.removeUpdates(locationListener);
      }
      
      locationRunnable = null;
    }
  }

  /**
   * Reads the sticky battery broadcast without registering a receiver; only USB and AC power count
   * as plugged in, so any other plugged value gives false.
   */
  public static boolean isCharging(Context context) {
    IntentFilter  filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent  batteryStatus = context.registerReceiver(null, filter);
    int     status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    boolean isCharging = ((status == BatteryManager.BATTERY_PLUGGED_USB) || (status == BatteryManager.BATTERY_PLUGGED_AC));
    
    return isCharging;
  }
  
  public static File getFileByName(String name) {
    return getFile(name, true);
  }
  
  /**
   * Reports whether the screen is on; the auto sync code uses it to pick between the foreground
   * loop and the alarm.
   */
  public static boolean isScreenOn2(Context context) {
    PowerManager  manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    
    return manager.isScreenOn();
  }

  /**
   * Builds per-customer directories: with customerId 42 the internal path is the files directory
   * plus "/42/", and with 0 or no saved id it is the files directory plus "/" alone.
   */
  public static void initPaths(Context context) {
    prefs = context.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
    
    int customerId = (prefs == null) ? 0 : prefs.getInt("customerId", 0);
    
    internalPath = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), (customerId > 0) ? customerId + "/" : "");
    externalPath = String.format("%s/%s", context.getExternalFilesDir(null).getAbsolutePath(), (customerId > 0) ? customerId + "/" : "");
  }
  
  /**
   * Decides whether an auto sync may run now; both the foreground loop and AutoSyncReceiver call
   * it.
   */
  public static boolean shouldAutoSync(Context context) {
    boolean result = true;

    // Auto sync must be turned on and not paused.
    if ((autoSync == false) || (autoSyncPaused == true)) {
      result = false;
    }
    else if ((autoSyncOnlyPluggedIn == true) && (isCharging(context) == false)) {
      // With the plugged-in option, a battery-only device skips this round.
      result = false;
    }
    else {
      Calendar  calendar = Calendar.getInstance();
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      
      // The hour window is inclusive at both ends: start 8 and end 17 allow 8:00 to 17:59, and the
      // defaults 0 and 0 allow only the midnight hour. A start later than the end allows no hour
      // at all.
      if ((autoSyncStartHour > hour) || (autoSyncEndHour < hour)) {
        result = false;
      }
    }
    
    return result;
  }
  
  /**
   * A package counts as installed when the package manager returns info for it;
   * NameNotFoundException means false.
   */
  private boolean isPackageInstalled(String packagename) {
    PackageManager  pm = getPackageManager();
    boolean installed = false;
    
    try {
       pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
       installed = true;
    }
    catch (PackageManager.NameNotFoundException e) {
       installed = false;
    }
    return installed;
 }
  
  /**
   * Rebuilds the five summary rows: received, delivered, modified and verified counts plus the
   * last sync text.
   */
  public static void refreshList() {
    AppLogger.logInfo("refreshing list...");
    
    // listView is null while the activity is paused, and counts are not read mid-sync; in both
    // cases the current list stays as it is.
    if ((listView == null) || (SyncManager.syncing == true)) {
      return;
    }
    
    Date  lastSyncDate = new Date();
    String  lastSync = new SimpleDateFormat("MM-dd HH:mm").format(lastSyncDate);
    // When no lastSync preference is saved, the current time in month-day hour:minute form is
    // shown instead.
    lastSyncText = prefs.getString("lastSync", lastSync);
    Resources resources = appContext.getResources();
    try{
      
      // The received count covers packages joined to receipts whose id starts with "disconnected",
      // leaving out recipient names like 'VERIFY' and empty names.
      receivedCountCursor = DatabaseManager.receiptsDb.rawQuery("select count(*) from receipt r INNER JOIN package p ON r.internalid = p.receipt_internalid AND p.recipient_name NOT LIKE 'VERIFY' where r.id LIKE 'disconnected%' AND p.recipient_name != ''",null);
      receivedCountCursor.moveToFirst();
      
      // The other counts are receipt rows by state: 2 for delivered, 1 for modified and 5 for
      // verified.
      deliveredCountCursor = DatabaseManager.receiptsDb.rawQuery("SELECT COUNT(*) FROM receipt WHERE state = 2", null);
      deliveredCountCursor.moveToFirst();
      
      modifiedCountCursor = DatabaseManager.receiptsDb.rawQuery("SELECT COUNT(*) FROM receipt WHERE state = 1", null);
      modifiedCountCursor.moveToFirst();
      
      verifiedCountCursor = DatabaseManager.receiptsDb.rawQuery("SELECT COUNT(*) FROM receipt WHERE state = 5", null);
      verifiedCountCursor.moveToFirst();
      
      // Also refreshes changesTableExists by checking sqlite_master for a table named changes.
      changesCursor = DatabaseManager.mainDb.rawQuery("SELECT * FROM sqlite_master WHERE name ='changes' and type='table'", null);
      changesCursor.moveToFirst();
      if(!changesCursor.isAfterLast()) {
        changesTableExists = true;
      }
      else{
        changesTableExists = false;
      }
      // Each count is read from column 0 of its single-row cursor, which moveToFirst above has
      // positioned.
      String[]  data = new String[] { resources.getString(R.string.main_received_packages)+": " + receivedCountCursor.getInt(0),
          resources.getString(R.string.main_delivered_packages)+": " + deliveredCountCursor.getInt(0),
          resources.getString(R.string.main_modified_packages)+": " + modifiedCountCursor.getInt(0), resources.getString(R.string.verified_packages)+": " + verifiedCountCursor.getInt(0), resources.getString(R.string.main_last_sync) +": "
              + lastSyncText };
      
      receiptAdapter = new ItemListAdapter(appContext, data);
      
      listView.setAdapter(receiptAdapter);
      receiptAdapter.notifyDataSetChanged();
      deliveredCountCursor.close();
      receivedCountCursor.close();
      modifiedCountCursor.close();
      verifiedCountCursor.close();
      changesCursor.close();
    }
    catch (Exception e) {
      // On any failure the same rows are shown with zero counts and the error is logged, so the
      // screen never keeps a stale adapter.
      String[]  data = new String[] { resources.getString(R.string.main_received_packages) +": 0",
          resources.getString(R.string.main_delivered_packages) +": 0", resources.getString(R.string.main_modified_packages)+": 0", resources.getString(R.string.verified_packages)+": 0",
          resources.getString(R.string.main_last_sync) + ": " + lastSyncText, };
      
      receiptAdapter = new ItemListAdapter(appContext, data);
      listView.setAdapter(receiptAdapter);
      receiptAdapter.notifyDataSetChanged();
      AppLogger.logInfo("Action: Failed to open database" + e.toString());
    }
  }
  
  public static void reset() {
  }

  /**
   * Creates the shared Bluetooth connector bound to this activity's message handler; it is called
   * once the user has enabled Bluetooth.
   */
  private void setupChat() {
    Log.d(LOG_TAG, "setupChat()");
    AppState.bluetoothConnector = new BluetoothConnector(this, messageHandler);
    outBuffer = new StringBuffer("");
  }

  /**
   * The admin button opens the AdminPager screen.
   */
  private void setupListeners() {
    adminButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Intent  myIntent = new Intent(getApplicationContext(), AdminPager.class);
        startActivity(myIntent);
      }
    });
    
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      }
    });
  }
  
  /**
   * Only a successful sync refreshes the counts; other statuses leave the list unchanged.
   */
  @Override
  public void onStatus(int status) {
    if (status == SyncManager.STATUS_SUCCESS) {
      refreshList();
    }
  }
  
  /**
   * Handles dialog results from CustomDialogFragment listeners.
   */
  @Override
  public void onResult(int index, String tag) {
    if (tag.equals("AutoSyncDialog") == true) {
        // Index 0 from the auto sync dialog starts a sync, but only in dialog mode and only if
        // auto sync was not paused while the dialog was open.
        if (index == 0) {
          if (SyncManager.syncMode == SyncManager.MODE_DIALOG) {
            if (autoSyncPaused == true) {
              return;
            }
            new SyncManager(this).startSync(this);
          }
        }
    }
  }
  /**
   * Switches to the foreground handler loop; removing any pending tick first means only one tick
   * is ever queued, the first one after a full interval.
   */
  public void startAutoSync() {
    autoSyncPaused = false;
    SyncManager.syncMode = SyncManager.MODE_DIALOG;
    autoSyncHandler.removeCallbacks(autoSyncRunnable);
    autoSyncHandler.postDelayed(autoSyncRunnable, (autoSyncFrequency * 1000 * 60));
  }
  /**
   * Switches to background mode and sets a repeating wakeup alarm whose first shot is one interval
   * from now, measured in elapsed real time, so it still fires while the device sleeps.
   */
  public void scheduleAutoSync() {
    autoSyncPaused = false;
    SyncManager.syncMode = SyncManager.MODE_BACKGROUND;

    // An existing pending intent is reused; a new one replaces any earlier one with the same
    // request code because of FLAG_CANCEL_CURRENT.
    if(autoSyncIntent == null){
      Intent  intent = new Intent(this, AutoSyncReceiver.class);
      intent.setAction(AUTO_SYNC_ACTION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      autoSyncIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (autoSyncFrequency * 1000 * 60), (autoSyncFrequency * 1000 * 60), autoSyncIntent);
  }
  
  /**
   * Stops the foreground loop; the alarm, if any, is left to cancelAutoSync.
   */
  public void pauseAutoSync() {
    autoSyncPaused = true;
    try{
        autoSyncHandler.removeCallbacks(autoSyncRunnable);
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * Cancels the background alarm and its pending intent and clears the reference, so the next
   * scheduleAutoSync builds a fresh one.
   */
  public void cancelAutoSync() {
    autoSyncPaused = true;
    
    if (autoSyncIntent != null) {
      alarmManager.cancel(autoSyncIntent);
      autoSyncIntent.cancel();
    }
    
    autoSyncIntent = null;
  }

  /**
   * Request code 2 is the Bluetooth enable request sent from onCreate.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    // When the user enables Bluetooth the connector is created; if not, a toast is shown and no
    // connector is set up here.
    case 2:
      if (resultCode == Activity.RESULT_OK) {
        setupChat();
      }
      else {

        Log.d(LOG_TAG, "BT not enabled");
        Toast.makeText(this, getResources().getString(R.string.bluetooth_not_enabled), Toast.LENGTH_SHORT).show();
      }
    }
  }
    
  /**
   * Asks for confirmation before leaving the main screen.
   */
  @Override
  public void onBackPressed() {
      Resources resources = getResources();
      View  customView = this.getLayoutInflater().inflate(R.layout.basic_dialog, null);
      final AlertDialog   exitDialog = new AlertDialog.Builder(MainActivity.this).create();
      final TextView  message = (TextView)customView.findViewById(R.id.TextView01);
      final TextView  title = (TextView)customView.findViewById(R.id.dialogTitle);
      
      exitDialog.setView(customView, 0, 0, 0, 0);
      message.setText(resources.getString(R.string.main_quit_application_message));
      title.setText(resources.getString(R.string.main_quit_application));
      title.setTextSize(27.0f);
      // Confirming closes the Bluetooth printer task and then finishes the activity.
      exitDialog.setButton(resources.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          setResult(RESULT_NONE);
          printerTask.close();
          finish();
        }
      });
      exitDialog.setButton2(resources.getString(R.string.common_no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
        exitDialog.show();
    }
  
  /**
   * Sets up the main screen and loads the settings that the rest of the app reads.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The activity stays blank when the enabled flag is false; nothing below is initialised.
    if(enabled == false){
      return;
    }

    setContentView(R.layout.main_list);
    listView = (ListView)findViewById(R.id.mainList);
    adminButton = (ImageButton)findViewById(R.id.imageButton1);
    appContext = getApplicationContext();
    // Paths and preferences must exist before the crash handler and the database manager are set
    // up.
    initPaths(appContext);
    prefsEditor = prefs.edit();
    AppLogger.installCrashHandler(this);
    
    DatabaseManager.init(appContext);
    
    // The update check is registered 760 ms later rather than straight away in onCreate.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        CheckForUpdates.registerUpdateCheck(MainActivity.this);
      }
    }, 760);
    
    try {
      // Settings are loaded only when both database helpers report open; otherwise the static
      // fields keep their defaults.
      if ((DatabaseManager.receiptsHelper.isOpen() == true) && (DatabaseManager.mainHelper.isOpen() == true)) {
        dialogBuilder = new AlertDialog.Builder(this);
        dialog = dialogBuilder.create();
        
        ArrayList<PrinterProfile> profiles = new ArrayList<PrinterProfile>();
        // Each tracking rule, in ruleorder, becomes a PrinterProfile whose attributes map base
        // service codes to service values from trackingruleservices.
        Cursor  trackingRules = DatabaseManager.mainDb.query("trackingrules", null, null, null, null, null, "ruleorder ASC");
        
        for (trackingRules.moveToFirst(); !trackingRules.isAfterLast(); trackingRules.moveToNext()) {
          trackingRule = new PrinterProfile();
          String  match = trackingRules.getString(trackingRules.getColumnIndexOrThrow("matchpattern"));
          String  parse = trackingRules.getString(trackingRules.getColumnIndexOrThrow("parsepattern"));
          // The first and last characters of each pattern are dropped, so a stored "/abc/" becomes
          // "abc"; an empty parse pattern stays empty.
          String  displayName = match.substring(1, match.length() - 1);
          String  source = (parse.equals("") == true) ? "" : parse.substring(1, parse.length() - 1);
          int ruleId = trackingRules.getInt(trackingRules.getColumnIndexOrThrow("trackingruleid"));
          
          trackingRule.setName(displayName);
          trackingRule.setAddress(source);
          trackingRule.setType(trackingRules.getString(trackingRules.getColumnIndexOrThrow("carriercode")));
          trackingRule.setExtra(trackingRules.getString(trackingRules.getColumnIndexOrThrow("fieldnames")));
          
          Cursor  services = DatabaseManager.mainDb.query("trackingruleservices", null, "trackingruleid = ?", new String[] { Integer.toString(ruleId) }, null, null,
              "trackingruleid ASC");

          for (services.moveToFirst(); !services.isAfterLast(); services.moveToNext()) {
            String  key = services.getString(services.getColumnIndexOrThrow("baseservicecode"));
            String  value = services.getString(services.getColumnIndexOrThrow("servicevalue"));
            trackingRule.putAttribute(key, value);
          }
          
          services.close();
          profiles.add(trackingRule);
        }
        
        trackingRules.close();
        PrinterProfile.instances = profiles;
        prefs = getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
        final Resources resources = getResources();
        ArrayList<CustomField>  customFields = new ArrayList<CustomField>();
        // Enabled custom fields are loaded, keeping those whose settinggroupid equals the device's
        // settinggroupid preference.
        Cursor  fields = DatabaseManager.mainDb.query("customfielddesc", null, "isfieldon = ?", new String[] { "1" }, null, null, null);
        
        for (fields.moveToFirst(); !fields.isAfterLast(); fields.moveToNext()) {
          customField = new CustomField();
          customField.type = fields.getInt(fields.getColumnIndexOrThrow("id"));
          customField.name = fields.getString(fields.getColumnIndexOrThrow("defaultfieldname"));
          customField.hint = fields.getString(fields.getColumnIndexOrThrow("customfieldname"));
          customField.minLength = fields.getInt(fields.getColumnIndexOrThrow("isfieldon"));
          customField.maxLength = fields.getInt(fields.getColumnIndexOrThrow("usecustomfieldname"));
          customField.inputType = (fields.getColumnIndex("required") > -1) ? fields.getInt(fields.getColumnIndexOrThrow("required")) : 0;
          customField.sortOrder = (fields.getColumnIndex("settinggroupid") > -1) ? fields.getInt(fields.getColumnIndexOrThrow("settinggroupid")) : 0;
          customField.loadDefaultValue(resources);
          customField.description = fields.getString(fields.getColumnIndexOrThrow("formula"));

          // A missing settinggroupid column gives 0, so such fields match a device whose
          // preference is 0.
          if (prefs.getInt("settinggroupid", 0) == customField.sortOrder) {
          	customFields.add(customField);
          }
        }
        
        fields.close();
        
        // If no field matched the device's group, the query is run again and fields of group 0 are
        // used instead.
        if (customFields.isEmpty()) {
        	fields = DatabaseManager.mainDb.query("customfielddesc", null, "isfieldon = ?", new String[] { "1" }, null, null, null);

        	for (fields.moveToFirst(); !fields.isAfterLast(); fields.moveToNext()) {
        		customField = new CustomField();
        		customField.type = fields.getInt(fields.getColumnIndexOrThrow("id"));
        		customField.name = fields.getString(fields.getColumnIndexOrThrow("defaultfieldname"));
        		customField.hint = fields.getString(fields.getColumnIndexOrThrow("customfieldname"));
        		customField.minLength = fields.getInt(fields.getColumnIndexOrThrow("isfieldon"));
        		customField.maxLength = fields.getInt(fields.getColumnIndexOrThrow("usecustomfieldname"));
        		customField.inputType = (fields.getColumnIndex("required") > -1) ? fields.getInt(fields.getColumnIndexOrThrow("required")) : 0;
        		customField.sortOrder = (fields.getColumnIndex("settinggroupid") > -1) ? fields.getInt(fields.getColumnIndexOrThrow("settinggroupid")) : 0;
        		customField.loadDefaultValue(resources);
        		customField.description = fields.getString(fields.getColumnIndexOrThrow("formula"));

	          if (customField.sortOrder == 0) {
	          	customFields.add(customField);
	          }
        	}

        	fields.close();
        }

        CustomField.instances = customFields;
        // Only the first customer row is read; each optional column is checked with getColumnIndex
        // first, so a table without that column leaves the static default in place.
        Cursor  customer = DatabaseManager.mainDb.query("customers", null, null, null, null, null, null);
        customer.moveToFirst();
        
        if (customer.isAfterLast() == false) {
          routingEnabled = (customer.getInt(customer.getColumnIndexOrThrow("routing")) == 1);
          
          if (customer.getColumnIndex("customdeliveryfield") > -1) {
            customDeliveryField = customer.getString((customer.getColumnIndexOrThrow("customdeliveryfield")));
          }
          if (customer.getColumnIndex("customdeliveryfieldmodify") > -1) {
            customDeliveryFieldModify= (customer.getInt((customer.getColumnIndexOrThrow("customdeliveryfieldmodify"))) == 1);
          }
          if (customer.getColumnIndex("handheldmanifestedonly") > -1) {
            handheldManifestedOnly= (customer.getInt((customer.getColumnIndexOrThrow("handheldmanifestedonly"))) == 1);
          }
     
          if (customer.getColumnIndex("printslabels") > -1) {
            printSlabels= (customer.getInt((customer.getColumnIndexOrThrow("printslabels"))) == 1);
          }
          
          if (customer.getColumnIndex("requireroutelocations") > -1) {
            requireRouteLocations= (customer.getInt((customer.getColumnIndexOrThrow("requireroutelocations"))) == 1);
          }
          
          if (customer.getColumnIndex("labelcopies") > -1) {
            labelCopies= customer.getInt((customer.getColumnIndexOrThrow("labelcopies")));
          }
          
          if (customer.getColumnIndex("showalertsonverify") > -1) {
            showAlertsOnVerify = (customer.getInt((customer.getColumnIndexOrThrow("showalertsonverify"))) == 1);
          }
        }
        
        customer.close();
        // Same sqlite_master check that refreshList repeats, so changesTableExists is set even
        // before the first refresh.
        Cursor tablesCheck = DatabaseManager.mainDb.rawQuery("SELECT * FROM sqlite_master WHERE name ='changes' and type='table'", null);
        tablesCheck.moveToFirst();
        
        if (tablesCheck.isAfterLast() == false) {
          changesTableExists = true;
        }
        else {
          changesTableExists = false;
        }
        
        tablesCheck.close();
        
        Cursor  receiptStatuses = null;
        try{
          // Rows with code DELV come in displayorder order and each overwrites receiptStatus, so
          // the last row, with the highest display order, is kept.
          receiptStatuses = DatabaseManager.mainDb.query("receiptstatus", null, "code = ?", new String[] { "DELV" }, null, null,
              "displayorder ASC");
          
          for(receiptStatuses.moveToFirst(); !receiptStatuses.isAfterLast(); receiptStatuses.moveToNext()){
            receiptStatus = new NamedItem();
            receiptStatus.setName(receiptStatuses.getString(receiptStatuses.getColumnIndexOrThrow("description")));
            receiptStatus.setMinLevel(receiptStatuses.getInt(receiptStatuses.getColumnIndexOrThrow("displayorder")));
            receiptStatus.setDescription(receiptStatuses.getString(receiptStatuses.getColumnIndexOrThrow("receiptstatusid")));
            receiptStatus.setLevel(receiptStatuses.getInt(receiptStatuses.getColumnIndexOrThrow("releasepackage")));
            receiptStatus.setMaxLevel(receiptStatuses.getInt(receiptStatuses.getColumnIndexOrThrow("requiresignature")));
            receiptStatus.setKey(receiptStatuses.getString(receiptStatuses.getColumnIndexOrThrow("code")));
            
          }
        }
        finally{
          if (receiptStatuses != null) {
            receiptStatuses.close();
          }
        }
        
        // Scanner, tracking and location options come from preferences and are read again on
        // resume where they can change.
        autoConnectScanner = prefs.getBoolean("autoConnectScanner", false);
        macAddress = prefs.getString("bluetoothMacAddress", "");
        internalTrackingEnabled = prefs.getBoolean("enableInternalTrackingNo", false);
        promptDifferentLocation = prefs.getBoolean("promptDifferentLocation", false);
        // The stored username is decoded from secure storage and shown in the action bar title.
        final String  username = SecureStorage.charsToString(SecureStorage.readSecret(getApplicationContext(), "username").getChars());
        getSupportActionBar().setTitle(resources.getString(R.string.main_welcome)  +": "+username);
        
        // Upper-cased app name used as the receipt-id prefix in findReceipt.
        appNameUpper = resources.getString(R.string.app_name).toUpperCase();
        Date  lastSyncDate = new Date();
        String  lastSync = new SimpleDateFormat("MM-dd HH:mm").format(lastSyncDate);
        
        lastSyncText = prefs.getString("lastSync", lastSync);
        disableChunked = prefs.getBoolean("disableChunked", false);
        locationEnabled = prefs.getBoolean("enableLocation", false);
        
        // The location loop starts here on the main thread, whose Looper its handler needs.
        if (locationEnabled == true) {
          startLocationUpdates();
        }
        
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Without an adapter a toast is shown one second later; with Bluetooth off and scanner
        // auto-connect on, the user is asked to enable it, and the answer comes back through
        // onActivityResult.
        if (bluetoothAdapter == null) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getApplicationContext(), resources.getString(R.string.bluetooth_not_available), Toast.LENGTH_SHORT).show();
            }
          }, 1000);
        }
        else if ((bluetoothAdapter.isEnabled() == false) && (autoConnectScanner == true)) {
          Intent  enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(enableIntent, 2);
        }
        
        // The session and printer task exist even when Bluetooth is unavailable; onResume later
        // replaces the session's handler with this one.
        AppState.bluetoothSession = new BluetoothSession(this, messageHandler);
        printerTask = new BluetoothPrinter();
        AdminPagerAdapter.buildTabs();
        setupListeners();
      }
     
    }
    catch (SQLException ex) {
      AppLogger.logInfo("Action: Failed to open database" + ex.toString());
    }
    
    // Records whether the barcode scanner package is installed, whatever the database state was.
    prefsEditor.putBoolean("barcodeApp", isPackageInstalled("com.google.zxing.client.android"));
    prefsEditor.commit();
    
    // If no DELV row was loaded, a default delivery status with key DELV and levels of 1 is used.
    if (receiptStatus == null) {
      receiptStatus = new NamedItem();
      receiptStatus.setKey("DELV");
      receiptStatus.setMaxLevel(1);
      receiptStatus.setLevel(1);
    }

    // The alarm manager and the auto sync handler are set up even when the databases were closed,
    // since onPause and onDestroy use them.
    alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    autoSyncHandler = new Handler();
    autoSyncManager = new MenuController();
    autoSyncManager.setupSimple(this, false);
    
    // In LeakCanary's own analyzer process, LeakCanary is not installed again.
    if (LeakCanary.isInAnalyzerProcess(this) == true) {
      return;
    }
    
    LeakCanary.install(getApplication());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Order matters: the connector is stopped and cleared before the connection flags reset.
    // Location updates, the handler loop, the alarm and a running countdown all stop after that.
    if (AppState.bluetoothConnector != null) {
      AppState.bluetoothConnector.stop();
    }
    
    AppState.bluetoothConnector = null;
    
    Log.e(LOG_TAG, "--- ON DESTROY ---");
    
    AppState.connected = false;
    AppState.connecting = false;

    stopLocationUpdates();
    pauseAutoSync();
    cancelAutoSync();
    // Releases whatever the auto sync dialog still holds.
    AutoSyncDialog.release();
  }
  
  /**
   * While paused, the handler loop stops unless a sync is running, and background sync takes over
   * only when the screen is off.
   */
  @Override
  protected void onPause() {
    super.onPause();
    
    // A running sync keeps the foreground loop alive; otherwise it is stopped here.
    if (SyncManager.syncing == false) { 
      pauseAutoSync();
    }

    // Screen on with the activity paused cancels the alarm; screen off schedules it, so syncs go
    // on while the device sleeps.
    if (autoSync == true) {
      if (MainActivity.isScreenOn2(this) == true) {
        cancelAutoSync();
      }
      else {
        scheduleAutoSync();
      }
    }
    // Dropping the list references makes refreshList return early until onResume finds the view
    // again.
    receiptAdapter=null;
    listView=null;

    // Closes any open menu so it does not outlive the paused screen.
    if (autoSyncManager != null) {
      autoSyncManager.dismissMenu();

    }
  }
  
  /**
   * Reloads settings and connections each time the screen returns to the front.
   */
  @Override
  protected void onResume() {
    super.onResume();
    
    // A quit request or a closed database finishes the activity; the quitting flag is reset so the
    // next launch is not closed too.
    if ((quitting == true) || (DatabaseManager.mainHelper.isOpen() == false) || (DatabaseManager.receiptsHelper.isOpen() == false)) {
      quitting = false;
      finish();
      return;
    }
    
    // A sync left running while paused is handed back to this activity.
    if (SyncManager.syncing == true) {
      SyncManager.resumeSync(this);
    }
    
    autoConnectScanner = prefs.getBoolean("autoConnectScanner", false);
    macAddress = prefs.getString("bluetoothMacAddress", "");
    boolean isMobilePrintingEnabled = prefs.getBoolean("mobilePrinting", false);
    String  printerName = prefs.getString("mobilePrinterName", "");
    String printerMacAddress = prefs.getString("mobilePrinterAddress", "");
    
    // Auto sync settings are reread so changes made on other screens apply at once.
    autoSync = prefs.getBoolean("autoSync", false);
    autoSyncOnlyPluggedIn = prefs.getBoolean("autoSyncOnlyPluggedIn", false);
    autoSyncFrequency = prefs.getInt("autoSyncFrequency", 30);
    autoSyncStartHour = prefs.getInt("autoSyncStartTime", 0);
    autoSyncEndHour = prefs.getInt("autoSyncEndTime", 0);
    
    // Coming back to the front replaces the background alarm with the foreground handler loop.
    if (autoSync == true) {
      cancelAutoSync();
      startAutoSync();
    }
    
    // Auto-connects the scanner only when Bluetooth is on, the option is set, an address is saved
    // and no connection exists or is under way; any old connector is stopped and dropped first.
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && autoConnectScanner && !macAddress.equals("")
      && !AppState.connected && !AppState.connecting ) {
      
      if (AppState.bluetoothConnector != null) {
        AppState.bluetoothConnector.stop();
      }
      
      AppState.bluetoothConnector = null;
      AppState.connecting = false;
      
      BluetoothConnectTask  task = new BluetoothConnectTask(this);
      
      try {
        // get() blocks the calling thread until the connect task finishes; its returned value is
        // not used.
        String  connect = task.execute(new String[] { null, null }).get();
      }
      catch (InterruptedException ex0) {
        AppLogger.logInfo("MainActivity : Bluetooth Connection interrupted: " + ex0);
      }
      catch (ExecutionException ex1) {
        AppLogger.logInfo("MainActivity : Execution interrupted: " + ex1);
      }
    }

    // Points the session at this activity's handler so incoming Bluetooth data reaches the current
    // instance.
    AppState.bluetoothSession.handler = messageHandler;
    
    // The label printer connects only when mobile printing and customer label printing are both
    // on, a printer name and address are saved, and no connected printer task exists.
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isMobilePrintingEnabled && (printSlabels == true) && (printerName.isEmpty() == false) &&
        (printerMacAddress.isEmpty() == false) && ((printerTask == null) || (printerTask.isConnected() == false))) 
    	printerTask =(BluetoothPrinter)new BluetoothPrinter().execute(new String[] { printerMacAddress });
    
    final Resources resources = getResources();
    final String  username = SecureStorage.charsToString(SecureStorage.readSecret(getApplicationContext(), "username").getChars());
    getSupportActionBar().setTitle(resources.getString(R.string.main_welcome)  +": "+username);
    // The view was nulled in onPause, so it is looked up again before the counts are refreshed.
    listView = (ListView)findViewById(R.id.mainList);
    refreshList();
  }
  
  /**
   * Marks the app as stopped in the shared Bluetooth state.
   */
  @Override
  public void onStop() {
    super.onStop();
    Log.e(LOG_TAG, "-- ON STOP --");
    AppState.stopped = true;
  }
  
  /**
   * Handles the auto sync alarm while the activity is paused.
   */
  public static class AutoSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // With the screen on, the alarm does nothing and the sync is left to the foreground loop.
      if (MainActivity.isScreenOn2(context) == true) {
        return;
      }

      // Otherwise a background sync starts when the schedule, charging and hour rules allow and no
      // sync is already running.
      if ((MainActivity.shouldAutoSync(context) == true) && (SyncManager.syncing == false)) {
        SyncBackground.startSync(context, null);
      }
    }
  }

}
