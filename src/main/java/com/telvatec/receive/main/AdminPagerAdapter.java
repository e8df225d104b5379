/*
 * Supplies the admin screen's tabs to a view pager. A static list pairs each title string resource
 * with a fragment class; the adapter creates fragments from that list by reflection and looks up
 * titles by position. The list is built once, when the class loads, so the printing tab appears
 * only if MainActivity.printSlabels was already set at that time.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.telvatec.sqbx.R;

import java.util.ArrayList;

class AdminPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	private static class TabInfo {
		int titleRes;
		Class fragmentClass;

		public TabInfo(int titleRes, Class fragmentClass) {
			this.titleRes = titleRes;
			this.fragmentClass = fragmentClass;
		}
	}

	Context context;

	/**
	 * Must stay above PAGE_COUNT, because static fields initialize in textual order and PAGE_COUNT
	 * reads TABS.size().
	 */
	private static final ArrayList<TabInfo> TABS = buildTabs();

	public AdminPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, Context context) {
		super(fragmentManager);

		this.context = context;
	}

	public static ArrayList<TabInfo> buildTabs() {
		ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

		tabs.add(new TabInfo(R.string.admin_title_info, AdminInfoFragment.class));
		tabs.add(new TabInfo(R.string.admin_title_support, AdminSupportFragment.class));
		tabs.add(new TabInfo(R.string.admin_title_data, AdminDataFragment.class));
		tabs.add(new TabInfo(R.string.admin_title_client, AdminClientFragment.class));
		tabs.add(new TabInfo(R.string.admin_title_sync, AdminSyncFragment.class));

		if (MainActivity.printSlabels) {
			tabs.add(new TabInfo(R.string.admin_title_printing, AdminPrintingFragment.class));
		}

		tabs.add(new TabInfo(R.string.admin_title_bluetooth, BluetoothSettingsFragment.class));

		tabs.add(new TabInfo(R.string.admin_title_geolocation, AdminGeolocationFragment.class));

		tabs.add(new TabInfo(R.string.admin_title_delivery, AdminDeliveryFragment.class));

		return tabs;
	}

	public static final int PAGE_COUNT = TABS.size();

	@Override
	public Fragment getItem(int position) {
		try {
			if (TABS.size() > position) {
				// newInstance needs a public no-argument constructor. If instantiation fails, or
				// the position is past the end of the list, null is returned.
				return (Fragment) TABS.get(position).fragmentClass.newInstance();
			}
		} catch (InstantiationException ie) {

		} catch (IllegalAccessException iae) {

		}

		return null;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Resources resources = context.getResources();

		if (TABS.size() > position) {
			return resources.getString(TABS.get(position).titleRes);
		} else {
			return null;
		}
	}
}
