package com.telvatec.receive.main;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telvatec.sqbx.R;

/**
 * The collection of views that generate the user interface for selecting a recipient and
 * displaying the packages for retrieval
 */
class PackagesPagerAdapter extends FragmentPagerAdapter {
    /**
     * This must equal the number of cases in getItem and getPageTitle. Position 0 is the recipient
     * page and 1 the packages page, and any other position gives null.
     */
    public static final int PAGE_COUNT = 2;
    Context context;

    public PackagesPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * @param position  The index of the fragment to return
     * @return          The Fragment view for the given index
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new RecipientFragment();
                break;
            case 1:
                fragment = new PackagesFragment();
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources resources = context.getResources();

        switch (position) {
            case 0:
                return resources.getString(R.string.retrieve_title_recipient);
            case 1:
                return resources.getString(R.string.retrieve_title_packages);
            default:
                return null;
        }
    }
}
