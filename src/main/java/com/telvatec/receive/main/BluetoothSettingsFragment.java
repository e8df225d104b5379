package com.telvatec.receive.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.a.AppState;
import com.telvatec.sqbx.a.BluetoothConnectTask;
import com.telvatec.sqbx.a.BluetoothConnector;

import java.util.List;

/**
 * Panel to view, set, use and disconnect Bluetooth connected devices
 * 
 */
public class BluetoothSettingsFragment extends android.support.v4.app.Fragment {
	/**
	 * Null on hardware without Bluetooth. Set in onCreateView, so it stays null until a view has
	 * been created.
	 */
	private static BluetoothAdapter bluetoothAdapter; //local bluetooth device
	public static final String TOAST_KEY = "toast"; //key for toast messages
	public static final String DEVICE_NAME_KEY = "device_name"; //key for device names
	private final Handler messageHandler; //receives bluetooth messages
	public static BluetoothDevice connectedDevice; //used to store connected device
	/**
	 * Static and set only in onCreateView, so showConnectedDevice cannot run before this panel's
	 * view exists.
	 */
	private static TextView connectedDeviceText; //used to display connected device
	Button selectScannerButton; //used to select connected device
	CheckBox autoSyncCheckbox; //switch auto sync on (true) / off (false)
	CheckBox disableBluetoothCheckbox; //use Bluetooth (false) or not (true) within application
	Button disconnectButton; //used to disconnect currently connected device
	CheckBox barcodeAppCheckbox; //use internal or external application for barcode scan
	private String pendingDeviceName = null; //used to store pending device to connect
	SharedPreferences preferences; //used to retrieve stored application preferences
	/**
	 * Static and set only in onCreateView. disconnectDevice and the listeners write through it, so
	 * they need the view to have been created first.
	 */
	private static SharedPreferences.Editor prefsEditor; //used to set new or existing application preferences
	private byte[] readBuffer = new byte[256]; //used for bluetooth message data
	boolean autoConnect = false; //auto connect with at startup (true) or not (false)
	String savedMacAddress = ""; //save mac address of connected device
	static Activity hostActivity; //parent activity
	private String receivedMessage; //processed read buffer message
	private StringBuffer receivedBuffer; //used as temporary buffer for processing new bluetooth messages
	private String connectedPrefix = ""; //pre-pend this prefix to "connected device"
	public static String BARCODE_APP_PACKAGE="com.google.zxing.client.android"; //package name of barcode app to look for
	public static String BARCODE_SCAN_ACTION = "com.google.zxing.client.android.SCAN"; //intent name to use for barcode scan
	public static final int REQUEST_BARCODE_APP = 5000; //request code for external barcode scan
	boolean bluetoothDisabled = false; //enable bluetooth within application (false) or not (true)
	AlertDialog.Builder bluetoothDialogBuilder = null; //bluetooth alert dialog builder
	AlertDialog bluetoothDialog = null; //alert dialog for bluetooth notifications
	AlertDialog.Builder dialogBuilder; //dialog builder for show device alerts
	AlertDialog dialog; //general alert dialog
	
