/*
 * Robolectric tests that drive the app's radial menu with real taps. The helpers open the menu by
 * clicking its button and draw it so that its items get their angles. They then send a down and an
 * up touch at the middle of an item's ring. The first test signs in and walks the main screen's
 * items, checking the intent each starts. It ends with a sync and a logout. The second test sets
 * the static flags of MainActivity and SyncManager and puts them back in a finally block.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.telvatec.radialmenu.RadialMenu;
import com.telvatec.sqbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	static RadialMenu.RadialMenuFragment shownMenu(ActionBarActivity host) {
		// Returns null while no fragment has this tag, which open takes to mean the menu is
		// closed.
		return (RadialMenu.RadialMenuFragment) host.getSupportFragmentManager().findFragmentByTag("");
	}

	/** The shown tab of the host's radial menu, opened with its button if it is closed. */
	static RadialMenu.RadialView open(ActionBarActivity host) {
		if (shownMenu(host) == null) {
			ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
			// The menu's button is taken to be the last child added to the decor view. Idling the
			// main looper lets the fragment transaction run, so shownMenu finds the fragment
			// afterwards.
			decor.getChildAt(decor.getChildCount() - 1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shownMenu(host).radialView;
	}

	/** Taps the item at the position on the shown tab of the host's radial menu, in the middle of its ring as drawn. */
	static void tap(ActionBarActivity host, int position) {
		RadialMenu.RadialView view = open(host);
		// The menu lays its items out when it is first drawn.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// Positions index view.items in the order the tab holds them, so a sub-tab reuses
		// positions 0 and up.
		RadialMenu.MenuItem2 item = view.items.get(position);
		// The tap aims at the item's middle angle, e.g. start 90 and sweep 60 gives 120 degrees,
		// converted to radians for cos and sin.
		double angle = Math.toRadians(item.startAngle + item.sweepAngle / 2);
		// Ring thickness in pixels: the radius field is scaled by the display density.
		float ring = view.radius * view.density;
		// The point lies half a ring inside the view's edge, e.g. width 400 and ring 100 put it
		// 150 px from the centre. Since y grows downwards, angles run clockwise from the right.
		float x = (float) (view.getWidth() / 2f + (view.getWidth() / 2f - ring / 2) * Math.cos(angle));
		float y = (float) (view.getHeight() / 2f + (view.getHeight() / 2f - ring / 2) * Math.sin(angle));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Idling runs what the click posted, such as starting an intent or removing the menu
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers, logs in and opens the main screen, in a fresh process: databases an earlier test of this JVM left open are closed. */
	static ActivityController<MainActivity> signIn(String user, String password) throws Exception {
		// The Login screen is only started and finished so that registration and its setup have
		// run. The login intent then builds MainActivity, which setup takes through create, start
		// and resume.
		AppRun.start(AppRun.register(AppRun.phone(), AppRun.INSTALL_CODE), Login.class).finish();
		return Robolectric.buildActivity(MainActivity.class, AppRun.login(user, password)).setup();
	}

	static Intent opened(Activity host) {
		// Robolectric removes the intent it returns, so each call sees the next start, or null
		// when none is left.
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void radialMenuOpensEachScreen() throws Exception {
		MainActivity main = signIn("clerk", "clerk1").get();
		tap(main, 1);
		Intent deliver = opened(main);
		assertEquals("DELV", deliver.getStringExtra("code"));
		AppRun.start(deliver, AddDelivered.class);
		tap(main, 3);
		AppRun.start(opened(main), PackageSearch.class);
		tap(main, 4);
		AppRun.start(opened(main), Action.class);
		tap(main, 6);
		Intent routes = opened(main);
		// Routing is started by action name rather than by component.
		assertEquals("com.telvatec.sqbx.main.ROUTES", routes.getAction());
		AppRun.start(routes, Routing.class);
		MultiReceivePager pager = null;
		for (int position = 0; position < 4; position++) {
			// Item 0 is tapped before each choice, so that the choice lands on its sub-tab.
			tap(main, 0);
			tap(main, position);
			Intent receive = opened(main);
			// Sub-tab positions 0 to 3 map to receive extras 2, 1, 3 and 4. The last pager started
			// is kept for the checks below.
			assertEquals(new int[] {2, 1, 3, 4}[position], receive.getIntExtra("receive", 0));
			pager = AppRun.start(receive, MultiReceivePager.class);
		}
		tap(main, 0);
		// Position 4 of the same sub-tab opens delivery in its scan-to-modify mode.
		tap(main, 4);
		Intent scan = opened(main);
		assertEquals("SCANTOMODIFY", scan.getStringExtra("code"));
		AppRun.start(scan, AddDelivered.class);
		// Item 5 opens a second sub-tab whose positions 0 and 1 open the recipient and sender
		// lists.
		tap(main, 5);
		tap(main, 0);
		AppRun.start(opened(main), RecipientList.class);
		tap(main, 5);
		tap(main, 1);
		AppRun.start(opened(main), SenderList.class);

		// The other screens' menus close the screen they leave.
		tap(pager, 1);
		assertEquals(AddDelivered.class.getName(), opened(pager).getComponent().getClassName());
		assertTrue(pager.isFinishing());

		SharedPreferences prefs = main.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		// Clearing the status first means the wait below passes only on this sync's own result.
		prefs.edit().putString("lastSyncStatus", "").commit();
		tap(main, 2);
		AppRun.waitFor(() -> !SyncManager.syncing && "SyncCompleted".equals(prefs.getString("lastSyncStatus", "")));

		tap(main, 7);
		// Item 7 asks for confirmation. Its positive button finishes main and starts Login,
		// carrying the logout message as ErrorMessage.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> main.isFinishing());
		Intent login = opened(main);
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals(main.getString(R.string.login_logout), login.getStringExtra("ErrorMessage"));
	}

	@Test
	public void menuItemsFollowTheDataTheSyncAndTheHost() {
		// The flags are static, so they are saved here and restored in finally for later tests.
		boolean changes = MainActivity.changesTableExists, routing = MainActivity.routingEnabled;
		MainActivity.changesTableExists = false;
		MainActivity.routingEnabled = false;
		try {
			// A screen opened as delivery in verify mode: items for its own mode start nothing.
			Intent delivering = new Intent().putExtra("code", "DELV").putExtra("receive", 3);
			ActionBarActivity host = Robolectric.buildActivity(ActionBarActivity.class, delivering).setup().get();
			new MenuController().setupSimple(host, true);
			// With both flags off, the simple menu shows six items.
			assertEquals(6, open(host).items.size());
			tap(host, 1);
			assertNull(opened(host));
			assertFalse(host.isFinishing());
			tap(host, 0);
			// Position 2 on the receive sub-tab would carry receive 3, the host's own mode, so it
			// starts nothing, just as item 1 does for DELV.
			tap(host, 2);
			assertNull(opened(host));
			assertFalse(host.isFinishing());

			// While a sync runs, every item is swallowed and the menu closes.
			ActionBarActivity other = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
			new MenuController().setupSimple(other, false);
			// The flag is set by hand so the tap meets a sync in progress without starting one.
			SyncManager.syncing = true;
			tap(other, 3);
			assertNull(opened(other));
			assertNull(shownMenu(other));
		}
		finally {
			SyncManager.syncing = false;
			MainActivity.changesTableExists = changes;
			MainActivity.routingEnabled = routing;
		}
	}
}
