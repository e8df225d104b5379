package com.telvatec.sqbx.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices, among which the user picks the label printer.
 */
public class PrinterScanner {
	public interface ScanListener {
		public void onScanResult(int devicesFound);
	}

	public static class PrinterDevice {
		public String name;
		public String address;

		public PrinterDevice(String name, String address) {
			this.name = name;
			this.address = address;
		}

		/** The spinner shows the name. */
		@Override
		public String toString() {
			return name;
		}
	}

	public ArrayList<PrinterDevice> devices = new ArrayList<PrinterDevice>();
	private final ScanListener listener;

	public PrinterScanner(ScanListener listener) {
		this.listener = listener;
	}

	/**
	 * Refills devices, then reports their count to the listener on the UI thread.
	 */
	public void scan(Context context) {
		devices.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(new PrinterDevice(device.getName(), device.getAddress()));
			}
		}
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onScanResult(devices.size());
			}
		});
	}
}
