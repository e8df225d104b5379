package com.telvatec.receive.main;

import android.content.Context;
import android.content.res.Resources;

import com.telvatec.sqbx.R;

// mode 1: details and scan pages; modes 2 and 4: details page only; mode 3: verify page
class ReceivePagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{

	int mode;
	Context context;

	/**
	 * Mode 2 shows only the details page, the same as mode 4.
	 */
	public static final int MODE_BARE = 2;

	public ReceivePagerAdapter(android.support.v4.app.FragmentManager fm, int mode, Context context) {
		super(fm);
		this.mode = mode;
		this.context = context;

	}

	// page fragment for the given position
	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		if (mode == 1) {
			if (position == 0) {
				return new ReceiveFragment();
			} else if (position == 1) {
				return new ScanMultiFragment();
			}
		} else if (mode == MODE_BARE || mode == 4) {
			if (position == 0) {
				return new ReceiveFragment();
			}
		} else if (mode == 3) {
			if (position == 0) {
				return new Verify();
			}
		}
		// Unknown modes and positions yield null.
		return null;
	}

	// number of pages
	@Override
	public int getCount() {
		// Must agree with the pages getItem() can return: two in mode 1 and one in modes 2, 3 and 4.
		if (mode == 1)
			return 2;
		else if (mode == MODE_BARE || mode == 3 || mode == 4)
			return 1;
		return 0;
	}

	// page title for the given position
	@Override
	public CharSequence getPageTitle(int position) {
		Resources r = context.getResources();
		if (mode == 1) {
			switch (position) {
			case 0:
				return r.getString(R.string.receive_details);

			case 1:
				return r.getString(R.string.receive_scan);
			}
		}
		// Titles exist only in mode 1.
		return null;
	}

}
