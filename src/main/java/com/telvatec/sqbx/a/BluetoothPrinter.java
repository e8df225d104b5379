package com.telvatec.sqbx.a;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import com.telvatec.sqbx.utilities.CustomDialogFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Serial port (RFCOMM) link to the Bluetooth label printer, which takes ZPL. execute(mac) connects
 * on the task's thread; connect(mac) on a thread of its own.
 */
public class BluetoothPrinter extends AsyncTask<String, Void, Void> {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** ZPL: print the configuration label, which names the printer. */
	private static final String LOCATE = "~WC";
	private volatile BluetoothSocket socket;
	private volatile String connectedAddress = "";
	private volatile boolean printing;

	@Override
	protected Void doInBackground(String... macs) {
		open(macs[0]);
		return null;
	}

	private void open(String mac) {
		disconnect();
		BluetoothSocket opened = null;
		try {
			opened = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
			opened.connect();
			socket = opened;
			connectedAddress = mac;
		} catch (IOException e) {
			if (opened != null) {
				try {
					opened.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public void connect(final String mac) {
		new Thread() {
			@Override
			public void run() {
				open(mac);
			}
		}.start();
	}

	public boolean isConnected() {
		BluetoothSocket link = socket;
		return link != null && link.isConnected();
	}

	/** Connected and not printing. */
	public boolean isReady() {
		return isConnected() && !printing;
	}

	/** A printer has been chosen and connected. */
	public boolean isConfigured() {
		return isConnected();
	}

	/** The address of the connected printer, "" when there is none. */
	public String getConnectedAddress() {
		return connectedAddress;
	}

	public void disconnect() {
		BluetoothSocket link = socket;
		socket = null;
		connectedAddress = "";
		if (link != null) {
			try {
				link.close();
			} catch (IOException e) {
			}
		}
	}

	public void close() {
		disconnect();
		cancel(true);
	}

	public void locate() {
		send(LOCATE);
	}

	public void print(Activity activity, CustomDialogFragment.ResultListener listener, String zpl, int copies) {
		ArrayList<String> zpls = new ArrayList<String>();
		zpls.add(zpl);
		printLabels(activity, listener, zpls, copies);
	}

	/**
	 * Sends each label copies times, then reports onResult(0, or -1 when the printer could not be
	 * reached, "PrintingProgressDialog") on the UI thread.
	 */
	public void printLabels(final Activity activity, final CustomDialogFragment.ResultListener listener, final ArrayList<String> zpls, final int copies) {
		printing = true;
		new Thread() {
			@Override
			public void run() {
				StringBuilder labels = new StringBuilder();
				for (String zpl : zpls) {
					for (int i = 0; i < copies; i++) {
						labels.append(zpl);
					}
				}
				final int result = send(labels.toString()) ? 0 : -1;
				printing = false;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onResult(result, "PrintingProgressDialog");
					}
				});
			}
		}.start();
	}

	/**
	 * Writes the text to the printer. A failed write drops the link.
	 */
	private synchronized boolean send(String text) {
		BluetoothSocket link = socket;
		if (link == null) return false;
		try {
			OutputStream output = link.getOutputStream();
			output.write(text.getBytes());
			output.flush();
			return true;
		} catch (IOException e) {
			disconnect();
			return false;
		}
	}
}
