/*
 * Robolectric tests for the action list: a signed-in clerk opens it from the main screen's radial
 * menu, and each row starts its own screen with the action's code in the extras. The helpers drive
 * the menu and the list: tapMenu clicks through menu labels, rows reads what the list shows, and
 * tapRow returns the intent a tapped row starts. The rows shown come from the settinggroupid
 * preference, which is read again each time the screen opens.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.telvatec.radialmenu.RadialMenu;
import com.telvatec.sqbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	/** Opens the screen's radial menu and taps the items with these labels in turn; returns the Intent started. */
	static Intent tapMenu(ActionBarActivity screen, int... labels) throws Exception {
		// The decor view's direct children are searched from the last one back, so the topmost
		// ImageButton is clicked and no other; if there is none, nothing is clicked.
		ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
		for (int i = decor.getChildCount() - 1; i >= 0; i--) {
			if (decor.getChildAt(i) instanceof ImageButton) {
				decor.getChildAt(i).performClick();
				break;
			}
		}
		// Idling runs the menu's pending fragment transaction, so the fragment tagged with the
		// empty string exists before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		RadialMenu.RadialMenuFragment menu = (RadialMenu.RadialMenuFragment) screen.getSupportFragmentManager().findFragmentByTag("");
		// Each item's label is read through reflection and compared with the resource string for
		// each wanted id.
		Field label = RadialMenu.MenuItem2.class.getDeclaredField("label");
		label.setAccessible(true);
		// Labels are tapped in the order given, with an idle after each, so a submenu opened by
		// one selection is in place before the next label is searched; a label that matches no
		// item is passed over without a tap.
		for (int wanted : labels) {
			for (RadialMenu.MenuItem2 item : menu.radialView.items) {
				if (label.get(item).equals(screen.getString(wanted))) {
					item.select();
					break;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Robolectric returns null here when no screen was started.
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Each adapter item's toString is taken in adapter order, so an assertion compares all the
	 * displayed action names as one list.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	static Intent tapRow(ActionBarActivity screen, ListView list, int position) {
		// The row view is built through the adapter; performItemClick is given the position both
		// as the position and as the id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void actionListOpensTheScreenOfTheTappedAction() throws Exception {
		// The clerk's group lists four actions, and row 1 starts Storage with code STORE and
		// codeword Store; the action screen finishes once it has started it.
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		Action action = AppRun.start(tapMenu(main, R.string.menu_action), Action.class);
		ListView list = (ListView) action.findViewById(R.id.actionList);
		assertEquals(List.of("Delivered", "Store", "Fetch", "Receive mail"), rows(list));
		Intent store = tapRow(action, list, 1);
		assertEquals(Storage.class.getName(), store.getComponent().getClassName());
		assertEquals("STORE", store.getStringExtra("code"));
		assertEquals("Store", store.getStringExtra("codeword"));
		assertEquals(true, action.isFinishing());
	}

	@Test
	public void eachCodeOpensItsScreenAndASettingGroupSeesItsOwnActions() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		Action action = AppRun.start(tapMenu(main, R.string.menu_action), Action.class);
		ListView list = (ListView) action.findViewById(R.id.actionList);
		// Row 0 also sets the signature and release flags to 1; rows 2 and 3 are checked only by
		// the class they start.
		Intent deliver = tapRow(action, list, 0);
		assertEquals(AddDelivered.class.getName(), deliver.getComponent().getClassName());
		assertEquals("DELV", deliver.getStringExtra("code"));
		assertEquals(1, deliver.getIntExtra("signature", 0));
		assertEquals(1, deliver.getIntExtra("release", 0));
		assertEquals(RetrievePackagePager.class.getName(), tapRow(action, list, 2).getComponent().getClassName());
		assertEquals(ReceiveMail.class.getName(), tapRow(action, list, 3).getComponent().getClassName());

		// commit writes synchronously, so group 2 is stored before the reopened screen reads it,
		// and that group sees only Store and Receive mail.
		main.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE).edit().putInt("settinggroupid", 2).commit();
		action = AppRun.start(tapMenu(main, R.string.menu_action), Action.class);
		assertEquals(List.of("Store", "Receive mail"), rows((ListView) action.findViewById(R.id.actionList)));
	}
}
