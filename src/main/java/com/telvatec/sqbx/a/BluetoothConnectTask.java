package com.telvatec.sqbx.a;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.receive.main.AdminPager;
import com.telvatec.receive.main.BluetoothSettingsFragment;
import com.telvatec.receive.main.Register;

/**
 * AsyncTask that connects to the Bluetooth device whose MAC address is stored
 * in the shared preferences and reports the result in a dialog.
 */
public class BluetoothConnectTask extends AsyncTask<String, Void, String> {
	private static final boolean DEBUG = true;
	SharedPreferences preferences;
	private ProgressDialog progressDialog;
	private StringBuffer outputBuffer;
	private BluetoothAdapter bluetoothAdapter = null;
	public BluetoothDevice device = null;
	private String deviceName = null;
	String macAddress = null;
	boolean connected = false;
	AlertDialog.Builder dialogBuilder = null;
	AlertDialog dialog = null;

	
	/**
	 * Constructor needs context where this AsyncTask is being called from.
	 * @param context
	 */
    public BluetoothConnectTask(Context context) {
        this.context = context;
    }
    
    
    /**
	 * Override this method to perform any action required before the
	 * connection task is executed. This method will be executed on the UI thread
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialogBuilder = new AlertDialog.Builder(context);
		dialog = dialogBuilder.create();
		
	    progressDialog = new ProgressDialog(context);
	    // The spinner cannot be dismissed by the user; only arg1 3 or 5 closes it.
	    progressDialog.setCancelable(false);
	    progressDialog.setMessage(context.getResources().getString(R.string.bluetooth_connecting));
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setProgress(0);
	    progressDialog.show();
	    
	    // The session is created here, before connect() runs in the background, so messages the
	    // connection posts have somewhere to go.
	    AppState.bluetoothSession = new BluetoothSession(context, handler);
	}

	/**
	 * Connect to MAC in instance.
	 * @param params
	 * @return
	 */
    protected String connect(String... params) {
    	
    	preferences = context.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
	    macAddress = preferences.getString("bluetoothMacAddress", "");
    	
    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	AppState.readCount = 0;
    	AppState.writeCount = 0;
    	// Each connect attempt resets the counters and needs both digit arrays to hold at least 10
    	// entries.
    	for (int i=0; i<10; i++) {
    		AppState.digitsA[i] = '0';
    		AppState.digitsB[i] = '0';
    	}
    	AppState.ready = true;
    	AppState.modernAndroid = false;
        StringBuffer buf = new StringBuffer().append(Build.VERSION.RELEASE);
        String osVersion = buf.toString();
        // This is a string comparison, not a numeric one, so "2.3.4" and "4.0" set the flag but
        // "2.3.3" itself does not. The API level check covers releases such as "10" that sort
        // below "2.3.3" as text.
        if (osVersion.compareTo("2.3.3") > 0 || Build.VERSION.SDK_INT > 10)
        	AppState.modernAndroid = true;
        
        AppState.bluetoothConnector = new BluetoothConnector(context, handler);

    	this.outputBuffer = new StringBuffer("");
    	AppState.bluetoothSession.handler = this.handler;
    	
        // With no saved address the default is an empty string, which getRemoteDevice rejects with
        // an IllegalArgumentException.
        final BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(macAddress);
        // This looks up the same address a second time. getAddress() is used, since
        // BluetoothDevice.toString() hides part of the address on newer Android versions.
        device = bluetoothAdapter.getRemoteDevice(remoteDevice.getAddress());
		AppState.bluetoothConnector.connect(device);

    	return null;
    }


    /**
	 * Override this method to perform a computation on the UI thread.
	 * @param result
	 */
	protected void onResult(String result) {
		super.onPostExecute(result);
	}
	
	public void showDialog(String title, String message, final boolean success) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.basic_dialog, null);
		TextView bodyText = (TextView) dialogView.findViewById(R.id.TextView01);
		TextView titleText = (TextView) dialogView.findViewById(R.id.dialogTitle);
		dialog.setView(dialogView , 0, 0, 0, 0);
		bodyText.setText(message);
		titleText.setText(title);
		titleText.setTextSize(27);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	// The OK button acts on the result: it disconnects or shows the device, depending
		    	// on success and on which screen started the task.
		    	if (!success && context instanceof Register) {
		    		Register.disconnect();
		    	} else if (context instanceof Register) {
		    		Register.setHandler();
		    	} else if (!success && context instanceof AdminPager) {
		    		BluetoothSettingsFragment.disconnectDevice();
		    	} else if (success && context instanceof AdminPager) {
		    		BluetoothSettingsFragment.showConnectedDevice(context, device.getName(), device.getAddress());
		    	}
		    }
		});
		dialog.show();

	}
	
	/**
	 * The Handler binds to the Looper of the thread that constructs this task, and it touches
	 * dialogs, so the task must be created on the UI thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case 0:
				case 1:
				case 2:
					break;
				case 4:
					AppState.connected = false;
					// After arg1 4 a reconnect is tried in 2 s; after arg1 5 it is tried in 5 s,
					// until arg1 3 removes the pending retry.
					this.postDelayed(retryConnect, 2000L);
					break;
				case 5:
					progressDialog.dismiss();
					// The same dialog is reused, so this check keeps a second result dialog from
					// stacking over one still open.
					if (!dialog.isShowing()) {
						Resources resources = context.getResources();
						showDialog(resources.getString(R.string.bluetooth_failed), resources.getString(R.string.bluetooth_failed_message), false);
					}
					this.postDelayed(retryConnect, 5000L);
					break;
				case 3:
					progressDialog.dismiss();
					removeCallbacks(retryConnect);
					AppState.bluetoothSession.setConnected(true);
					if (!dialog.isShowing()) {
						Resources resources = context.getResources();
						showDialog(resources.getString(R.string.bluetooth_connected), resources.getString(R.string.bluetooth_connected_message), true);
					}
					break;
				}
				break;
			case 2:
				final byte[] buffer = (byte[]) msg.obj;
				// Only the first arg1 bytes of the buffer hold data.
				for (int j = 0; j < msg.arg1; ++j) {
					AppState.bluetoothSession.receiveByte(buffer[j]);
				}
				break;
			case 3:
				final byte[] textBytes = (byte[]) msg.obj;
				final String s = new String(textBytes);
				break;
			case 6:
				final byte[] readBuf = (byte[]) msg.obj;
				final String chatWriteMessage = new String(readBuf, 0, msg.arg1);
				AppState.messageReceived = true;
				break;
			case 4:
				deviceName = msg.getData().getString("device_name");
				break;
			case 7:
				final byte[] sendBuf = (byte[]) msg.obj;
				AppState.bluetoothConnector.write(sendBuf);
				break;
			}
		}
	};
	private Runnable retryConnect = new Runnable() {

		@Override
		public void run() {
			// Retries stop once autoReconnect or ready is cleared, even while connection messages
			// keep arriving.
			if (AppState.autoReconnect && AppState.ready)
				AppState.bluetoothConnector.connect(device);
		}
		
	};
	
	/**
	 * This will be called automatically
	 */
	@Override
	protected String doInBackground(String... params) {
		return connect(params);
	}
	
	/**
	 * Override this method to perform a computation on the UI thread.
	 */
	protected void onPostExecute(String result) {
		onResult(result);
	}


	private Context context;

}
