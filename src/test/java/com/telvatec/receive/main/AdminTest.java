/*
 * Robolectric test that walks the admin screen tab by tab. It opens AdminPager from the main
 * screen's image button and selects each tab by its title. It then checks that the tab shows live
 * values and that its controls write the matching shared preferences. The run ends with the server
 * reset: it exits the process with status 0, clears every preference, kills the process and starts
 * Welcome. BluetoothTest also uses openAdmin, tab and text.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

	/**
	 * The button starts the admin screen through an intent; AppRun.start asserts the intent's
	 * target class before it builds the screen.
	 */
	static AdminPager openAdmin(MainActivity main) throws Exception {
		main.findViewById(R.id.imageButton1).performClick();
		return AppRun.start(shadowOf(main).getNextStartedActivity(), AdminPager.class);
	}

	/** Shows the admin tab with the title and returns its fragment. */
	static Fragment tab(AdminPager admin, int title) {
		// Pages are compared from position 0 up to the first one whose adapter title equals the
		// resource string, so the title must belong to one of the pager's pages.
		ViewPager pager = (ViewPager) admin.findViewById(R.id.pager);
		int position = 0;
		while (!admin.getString(title).equals(pager.getAdapter().getPageTitle(position))) {
			position++;
		}
		pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		// The tag has the form FragmentPagerAdapter gives its pages: the pager id and the position
		// joined by colons. The idle above lets the page's fragment be added before this lookup.
		return admin.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/**
	 * The fragment's view must already exist, so tab has to show the page first.
	 */
	static String text(Fragment tab, int id) {
		return ((TextView) tab.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void adminTabsShowAndChangeTheSettings() throws Exception {
		MainActivity main = MenuTest.signIn("admin", "admin1").get();
		SharedPreferences prefs = main.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		AdminPager admin = openAdmin(main);

		Fragment info = tab(admin, R.string.admin_title_info);
		// Each info line is a label string followed by a live value: the server's address, and the
		// users count queried from the main database.
		assertEquals(admin.getString(R.string.admin_info_connection) + AppRun.phone().address(), text(info, R.id.connectionURL));
		assertEquals(DatabaseManager.mainHelper.queryInt("SELECT COUNT(*) FROM users", -1) + " " + admin.getString(R.string.admin_info_users), text(info, R.id.numberUsers));

		Fragment support = tab(admin, R.string.admin_title_support);
		// Viewing the log sends a text/plain view intent with a content URI under the file
		// provider's files path. The log already holds an "App Version" line.
		support.getView().findViewById(R.id.viewLog).performClick();
		Intent view = shadowOf(admin).getNextStartedActivity();
		assertEquals("text/plain", view.getType());
		assertTrue(view.getDataString().matches("content://com\\.telvatec\\.sqbx\\.fileprovider/files/.*log\\.txt"));
		assertTrue(Files.readString(MainActivity.getFile("log.txt", false).toPath()).contains("App Version"));
		// Deleting the log moves it into previous/ rather than dropping it: exactly one archived
		// file is left, and it still has the old contents.
		support.getView().findViewById(R.id.deleteLog).performClick();
		File[] archived = MainActivity.getFile("previous/", false).listFiles();
		assertEquals(1, archived.length);
		assertTrue(Files.readString(archived[0].toPath()).contains("App Version"));

		Fragment delivery = tab(admin, R.string.admin_title_delivery);
		EditText name = (EditText) delivery.getView().findViewById(R.id.deviceCustomName);
		name.setText("Front desk");
		delivery.getView().findViewById(R.id.saveCustomName).performClick();
		// The preference is removed locally and menu item 2 is tapped. Waiting until syncing stops
		// and the name is back shows the sync brings the name in from the server.
		AppRun.waitFor(() -> "Front desk".equals(prefs.getString("deviceCustomName", "")));
		prefs.edit().remove("deviceCustomName").commit();
		MenuTest.tap(main, 2);
		AppRun.waitFor(() -> !SyncManager.syncing && "Front desk".equals(prefs.getString("deviceCustomName", "")));

		Fragment data = tab(admin, R.string.admin_title_data);
		assertEquals(admin.getString(R.string.admin_data_receipt_db) + DatabaseManager.receiptsHelper.queryInt("SELECT CurrentReceiptVersion FROM version", -1),
				text(data, R.id.receiptDBVersion));
		data.getView().findViewById(R.id.downloadPrompt).performClick();
		assertTrue(prefs.getBoolean("promptForRef", false));

		Fragment sync = tab(admin, R.string.admin_title_sync);
		// The idle lets the spinners' selection listeners run. Frequency position 5 is stored as
		// 120, while start-time position 8 is stored as 8.
		sync.getView().findViewById(R.id.autoSync).performClick();
		((Spinner) sync.getView().findViewById(R.id.frequencyDropdown)).setSelection(5);
		((Spinner) sync.getView().findViewById(R.id.autoSyncStartDropdown)).setSelection(8);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("autoSync", false));
		assertEquals(120, prefs.getInt("autoSyncFrequency", 0));
		assertEquals(8, prefs.getInt("autoSyncStartTime", 0));

		Fragment location = tab(admin, R.string.admin_title_geolocation);
		EditText interval = (EditText) location.getView().findViewById(R.id.locationUpdateInterval);
		// Losing focus saves the field, and a typed 0 is stored as "1".
		interval.setText("0");
		interval.getOnFocusChangeListener().onFocusChange(interval, false);
		assertEquals("1", prefs.getString("locationUpdateInterval", ""));
		// Turning location on also registers exactly one listener with the LocationManager.
		location.getView().findViewById(R.id.enableLocation).performClick();
		assertTrue(prefs.getBoolean("enableLocation", false));
		assertEquals(1, shadowOf((LocationManager) admin.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());

		Fragment printing = tab(admin, R.string.admin_title_printing);
		printing.getView().findViewById(R.id.enablePrinting).performClick();
		assertTrue(prefs.getBoolean("mobilePrinting", false));

		Fragment client = tab(admin, R.string.admin_title_client);
		assertEquals(prefs.getString("deviceCode", "?"), text(client, R.id.deviceCode));
		client.getView().findViewById(R.id.setServerButton).performClick();
		// exitStatus turns System.exit into a return value. Confirming the dialog must exit with
		// status 0, after which the preferences are empty, the process is killed and Welcome is
		// started.
		assertEquals(0, AppRun.exitStatus(() -> {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(prefs.getAll().isEmpty());
		assertTrue(admin.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(Welcome.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
	}
}
