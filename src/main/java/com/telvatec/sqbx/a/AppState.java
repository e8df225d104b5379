package com.telvatec.sqbx.a;

/**
 * Static state of the Bluetooth barcode scanner, shared by the screens that connect it, show it
 * or take its scans.
 */
public class AppState {
	/** The link to the scanner. */
	public static BluetoothConnector bluetoothConnector;
	/** Turns the scanner's bytes into scans. */
	public static BluetoothSession bluetoothSession;
	/** Set by BluetoothConnector while the link is up. */
	public static boolean connected;
	/** Set by BluetoothConnector while it opens the link. */
	public static boolean connecting;
	/** Reconnect after the link is lost or a connect fails. */
	public static boolean autoReconnect;
	/** The user disconnected the scanner. */
	public static boolean disconnectRequested;
	/** A scan has been received. */
	public static boolean messageReceived;
	/** The main screen has been stopped. */
	public static boolean stopped;
	public static boolean ready;
	public static boolean modernAndroid;
	public static int readCount;
	public static int writeCount;
	public static char[] digitsA = new char[10];
	public static char[] digitsB = new char[10];
}
