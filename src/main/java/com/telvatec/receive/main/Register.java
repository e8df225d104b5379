/*
 * Registers the device with a server: the user gives a server URL and an install code, which is
 * typed, returned by a barcode app, or filled from the static Bluetooth messageHandler. The
 * register click runs checks in order (network, mounted storage, both fields filled, phone
 * permission), derives a serial, stores the URL, and POSTs to /device/register. On success
 * showRegistrationSuccess resets local databases, saves the returned device code and customer
 * details in shared preferences, and offers a dialog leading to Login. Static fields (editor,
 * urlField, installCodeField, deviceSerial) are shared between the instance, the static handler
 * and disconnect(), and are assigned in onCreate or on the click, so those static paths depend on
 * an earlier onCreate.
 */
package com.telvatec.receive.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.a.AppState;
import com.telvatec.sqbx.a.BluetoothConnectTask;
import com.telvatec.sqbx.a.BluetoothConnector;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.network.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends ActionBarActivity 
{
	Button registerButton;

	ImageButton scanButton;
	SharedPreferences preferences;
	/**
	 * Assigned in onCreate. disconnect() and the dialog buttons write through it, so they need
	 * onCreate to have run first.
	 */
	static SharedPreferences.Editor editor;
	/**
	 * Static so the static messageHandler can write into the field. It points at the views of the
	 * most recently created instance.
	 */
	private static EditText urlField;
	private static EditText installCodeField;
	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog;
	public boolean scannerEnabled;
	/**
	 * Set on each register click and later saved as deviceCustomName by showRegistrationSuccess.
	 */
	private static String deviceSerial;
	private static String scannedText;
	/**
	 * Replaced by the message's own array in case 6; the initial 256-byte array is only a starting
	 * value.
	 */
	private static byte[] messageBuffer = new byte[256];
	private String pendingText = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private StringBuffer stringBuffer;
	public BluetoothDevice bluetoothDevice = null;

	private boolean chunkedDisabled = false;

	/* Key names for handler message data */
	public static final String deviceNameKey = "device_name";
	public static final String toastKey = "toast";

	/**
	 * Routes BluetoothSession messages to the shared static handler below.
	 */
	public static void setHandler() 
	{
		// Replaces whatever handler the session had. Because the handler is static, this needs no
		// Register instance.
		AppState.bluetoothSession.handler = Register.messageHandler;
	}

	/* The Handler that gets information back from the BluetoothSession */
	public static final Handler messageHandler =  new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// What 6 and 7 do is visible here: 6 fills the install code, and 7 forwards a buffer
			// to bluetoothConnector.write. 1 clears connected when arg1 is 4. 2 hands bytes to
			// receiveByte one at a time.
			switch (msg.what) 
			{
			case 6:
				messageBuffer = (byte[])msg.obj;
				// construct a string from the valid bytes in the buffer
				scannedText = new String(messageBuffer, 0, msg.arg1);
				installCodeField.setText(scannedText);

				AppState.messageReceived = true;	
				break;
	
			case 7:
				byte[] writeBuf = (byte[]) msg.obj;
				AppState.bluetoothConnector.write(writeBuf);
				break;
				
			case 3:
				byte[] readBuf = (byte[]) msg.obj;

				// construct a string from the buffer
				String readMessage = new String(readBuf);

				break;
				
			case 1:
				if (msg.arg1 == 4)
					AppState.connected = false;
				break;
				
			case 2:
				byte[] buffer = (byte[]) msg.obj;
				// Bounded by arg1, not buffer.length, so bytes past the valid count are never
				// passed on.
				for (int i = 0; i < msg.arg1; i++)
					AppState.bluetoothSession.receiveByte(buffer[i]);
				break;
			}
		}
	};

	public static void disconnect() 
	{
		// The request flag is set before the connector is stopped and dropped. autoConnectScanner
		// is then turned off and committed synchronously, so the next launch does not reconnect
		// automatically.
		AppState.disconnectRequested = true;
		if (AppState.bluetoothConnector != null)
			AppState.bluetoothConnector.stop();
		AppState.bluetoothConnector = null;
		AppState.connecting = false;
		AppState.connected = false;
		editor.putBoolean("autoConnectScanner", false);
		editor.commit();
	}
	
	private void initConnection() 
	{
		// Builds a connector that reports to the shared static handler. It runs from
		// onActivityResult when request code 2 returns RESULT_OK.
		AppState.bluetoothConnector = new BluetoothConnector(this, messageHandler);
		stringBuffer = new StringBuffer("");
	}

	
	/* Set up the UI-specific listeners in this function */
	private void setupListeners()
	{
		/* Get resources */
		final Resources res = getResources();
		
		/* Get all the device/user properties */
		final String deviceName = Build.MODEL;
		final String osVersion = Build.VERSION.RELEASE;

		/* Check for physical scanner */
		String barcodeAppPackage = BluetoothSettingsFragment.findBarcodeAppPackage(this);

		// An empty package name hides the scan button entirely, so no click handler is attached.
		if (!barcodeAppPackage.equals("")) 
		{
			scanButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					PackageManager pm = getPackageManager();
					// The lookup is repeated at click time, so a barcode app removed after setup
					// shows the toast instead of starting the intent.
					if (pm.getLaunchIntentForPackage(BluetoothSettingsFragment.findBarcodeAppPackage(Register.this)) != null) 
					{
						Intent intent = new Intent(BluetoothSettingsFragment.BARCODE_SCAN_ACTION);
						// The result comes back in onActivityResult under request code 69, where
						// SCAN_RESULT fills the install code.
						startActivityForResult(intent, 69);
					} 
					else 
					{
						Toast.makeText(getApplicationContext(), res.getString(R.string.error_missing_barcode_app),Toast.LENGTH_LONG).show();
					}
				}
			});
		} 
		else 
		{
			scanButton.setVisibility(View.GONE);
		}
		
		// Keeps a reference to the activity for the HttpRequest callbacks, where this refers to
		// the callback object.
		final Register self = this;
		
		registerButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Disabled while a request may be in flight. Each early return below re-enables it
				// except the permission branch, which finishes the activity; onError and the
				// dialog's cancel button also re-enable it.
				registerButton.setEnabled(false);

				if (!MainActivity.isNetworkConnected(getApplicationContext())) 
				{
					Toast.makeText(getApplicationContext(), res.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
					registerButton.setEnabled(true);
					return;
				}

				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				{
					Toast.makeText(getApplicationContext(), res.getString(R.string.register_usb_connected), Toast.LENGTH_SHORT).show();
					registerButton.setEnabled(true);
					return;
				}

				// Only exact empty strings are caught, so a whitespace-only install code passes
				// here and becomes empty after the trim below.
				if (urlField.getText().toString().equals("") || installCodeField.getText().toString().equals("") ) 
				{
					Toast.makeText(getApplicationContext(), res.getString(R.string.register_url_installcode_empty), Toast.LENGTH_SHORT).show();
					registerButton.setEnabled(true);
					return;
				}

                if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    AppLogger.logInfo("Phone permission not granted");
                    Toast.makeText(getApplicationContext(), "Phone permission not granted\nNeeded to get device serial number", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                //Use the serial number before Android 8, the Android ID from then on
                String device_id = "";
				device_id = device_id + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // ANDROID_ID is read every time but sent only on SDK 26 and above; below that
                // Build.SERIAL is sent instead.
                deviceSerial = (Build.VERSION.SDK_INT < 26) ? Build.SERIAL : device_id;

				String url = urlField.getText().toString();
				// The typed URL is passed through SyncManager.buildServerUrl and committed before
				// the request object is created.
				editor.putString("serviceURL", SyncManager.buildServerUrl(self, url));
				editor.commit();

				// Removes trailing whitespace only: " AB12  " becomes " AB12", and leading spaces
				// stay.
				String installCode = installCodeField.getText().toString().replaceFirst("\\s+$", "");

				// With a scanner connected, autoReconnect is turned on. Otherwise
				// autoConnectScanner is cleared with apply, which writes asynchronously, and
				// autoReconnect is turned off.
				if (AppState.connected) 
				{
					AppState.autoReconnect = true;
				} 
				else 
				{
					editor.putBoolean("autoConnectScanner", false);
					editor.apply();
					AppState.autoReconnect = false;
				}

				HttpRequest r = new HttpRequest(getApplicationContext(),
						"POST", "/device/register", true);
				r.putEncodedParam("deviceName", deviceName);
				r.putEncodedParam("serialno", deviceSerial);
				r.putEncodedParam("installCode", installCode);
				
				try 
				{
					// versionName of this package; if the lookup fails, "???" is sent in its
					// place.
					r.putEncodedParam("clientversion",getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				} 
				catch (PackageManager.NameNotFoundException e1) 
				{
					r.putEncodedParam("clientversion", "???");
				}

				r.setCallback(new HttpRequest.DefaultCallback() 
				{
					
					@Override
					public void onError(String error, int statusCode) 
					{
						// The default text looks like "<common_error> (500): timeout". Codes 401,
						// 403 and 404 replace it completely with their own strings.
						error = String.format("%s (%s): %s",res.getString(R.string.common_error), statusCode, error);
						
						if (statusCode == 401)
							error = res.getString(R.string.register_error_registering);
		    	        if (statusCode == 403)
		    	        	error = res.getString(R.string.register_device_limit);
		    	        if (statusCode == 404)
		    	        	error = res.getString(R.string.register_unable_to_connect);
                        Toast.makeText(self, error, Toast.LENGTH_LONG).show();
                        
                        registerButton.setEnabled(true);
					}

					@Override
					public boolean onRetry(int code, int tryNumber) 
					{
						// Returns false for every code and try number.
						return false;
					}

					@Override
					public void onSuccess(Object obj, int responseCode) 
					throws JSONException 
					{
						/* Reset the nonce and the auth token */
						HttpRequest.clearNonce();
						HttpRequest.setAuthToken("-1");
						
						/* Read the device code and customer number from the JSON response */
						JSONObject JSONObj = (JSONObject) obj;
						// getString and getInt throw JSONException when a key is missing, and
						// onSuccess passes that on because it declares throws.
						String customerName = JSONObj.getString("customerName");
						String deviceCode = JSONObj.getString("deviceCode");
						int customerId = JSONObj.getInt("customerno");
						String ssoServiceUrl = "";
						boolean allowSso = false;
						
						/* Populate the ssoServiceUrl string if this is in the JSON packet */
						try 
						{ 
							// If ssoServiceUrl is missing, the catch skips reading allowMobileSSO,
							// so allowSso stays false even when that flag is present.
							ssoServiceUrl = JSONObj.getString("ssoServiceUrl");
							
							/* Turn allowSso on if it is set in the JSON packet */
							if (JSONObj.optInt("allowMobileSSO", 0) == 1) 
								allowSso = true;
						}
						catch(JSONException e) 
						{
							ssoServiceUrl = "";
						}
						
						showRegistrationSuccess(deviceCode, customerId, customerName, ssoServiceUrl, allowSso);
					}
				});
				
				r.send();
			}
		});
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE; without it, it logs, shows a toast and finishes. With it,
	 * DatabaseManager is initialised. If either main database is null, both are backed up and
	 * their files deleted, and a failed backup stops here with the button re-enabled. Helpers are
	 * then recreated, their receipt and data files deleted, the registration saved, and the dialog
	 * shown.
	 */
	public void showRegistrationSuccess(String deviceCode, int customerId, String customerName, String ssoServiceUrl, boolean allowSso)
	{
		Resources res = getResources();
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
	    {
	    	DatabaseManager.init(getApplicationContext());
	    	
	    	/* If database is closed, backup the database and remove it */
	    	if (DatabaseManager.receiptsDb == null || DatabaseManager.mainDb == null)
	    	{
	    		// Both backups run before the result check, so the second is still attempted when
	    		// the first fails.
	    		boolean result1 = DatabaseManager.receiptsHelper.backupDatabase();
	    		boolean result2 = DatabaseManager.mainHelper.backupDatabase();
	    		if (!result1 || !result2)
	    		{
	    			Toast.makeText(getApplicationContext(), "Failed to make Install Backup", Toast.LENGTH_LONG).show();
	    			registerButton.setEnabled(true);
	    			return;
	    		}
	    		
	    		(new File(DatabaseManager.receiptsHelper.getDbPath())).delete();
	    		(new File(DatabaseManager.mainHelper.getDbPath())).delete();
	    	}
	    		
	    	/* Open database so that the helpers get initialised */
	    	DatabaseManager.createHelpers(getApplicationContext());
	    	(new File(DatabaseManager.receiptHelper.getDbPath())).delete();
    		(new File(DatabaseManager.dataHelper.getDbPath())).delete();
    	
    		// Committed before the dialog appears, so the saved values remain even if the user
    		// chooses Cancel; Cancel only resets customerId to 0.
    		editor.putString("deviceCode", deviceCode);
	        editor.putInt("customerId", customerId);
	        editor.putString("deviceCustomName", deviceSerial);
	        editor.putString("ssoServiceUrl",ssoServiceUrl);
	        editor.putBoolean("allowMobileSSO",allowSso);
	        editor.commit();
	        MainActivity.initPaths(getApplicationContext());
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			LayoutInflater inflater = this.getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.basic_dialog, null);
			TextView text = (TextView) dialogLayout.findViewById(R.id.TextView01);
			TextView title = (TextView) dialogLayout.findViewById(R.id.dialogTitle);
			dialog.setView(dialogLayout, 0, 0, 0, 0);
			text.setText(String.format(res.getString(R.string.register_details_accepted), customerName));
			title.setText(res.getString(R.string.register_registered_successfully));
			title.setTextSize(27);
			// Not cancelable, so the dialog closes only through Continue or Cancel.
			dialog.setCancelable(false);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
							 res.getString(R.string.common_continue),
							 new DialogInterface.OnClickListener() 
							 {
								public void onClick(DialogInterface dialog, int which)
								{
									// Continue starts Login with CLEAR_TOP and CLEAR_TASK set,
									// then finishes this activity.
									Intent intent = new Intent(getApplicationContext(), Login.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
										            Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									finish();
								}
							 });
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
							 res.getString(R.string.common_cancel),
							 new DialogInterface.OnClickListener() 
							 {
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.cancel();
									registerButton.setEnabled(true);
									editor.putInt("customerId", 0);
									editor.commit();
								}
							 });

			dialog.show();
		}
		else
	    {
			AppLogger.logInfo("File permissions were not granted");
	    	Toast.makeText(getApplicationContext(), "File permissions were not granted", Toast.LENGTH_LONG).show();
	    	finish();
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Resources res = getResources();
		
		switch (requestCode) 
		{
			case 1:
				if (resultCode != Activity.RESULT_OK) 
					return;

				// The chosen address is stored and autoConnectScanner is committed as true before
				// the adapter state is checked.
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				editor.putString("bluetoothMacAddress", address);
				editor.putBoolean("autoConnectScanner", true);
				editor.commit();

				if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) 
				{
					if (!bluetoothAdapter.isEnabled()) 
					{
						Toast.makeText(this, res.getString(R.string.bluetooth_not_connected), Toast.LENGTH_SHORT).show();
					}
				} 
				else 
				{
					// Any existing connector is stopped and cleared before BluetoothConnectTask
					// starts a new connection with autoReconnect on.
					if (AppState.bluetoothConnector != null)
						AppState.bluetoothConnector.stop();
					
					AppState.bluetoothConnector = null;
					AppState.connected = false;
					AppState.autoReconnect = true;
					BluetoothConnectTask task = new BluetoothConnectTask(this);
					// The connect task runs in the background; the UI thread does not wait for it.
					task.execute(new String[] { null, null });
				}
				break;
			case 2:
			if (resultCode == Activity.RESULT_OK) 
			{
					// Request code 2 with RESULT_OK creates a new connector through
					// initConnection; any other result only shows a toast.
					initConnection();
			} 
			else 
			{
				Toast.makeText(this, res.getString(R.string.bluetooth_not_enabled), Toast.LENGTH_SHORT).show();
			}
			break;
			case 69:
				if (resultCode != Activity.RESULT_OK)
					break;

				// SCAN_RESULT from the barcode app replaces the install code; a non-OK result
				// leaves the field unchanged.
				String contents = data.getStringExtra("SCAN_RESULT");
				installCodeField.setText(contents);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		/* Init the logging for the app state */
        MainActivity.initPaths(getApplicationContext());
        AppLogger.logStartupInfo(this,false);
		
        /* Load the layout */
		setContentView(R.layout.register_screen);

		
		urlField = (EditText) findViewById(R.id.url);
		urlField.setBackgroundResource(R.drawable.editbox_background);
		installCodeField = (EditText) findViewById(R.id.installCode);
		installCodeField.setBackgroundResource(R.drawable.editbox_background);

		registerButton = (Button) findViewById(R.id.register);
		registerButton.setTransformationMethod(null);
		registerButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		
		scanButton = (ImageButton)findViewById(R.id.scanInstall);
		
		dialogBuilder = new AlertDialog.Builder(this);
		dialog = dialogBuilder.create();
		// The static editor comes from this preferences file, so every Register instance, the
		// handler and disconnect() write to the same store.
		preferences = getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		editor = preferences.edit();
		
		/* Set the default URL */
		urlField.setText(R.string.default_site);
		/* if url is blank request focus to user and then do install code */
		EditText e = urlField.getText().toString().isEmpty()? urlField : installCodeField;
		e.requestFocus();
		
        // The resource value is written only the first time. Later launches keep whatever is
        // already stored.
        if (!preferences.contains("disableChunked")) 
        {
            editor.putBoolean("disableChunked", getResources().getBoolean(R.bool.disableChunked));
            editor.commit();
        }

        chunkedDisabled = preferences.getBoolean("disableChunked", false);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        /* If the bluetooth adapter doesn't exist, show an error */
        if (bluetoothAdapter == null) 
        {
            Toast.makeText(this,getResources().getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
        }

        // Missing permissions are requested together under request code 112. They are checked
        // again where they are used: READ_PHONE_STATE on the register click and storage in
        // showRegistrationSuccess.
        List<String> permissionList = new ArrayList<>();
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!permissionList.isEmpty()) {
            String[] permissionArray = permissionList.toArray(new String[0]);
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissionArray, 112);
        }

		// Runs last, after the views, editor and bluetoothAdapter have been assigned.
		setupListeners();
	}
}
