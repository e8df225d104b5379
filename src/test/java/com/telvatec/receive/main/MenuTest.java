package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.telvatec.radialmenu.RadialMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/** Taps the item at the position on the shown tab of the host's radial menu, opening it first if it is closed. */
	static void tap(ActionBarActivity host, int position) {
		RadialMenu.RadialMenuFragment menu = (RadialMenu.RadialMenuFragment) host.getSupportFragmentManager().findFragmentByTag("");
		if (menu == null || !menu.isVisible()) {
			ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
			decor.getChildAt(decor.getChildCount() - 1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			menu = (RadialMenu.RadialMenuFragment) host.getSupportFragmentManager().findFragmentByTag("");
		}
		RadialMenu.RadialView view = menu.radialView;
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		RadialMenu.MenuItem2 item = view.items.get(position);
		double angle = Math.toRadians(item.startAngle + item.sweepAngle / 2);
		float radius = view.getWidth() / 2f - view.radius * view.density / 2;
		float x = (float) (view.getWidth() / 2f + radius * Math.cos(angle));
		float y = (float) (view.getHeight() / 2f + radius * Math.sin(angle));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent opened(Activity host) {
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void radialMenuOpensEachScreen() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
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
		assertEquals("com.telvatec.sqbx.main.ROUTES", routes.getAction());
		AppRun.start(routes, Routing.class);
		for (int position = 0; position < 4; position++) {
			tap(main, 0);
			tap(main, position);
			Intent receive = opened(main);
			assertEquals(new int[] {2, 1, 3, 4}[position], receive.getIntExtra("receive", 0));
			AppRun.start(receive, MultiReceivePager.class);
		}
		tap(main, 0);
		tap(main, 4);
		Intent scan = opened(main);
		assertEquals("SCANTOMODIFY", scan.getStringExtra("code"));
		AppRun.start(scan, AddDelivered.class);
		tap(main, 5);
		tap(main, 0);
		AppRun.start(opened(main), RecipientList.class);
		tap(main, 5);
		tap(main, 1);
		AppRun.start(opened(main), SenderList.class);
	}
}
