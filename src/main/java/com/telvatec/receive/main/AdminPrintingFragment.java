/*
 * Shows the printing tab of the admin screen by handing its view and listeners to a
 * MobilePrinterSettings helper; the view is created before the listeners are bound.
 */
package com.telvatec.receive.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvatec.sqbx.utilities.MobilePrinterSettings;

public class AdminPrintingFragment extends Fragment {
    protected MobilePrinterSettings printHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        printHelper = new MobilePrinterSettings();

        // Both casts require the host activity to be an ActionBarActivity.
        View view = printHelper.createView(inflater, (ActionBarActivity) getActivity());
        printHelper.bindListeners((ActionBarActivity) getActivity());

        return view;
    }
}