	/**
	 * BluetoothSettingsFragment constructor
	 */
	public BluetoothSettingsFragment() {
		//create message handler
		messageHandler = new Handler() {
			/**
			 * Process messages from the Bluetooth connection
			 */
			@Override
			public void handleMessage(Message msg) {
				// Handler() binds to the Looper of the thread running the constructor, so the
				// fragment must be built on the main thread. Every case below then runs there and
				// may show toasts.
				byte[] writeBuf;
				byte[] readBuf;
				int writeMessage;
				switch (msg.what) {
						//connection state changed
					case 1:
						// Only arg1 == 4 is acted on; other state values pass through.
						// getActivity() must be non-null, so the fragment must still be attached
						// when this arrives.
						if (msg.arg1 == 4) {
							AppState.connected = false;
							Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_connection_lost),Toast.LENGTH_LONG).show();
						}
						break;
						//pass the message bytes on one at a time
					case 2:
						writeBuf = (byte[]) msg.obj;
						writeMessage = msg.arg1;
						// arg1 is the count of valid bytes and must not exceed the array length.
						// E.g. a 256-byte array with arg1 = 3 feeds only bytes 0 to 2 to the
						// parser, in order.
						for (int i=0;i<writeMessage;i++) {
							AppState.bluetoothSession.receiveByte(writeBuf[i]);
						}
						break;
						
						//new message read to buffer from device
					case 6:
						readBuf = (byte[]) msg.obj; //new received data
						readBuffer=readBuf; //save most recent received data
						// Decoded with the platform default charset, using only the first arg1
						// bytes; bytes past arg1 are ignored.
						receivedMessage=new String(readBuffer,0,msg.arg1); //extract actual received message contents (excluding spare bytes) into processable buffer
						
						Intent bluetoothIntent = new Intent();
						bluetoothIntent.putExtra("message",receivedMessage);
						bluetoothIntent.setAction(MainActivity.bluetoothConnectAction);
						// The receiver for bluetoothConnectAction gets the text under the
						// "message" extra. messageReceived is set only after the broadcast is
						// sent.
						getActivity().sendBroadcast(bluetoothIntent);
						AppState.messageReceived = true;
						break;	
						
						//new binary message read from device
					case 7:
						// Binary data skips the string path and goes straight to the connector,
						// which must be non-null when this arrives.
						AppState.bluetoothConnector.write((byte[]) msg.obj); //new received data
						break;	
					}
			}
		};
	}
	
	/**
	 * Iterate through all installed applications to see if barcode scan is installed
	 * @return - name of corresponding barcode scan application
	 */
	public static String findBarcodeAppPackage(Activity parentActivity) {
		// Only launcher activities are scanned. A name matches if it contains BARCODE_APP_PACKAGE,
		// so longer names with it inside also match. If several match, the last one in the list
		// wins. Returns "" when none match, which callers test with equals("").
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList = parentActivity.getPackageManager().queryIntentActivities(intent, 0);
		String packageName = ""; //stays empty if no launchable barcode app found
		//now check to see if corresponding barcode scan application is installed
		for (int i=0;i<pkgAppsList.size();i++) {
			ResolveInfo resolveInfo = pkgAppsList.get(i);
			if (resolveInfo.activityInfo.applicationInfo.packageName != null) {
				if (resolveInfo.activityInfo.applicationInfo.packageName.toString().contains(BARCODE_APP_PACKAGE)) {
					String candidate = resolveInfo.activityInfo.applicationInfo.packageName;
					// A matching package is kept only if it also has a launch intent; one without
					// is skipped.
					Intent intent2 = parentActivity.getPackageManager().getLaunchIntentForPackage(candidate);
					if (intent2 != null) {
						packageName = candidate; //launchable barcode app found
					}
				}
			}
		}
		return packageName; //return package name of barcode scan
	}
	
	/**
	 * Disconnect bluetooth device and turn off saved auto connect preference
	 */
	public static void disconnectDevice() {
		// The flag is set before stop() runs. The connector is then left null rather than
		// replaced, unlike the panel's disconnect button.
		AppState.disconnectRequested = true; //mark disconnect as requested
		//stop bluetooth connection, if:
		//1.  Active
		//2.  Attempting connection
		if (AppState.bluetoothConnector!=null) {
			AppState.bluetoothConnector.stop();
		}
		AppState.bluetoothConnector = null;
		AppState.connecting = false;
		AppState.connected = false;
		//now set stored preferences
		prefsEditor.putBoolean("autoConnectScanner", false);
		// Synchronous commit, so auto connect is off on disk when this returns. The stored MAC
		// address is kept.
		prefsEditor.commit();
	}
	
	/**
	 * Show the given device as the connected device
	 * @param context - context used to access resources
	 * @param deviceName - name of connected device
	 * @param address - address of connected device
	 */
	public static void showConnectedDevice(Context context, String deviceName, String address) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address such as "".
		// Nothing here catches it.
		connectedDevice = bluetoothAdapter.getRemoteDevice(address); //update connected device
		connectedDeviceText.setText(context.getResources().getString(R.string.admin_bluetooth_connected_device) + deviceName); //update shown connected device
	}
	
	/**
	 * Initialize Bluetooth connection
	 */
	private void initConnection() {
		// Initialize the connector to perform bluetooth connections
		AppState.bluetoothConnector = new BluetoothConnector(getActivity(), this.messageHandler);
		// Initialize the buffer for incoming messages
		receivedBuffer = new StringBuffer("");
	}
	
	/**
	 * Setup main menu listeners
	 */
	private void setupListeners() {
		// Every setChecked call that restores saved state runs before the listeners below are
		// attached, so loading the panel never fires them or writes preferences.
		final Resources resources = getResources();  //used to access application resources
		//update saved auto sync
		autoSyncCheckbox.setChecked(autoConnect); //set saved auto connect preference, but don't store again (not necessary)
		//update barcode app preference, if found, otherwise remove option to switch
		String barcodeApp = BluetoothSettingsFragment.findBarcodeAppPackage(hostActivity); //check to see if barcode scan application found
		if (barcodeApp.equals("") == false) {
			barcodeAppCheckbox.setChecked(preferences.getBoolean("barcodeApp", false));
		} else {
			// Hiding the box leaves the stored barcodeApp value untouched.
			barcodeAppCheckbox.setVisibility(View.GONE); //remove option to enable/disable barcode scan app, since not installed
		}
		//see if device connected, so display device, otherwise show none
		if (AppState.connected) {
			// Needs savedMacAddress to hold a valid address whenever a connection is flagged. An
			// empty or malformed one makes getRemoteDevice throw.
			connectedDevice = bluetoothAdapter.getRemoteDevice(savedMacAddress); //update connected device
			connectedDeviceText.setText(connectedPrefix + connectedDevice.getName()); //update shown connected device
		} else {
			connectedDeviceText.setText(connectedPrefix + "NONE"); //update shown connected device
		}
		disableBluetoothCheckbox.setChecked(bluetoothDisabled); //set disable bluetooth option based on stored preference
		selectScannerButton.setEnabled(!bluetoothDisabled); //apply stored disable option to device selection
		autoSyncCheckbox.setEnabled(!bluetoothDisabled); //apply stored disable option to auto-sync
		//show list of devices, if no device connected and bluetooth available
		selectScannerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When a device is connected, the already-connected message below is shown
				// instead of the device selector.
				if (AppState.connected==false && bluetoothAdapter!=null) { //no device connected, so allow to select device
					Intent scanIntent = new Intent(getActivity(), DeviceListActivity.class); //setup to launch a device selector
					startActivityForResult(scanIntent, 1); //launch the device selector
				} else { //inform user that bluetooth is missing or a device is already connected
					if (bluetoothAdapter==null) {
						Toast.makeText(getActivity(), resources.getString(R.string.bluetooth_not_available), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), resources.getString(R.string.bluetooth_already_connected), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		//now check for event on auto sync
		autoSyncCheckbox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reverting the box below fires this listener again with false, which clears the
				// stored auto-connect flag and MAC address.
				if (AppState.connected==false && isChecked==true) { //cannot enable auto connect if no bluetooth scanner found
					//prompt that scanner must be connected first
					LayoutInflater basicInflater = getLayoutInflater(null); //inflate basic dialog
					View basicDialogLayout = basicInflater.inflate(R.layout.basic_dialog, null);
					TextView dialogMessage = (TextView)basicDialogLayout.findViewById(R.id.TextView01);
					TextView dialogTitle = (TextView)basicDialogLayout.findViewById(R.id.dialogTitle);
					// bluetoothDialog is the single instance built in onCreateView. Each prompt
					// resets its view and button before show().
					bluetoothDialog.setView(basicDialogLayout,0,0,0,0);
					dialogMessage.setText(resources.getString(R.string.bluetooth_error_auto_connect));
					dialogTitle.setText(resources.getString(R.string.bluetooth_bluetooth)); //set title
					dialogTitle.setTextSize(27f);	
					bluetoothDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
								}
							});
					bluetoothDialog.show();
					//ensure checkbox not selected
					autoSyncCheckbox.setChecked(false);
				} else if (isChecked) {
					prefsEditor.putBoolean("autoConnectScanner", true); //store auto connect preference if selected
					AppState.autoReconnect = true;
					// Needs connectedDevice to have been set, by setupListeners or
					// showConnectedDevice, before the box is checked.
					prefsEditor.putString("bluetoothMacAddress",connectedDevice.getAddress()); //store mac address of scanner
					prefsEditor.commit();
				} else {
					prefsEditor.putBoolean("autoConnectScanner", false); //clear auto connect preference
					prefsEditor.putString("bluetoothMacAddress",""); //clear saved bluetooth address
					prefsEditor.commit();
					AppState.autoReconnect = false;
				}
			}
		});
		//now check for event on disable or enable bluetooth
		disableBluetoothCheckbox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked==false) { //enable bluetooth, and thus allow device selection and auto-sync
					selectScannerButton.setEnabled(true);
					autoSyncCheckbox.setEnabled(true);
					prefsEditor.putBoolean("disableBluetooth", false);
					prefsEditor.commit();
				} else { //remove bluetooth device, and disable device selection and auto-sync
					// Unchecking auto sync fires its own listener, which clears autoConnectScanner
					// and the saved MAC address before Bluetooth is marked disabled.
					autoSyncCheckbox.setChecked(false);
					autoSyncCheckbox.setEnabled(false);
					selectScannerButton.setEnabled(false);
					prefsEditor.putBoolean("disableBluetooth", true);
					prefsEditor.commit();
					AppState.disconnectRequested = true; //mark disconnect as requested
					//stop bluetooth connection, if:
					//1.  Active
					//2.  Attempting connection
					if (AppState.bluetoothConnector!=null) {
						AppState.bluetoothConnector.stop();
					}
					AppState.bluetoothConnector = null;
					AppState.connecting = false;
					AppState.connected = false;
					// A fresh connector is created after the old one is stopped, so
					// AppState.bluetoothConnector is non-null afterwards, unlike after
					// disconnectDevice.
					initConnection();
					connectedDeviceText.setText(connectedPrefix + getResources().getString(R.string.bluetooth_connected_none)); //reset to "NONE"
					AppState.autoReconnect = false;
				}
			}
		});
		//add event to disconnect bluetooth device
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.disconnectRequested = true; //mark disconnect as requested
				//stop bluetooth connection, if:
				//1.  Active
				//2.  Attempting connection
				if (AppState.bluetoothConnector!=null) {
					AppState.bluetoothConnector.stop();
				}
				AppState.bluetoothConnector = null;
				AppState.connecting = false;
				AppState.connected = false;
				// Same stop-then-recreate order as the disable path, but the saved auto-connect
				// flag and address are left as they are.
				initConnection();
				connectedDeviceText.setText(connectedPrefix + getResources().getString(R.string.bluetooth_connected_none)); //reset to "NONE"
			}
			
		});
		//set event to enable use of external barcode app
		barcodeAppCheckbox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) { //check if barcode app available, and if so store preference
					if (BluetoothSettingsFragment.findBarcodeAppPackage(hostActivity).equals("") == false) {
						isChecked = true; //set pending preference
					} else { //barcode app not found
						Toast.makeText(getActivity(), getResources().getString(R.string.error_missing_barcode_app), Toast.LENGTH_SHORT).show();
						// This re-fires the listener with false, which stores false; the outer
						// call then stores false again.
						barcodeAppCheckbox.setChecked(false); //revert to default
						isChecked = false; //correct pending preference
					}
				}
				prefsEditor.putBoolean("barcodeApp",isChecked); //save barcode app preference
				prefsEditor.commit(); //push changes immediately
			}
		});
	}
	
	/**
	 * Process results of device selection, Bluetooth enabling and barcode scan
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Resources resources = getResources();
		switch (requestCode) {
			case 1: //device selected
				      // The address and auto-connect flag are committed before any connection is
				      // tried, so they persist even if Bluetooth is off or the connection fails.
				      if (resultCode == Activity.RESULT_OK) {
				    	String MAC = null;
				        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				    	MAC = address;
				        prefsEditor.putString("bluetoothMacAddress", MAC);
				        prefsEditor.putBoolean("autoConnectScanner", true); //store preference to auto connect scanner
				        prefsEditor.commit();
				        // connect to specified device
				        if (bluetoothAdapter!= null && bluetoothAdapter.isEnabled()) { //first see if bluetooth is enabled
				        	//first disconnect if connected already
							//stop bluetooth connection, if:
							//1.  Active
							//2.  Attempting connection
				        	if (AppState.bluetoothConnector!=null) {
				        		AppState.bluetoothConnector.stop();
				        	}
				        	AppState.bluetoothConnector = null;
				        	AppState.connected = false;
				        	// Auto connect is switched on, and any old connector is stopped and
				        	// dropped, before the task starts.
				        	AppState.autoReconnect = true;
				        	BluetoothConnectTask bluetoothConnectTask = new BluetoothConnectTask(getActivity()); //establish connection
				        	//run the connection in the background
				        	bluetoothConnectTask.execute(null,null);
				        } else { //BT not enabled
				        	if (!bluetoothAdapter.isEnabled()) { //Show message
				        		Toast.makeText(getActivity(), resources.getString(R.string.bluetooth_not_connected), Toast.LENGTH_SHORT).show();
				        	}
				        }
				      }
				      break;
			// A new connector is made only once the user has turned Bluetooth on. Any other result
			// just shows a toast.
			case 2: //request to enable Bluetooth
			      // When the request to enable Bluetooth returns
			      if (resultCode == Activity.RESULT_OK) {
				      // Bluetooth is now enabled, so set up a connection session
				      initConnection();
			      } else {
			        // User did not enable Bluetooth or an error occurred
			        Toast.makeText(getActivity(), resources.getString(R.string.bluetooth_not_enabled), Toast.LENGTH_SHORT).show();
			      }
			      break;
			// After a scan returns, the package is checked again. If it has gone, the option is
			// switched off and a dialog explains why. This case then runs into default and stops
			// there.
			case REQUEST_BARCODE_APP:
					//see if barcode app installed:
					if (findBarcodeAppPackage(hostActivity).equals("")) {
				    	barcodeAppCheckbox.setChecked(false);
				    	prefsEditor.putBoolean("barcodeApp", false);
				    	AlertDialog noAppDialog = new AlertDialog.Builder(getActivity()).create();
				    	LayoutInflater noAppInflater = getActivity().getLayoutInflater(); //inflate basic dialog
						View noAppLayout = noAppInflater.inflate(R.layout.basic_dialog, null);
						TextView noAppMessage = (TextView)noAppLayout.findViewById(R.id.TextView01);
						TextView noAppTitle = (TextView)noAppLayout.findViewById(R.id.dialogTitle);
				    	noAppDialog.setView(noAppLayout,0,0,0,0);
				    	noAppMessage.setText(resources.getString(R.string.error_missing_barcode_app));
				    	noAppTitle.setText(resources.getString(R.string.error_missing_barcode_app_title));
				    	noAppTitle.setTextSize(27f);
				    	noAppDialog.setButton(resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }
				        });
				    	noAppDialog.show();
			        }
			default:
			      break;
		}
	}
	
	/**
	 * Detect view and create main fragment
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Create return view based on configured xml resource
		View view = inflater.inflate(R.layout.admin_bluetooth, null);
		//initialize views, etc.
		selectScannerButton = (Button)view.findViewById(R.id.selectScanner);
		selectScannerButton.setTransformationMethod(null);
		selectScannerButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		connectedDeviceText = (TextView)view.findViewById(R.id.connectedDevice);
		autoSyncCheckbox = (CheckBox)view.findViewById(R.id.autoSyncCheckbox);
		disconnectButton = (Button)view.findViewById(R.id.disconnectScanner);
		disconnectButton.setTransformationMethod(null);
		disconnectButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		disableBluetoothCheckbox = (CheckBox)view.findViewById(R.id.disableBluetooth);
		barcodeAppCheckbox = (CheckBox)view.findViewById(R.id.enableBarcodeApp);
		bluetoothDialogBuilder = new AlertDialog.Builder(getActivity());
    	bluetoothDialog = bluetoothDialogBuilder.create();
		// Mode 0 is private. The other admin panels use the same file name, so a client reset
		// there clears these keys too.
		preferences = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		prefsEditor = preferences.edit();
		autoConnect = preferences.getBoolean("autoConnectScanner", false); //get auto-connect preference, and if not set default false
		savedMacAddress = preferences.getString("bluetoothMacAddress", ""); //get stored MAC address of saved scanner
		bluetoothDisabled = preferences.getBoolean("disableBluetooth", false); //get corresponding Bluetooth enable/disable preference
		dialogBuilder = new AlertDialog.Builder(getActivity());
		dialog = dialogBuilder.create();
		// setupListeners must run last, because it reads preferences, hostActivity,
		// connectedPrefix and bluetoothAdapter, all set above.
		hostActivity = this.getActivity(); //store parent activity (main)
		connectedPrefix = getResources().getString(R.string.admin_bluetooth_connected_device); //fetch connected prefix
		// Null on hardware without Bluetooth; the select button checks for null.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //set local Bluetooth adapter
		//Initialize fragment listeners, etc.
		setupListeners();
		return view;
	}
	
}
