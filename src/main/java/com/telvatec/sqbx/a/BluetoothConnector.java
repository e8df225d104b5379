package com.telvatec.sqbx.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port (RFCOMM) link to the Bluetooth barcode scanner. It connects and reads on its own
 * thread and posts to the handler: what 1 state (arg1 2 connecting, 3 connected, 4 lost,
 * 5 failed), 2 bytes read (obj, arg1 count), 3 bytes written, 4 device name (data "device_name").
 */
public class BluetoothConnector {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final Handler handler;
	private BluetoothSocket socket;
	/** The thread of the current link. A link that is no longer current reports nothing. */
	private Thread link;

	public BluetoothConnector(Context context, Handler handler) {
		this.handler = handler;
	}

	/**
	 * Drops any earlier link and connects to the device.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		AppState.connecting = true;
		handler.obtainMessage(1, 2, -1).sendToTarget();
		link = new Thread() {
			@Override
			public void run() {
				InputStream input;
				try {
					BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					synchronized (BluetoothConnector.this) {
						if (link != this) return;
						socket = opened;
					}
					opened.connect();
					input = opened.getInputStream();
				} catch (IOException e) {
					end(this, 5);
					return;
				}
				synchronized (BluetoothConnector.this) {
					if (link != this) return;
					AppState.connecting = false;
					AppState.connected = true;
					Message name = handler.obtainMessage(4);
					Bundle data = new Bundle();
					data.putString("device_name", device.getName());
					name.setData(data);
					handler.sendMessage(name);
					handler.obtainMessage(1, 3, -1).sendToTarget();
				}
				byte[] buffer = new byte[1024];
				try {
					int count;
					while ((count = input.read(buffer)) > 0) {
						handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
					}
				} catch (IOException e) {
				}
				end(this, 4);
			}
		};
		link.start();
	}

	/**
	 * Clears the flags and posts the state, unless stop() or a newer connect() has replaced the link.
	 */
	private synchronized void end(Thread ended, int state) {
		if (link != ended) return;
		link = null;
		AppState.connecting = false;
		AppState.connected = false;
		handler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized void write(byte[] bytes) {
		if (socket == null) return;
		try {
			socket.getOutputStream().write(bytes);
			handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
		} catch (IOException e) {
		}
	}

	/**
	 * Closes the link. A link closed here reports neither loss nor failure.
	 */
	public synchronized void stop() {
		link = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
	}
}
