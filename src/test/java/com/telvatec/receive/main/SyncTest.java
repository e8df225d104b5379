/*
 * Exercises sync and background work against the server AppRun.phone returns: a sync chosen from
 * the menu, the auto-sync countdown and alarm, location reports, and the update check. Tests seed
 * local tables through DatabaseManager, trigger the work, wait with AppRun.waitFor, then compare
 * local tables and the server's own SQLite file, read through served. awaitSync needs lastSync
 * removed before each sync starts, since finishSync writes it back; without the removal an old
 * value would end the wait at once. Locale, location updates and the served APK are restored in
 * finally blocks because they outlive a test.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.CheckForUpdates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Locale;

import standin.server.StandInServer;

/** Sync from the menu, automatic sync, location reports and the update check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
	}

	/** First column of the first row of a query on the stand-in server's own records, or null. */
	private static String served(StandInServer server, String query, String device) {
		// Opens server.sqlite in the server's work directory; the query's one ? is bound to the
		// device code and only the first column of the first row is returned.
		try (Connection db = AppRun.open(AppRun.work(server).resolve("server.sqlite"))) {
			PreparedStatement statement = db.prepareStatement(query);
			statement.setString(1, device);
			ResultSet row = statement.executeQuery();
			return row.next() ? row.getString(1) : null;
		}
		catch (Exception e) {
			// Checked exceptions are wrapped so the helper can run inside waitFor lambdas.
			throw new RuntimeException(e);
		}
	}

	private static String local(boolean receipts, String query) {
		// true reads the receipts database, false the main one; each query returns a single value
		// as a string.
		return receipts ? DatabaseManager.receiptsHelper.queryStringNoArgs(query) : DatabaseManager.mainHelper.queryStringNoArgs(query);
	}

	/** Waits for the next sync to end (finishSync writes lastSync). */
	private static void awaitSync() throws InterruptedException {
		// Ends once lastSync exists and SyncManager.syncing is false.
		AppRun.waitFor(() -> prefs().contains("lastSync") && !SyncManager.syncing);
	}

	@Test
	public void menuSyncUploadsReceiptsImagesAccountsAndChangesThenDownloadsTheNewVersions() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		StandInServer server = AppRun.phone();
		// Versions before the sync; later asserts require both to have grown.
		int receipts = Integer.parseInt(local(true, "SELECT CurrentReceiptVersion FROM version"));
		int client = Integer.parseInt(local(false, "SELECT CurrentDataVersion FROM version"));
		DatabaseManager.receiptsDb.execSQL("INSERT INTO receipt (id, date, state) VALUES ('disconnected1', datetime('now'), 3)");
		// max(internalid) picks the receipt just inserted, so its one package carries tracking
		// number 1ZSYNC.
		DatabaseManager.receiptsDb.execSQL("INSERT INTO package (receipt_internalid, trackingnumber, recipient_name) SELECT max(internalid), '1ZSYNC', 'Alice Adams' FROM receipt");
		DatabaseManager.mainDb.execSQL("INSERT INTO recipients (recipientname, fromhandheld) VALUES ('Sam Synced', 1)");
		// A recipient created on the handheld and a changes row pointing at it through
		// max(recipientno) make a local change to upload.
		DatabaseManager.mainDb.execSQL("INSERT INTO changes (customerno, changedid, tablename) SELECT 1001, max(recipientno), 'recipients' FROM recipients");
		File image = new File(MainActivity.getFileByName("Images/"), "receipt1.json");
		// The image JSON names the disconnected receipt; after the sync the file must be gone and
		// its Base64 payload stored by the server.
		Files.writeString(image.toPath(), "{\"receipt\": \"disconnected1\",\n \"image\": \"c3luYw==\"}");
		// onserver 0 marks this sender account as not yet on the server.
		DatabaseManager.mainDb.execSQL("INSERT INTO senderaccounts (carrier, accountno, senderno, onserver) VALUES (2, 67890, 1, 0)");

		prefs().edit().remove("lastSync").commit();
		MenuController menu = new MenuController();
		// The menu is built on the signed-in main screen and its SYNC item chosen, the same path a
		// tap takes.
		menu.setupSimple(main, false);
		menu.onItemSelected(MenuController.MenuIds.SYNC);
		awaitSync();

		assertFalse(image.exists());
		// ORDER BY rowid DESC makes served read the newest image row stored for this device.
		assertTrue(served(server, "SELECT json FROM image WHERE devicecode = ? ORDER BY rowid DESC", prefs().getString("deviceCode", "")).contains("c3luYw=="));
		assertTrue(Integer.parseInt(local(true, "SELECT CurrentReceiptVersion FROM version")) > receipts);
		// After the download the 1ZSYNC receipt is in state 0 with an all-digit id in place of its
		// disconnected id.
		assertTrue(local(true, "SELECT r.state || ' ' || r.id FROM receipt r JOIN package p ON p.receipt_internalid = r.internalid WHERE p.trackingnumber = '1ZSYNC'").matches("0 \\d+"));
		assertTrue(Integer.parseInt(local(false, "SELECT CurrentDataVersion FROM version")) > client);
		// A minimum of 1 means every sender account is now marked as on the server.
		assertEquals("1", local(false, "SELECT min(onserver) FROM senderaccounts"));
		// The recipient's fromhandheld is cleared and the changes table is empty.
		assertEquals("0 0", local(false, "SELECT fromhandheld || ' ' || (SELECT count(*) FROM changes) FROM recipients WHERE recipientname = 'Sam Synced'"));
	}

	@Test
	public void autoSyncCountsDownInFrontAndSyncsFromTheAlarmWithTheScreenOff() throws Exception {
		StandInServer server = AppRun.phone();
		// Auto-sync settings are written before the main screen starts so it reads them; frequency
		// 1 later shows as a 60000 ms alarm interval.
		prefs().edit().putBoolean("autoSync", true).putInt("autoSyncFrequency", 1).putInt("autoSyncEndTime", 23).commit();
		AppRun.start(AppRun.register(server, AppRun.INSTALL_CODE), Login.class).finish();
		// Building MainActivity through a controller lets the test recreate and pause it later.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppRun.login("clerk", "clerk1")).setup();

		prefs().edit().remove("lastSync").commit();
		// One minute of looper time brings up the countdown at 5; two more seconds show 3, so it
		// counts once per second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
		TextView count = (TextView) countdown.findViewById(R.id.autoSyncCount);
		assertEquals("5", count.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("3", count.getText().toString());
		awaitSync();
		// The dialog closes once the sync it started has ended.
		assertFalse(countdown.isShowing());
		// A countdown still running as the screen is recreated ends with the old screen, which starts no sync.
		prefs().edit().remove("lastSync").commit();
		// Advances one second at a time, at most 60, until a new countdown dialog replaces the old
		// one.
		for (int second = 0; second < 60 && ShadowAlertDialog.getLatestAlertDialog() == countdown; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != countdown && again.isShowing());
		main.recreate();
		// Six seconds passes the end of a countdown started at 5, yet the dialog is gone and no
		// sync is running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(again.isShowing());
		assertFalse(SyncManager.syncing);

		shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
		// With the screen off and the activity paused, an alarm stays scheduled with a 60000 ms
		// interval.
		main.pause();
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		// Asked before reference data downloads, but with nobody at the screen the sync goes on without it.
		prefs().edit().putBoolean("promptForRef", true).commit();
		prefs().edit().remove("lastSync").commit();
		alarms.fireAlarm(alarm);
		awaitSync();
		// The alarm's sync ends with SyncCompleted as its recorded status.
		assertEquals("SyncCompleted", prefs().getString("lastSyncStatus", ""));
	}

	@Test
	public void reportsTheLastKnownLocationWhileLocationIsOn() throws Exception {
		StandInServer server = AppRun.phone();
		// Location reporting is on with interval "1", and GPS below is enabled with a fixed
		// last-known location.
		prefs().edit().putBoolean("enableLocation", true).putString("locationUpdateInterval", "1").commit();
		LocationManager locations = app().getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5074456);
		fix.setLongitude(-0.1277583);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The server reads a point, also from a device whose locale writes a comma.
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, e.g. 51,5074456.
		Locale.setDefault(Locale.GERMANY);
		try {
			AppRun.signIn("clerk", "clerk1");
			String device = prefs().getString("deviceCode", "");
			// The device row holds each coordinate at five decimals, e.g. 51.5074456 as 51.50745
			// and -0.1277583 as -0.12776; waiting covers the first report.
			AppRun.waitFor(() -> "-0.12776 51.50745".equals(served(server, "SELECT longitude || ' ' || latitude FROM device WHERE devicecode = ?", device)));
		}
		finally {
			Locale.setDefault(locale);
			MainActivity.stopLocationUpdates();
		}
	}

	@Test
	public void updateCheckOffersTheServersNewerApkAndInstallsItsDownload() throws Exception {
		// An APK named for a newer version is placed in the server's updates folder for the check
		// to find.
		Path apk = AppRun.work(AppRun.phone()).resolve("updates/4.5.0.apk");
		byte[] bytes = "the next version".getBytes("UTF-8");
		Files.write(apk, bytes);
		try {
			MainActivity main = AppRun.signIn("clerk", "clerk1");
			String offer = app().getString(R.string.admin_new_apk_version);
			// The check runs after sign-in; the wait ends when the latest dialog showing is titled
			// with the new-version offer.
			AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& offer.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			// On a device the installer's report carries its status, and a receiver an activity registered is
			// handed that activity; Robolectric's carries none and hands the sender's context.
			for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(new Intent(CheckForUpdates.ACTION_INSTALL_COMPLETE))) {
				main.unregisterReceiver(receiver);
				main.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The wrapper hands the original receiver main as its context and adds a
						// success status before calling it.
						receiver.onReceive(main, intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
					}
				}, new IntentFilter(CheckForUpdates.ACTION_INSTALL_COMPLETE));
			}
			// Accepting downloads the APK; lastUpdated must then equal the served file's
			// modification time and the stored bytes the served ones.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.waitFor(() -> prefs().getLong("lastUpdated", 0) != 0);
			assertEquals(apk.toFile().lastModified(), prefs().getLong("lastUpdated", 0));
			assertArrayEquals(bytes, Files.readAllBytes(MainActivity.getFileByName("updates/4.5.0.apk").toPath()));
			// Idling delivers the install broadcast so the receiver logs the success.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(Files.readString(MainActivity.getFile("log.txt", false).toPath()).contains("Install succeeded!"));
		}
		finally {
			// The APK is deleted even on failure so later tests on this server see no update.
			Files.delete(apk);
		}
	}
}
