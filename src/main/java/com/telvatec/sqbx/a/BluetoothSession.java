package com.telvatec.sqbx.a;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

/**
 * Turns the scanner's bytes into scans. The scanner sends each barcode as text ended by a carriage
 * return or a line feed. Each scan is posted to the handler as what 6 (obj the text's bytes, arg1
 * their count), then an ACK for the scanner as what 7 (obj the bytes to send back).
 */
public class BluetoothSession {
	private static final byte[] ACK = { 0x06 };
	public Handler handler;
	private final ByteArrayOutputStream scan = new ByteArrayOutputStream();

	public BluetoothSession(Context context, Handler handler) {
		this.handler = handler;
	}

	/**
	 * Records the link state. A part of a scan left from an earlier link is dropped.
	 */
	public void setConnected(boolean connected) {
		AppState.connected = connected;
		scan.reset();
	}

	public void receiveByte(byte b) {
		if (b != '\r' && b != '\n') {
			scan.write(b);
			return;
		}
		// The second byte of a CR LF pair ends an empty scan, which is not posted.
		if (scan.size() == 0) return;
		byte[] text = scan.toByteArray();
		scan.reset();
		handler.obtainMessage(6, text.length, -1, text).sendToTarget();
		handler.obtainMessage(7, ACK).sendToTarget();
	}
}
