/*
 * Recipient page of the package handover screen: a badge search whose chosen recipient fills the
 * detail views and triggers PackagesFragment.loadPackages. Its views are static so
 * PackagesFragment can write the package count, clear the badge text and block input while
 * packages load. Choosing nothing clears every field and resets the package list through
 * loadPackages(null).
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.utilities.AutocompleteSetup;

/**
 * Provides the contents for the left-hand side of the Retrieve Packages view
 */
public class RecipientFragment extends Fragment {

    /**  All the 'useful' information about the recipient  */
    public static TextView recipientNameView;
    public static TextView locationView;
    public static TextView mailboxView;
    public static TextView classificationView;
    public static TextView emailView;
    public static TextView phoneView;
    public static TextView packageCountView;
    public static AutoCompleteTextView badgeInput;

    /**
     * Starts as an empty Recipient, is replaced on each selection, and is set to null in
     * onDestroy.
     */
    public static Recipient recipient = new Recipient();

    /**
     * Clear out the field contents on this fragment and the corresponding right-hand side package results
     */
    public static void clearFields() {
        recipientNameView.setText("");
        locationView.setText("");
        mailboxView.setText("");
        classificationView.setText("");
        emailView.setText("");
        phoneView.setText("");
        packageCountView.setText("");

        // Passing null only resets the package list, adapter and selections; no query runs.
        PackagesFragment.loadPackages(null);
    }

    /**
     * Connect the autocomplete reusable component and call the search method on the recipient class,
     * loading packages when a recipient is selected
     */
    private void setupBadgeSearch() {
        final AutocompleteSetup autocomplete = new AutocompleteSetup(3, badgeInput);

        autocomplete.setListener(new AutocompleteSetup.SelectionListener() {
            @Override
            public void onValueSelected(Object value, int position) {
                // A position of -2 ends the callback without touching the fields or the
                // autocomplete's value.
                if (position == -2) {
                    return;
                }

                if (value != null) {
                    //the search returns the summarized version of recipients, now fetch the larger detailed desc.
                    Recipient.RecipientSummary summary = (Recipient.RecipientSummary)value;
                    // The summary holds only the recipient number, so the full record is fetched
                    // for the details and the package query.
                    recipient = Recipient.findById(summary.recipientNo);

                    recipientNameView.setText(recipient.name);
                    locationView.setText(recipient.location2);
                    mailboxView.setText(recipient.mailboxNo);
                    classificationView.setText(recipient.classification);
                    emailView.setText(recipient.email);
                    phoneView.setText(recipient.phone);

                    // This starts the background query; the package page fills in once the worker
                    // thread posts its result.
                    PackagesFragment.loadPackages(recipient);

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(badgeInput.getWindowToken(), 0);

                } else {
                    // A null value means the search matched nobody, so the earlier recipient's
                    // details and packages are cleared.
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.retrieve_no_match), Toast.LENGTH_SHORT).show();
                    clearFields();
                }

                // The value is cleared after every handled selection, with or without a match.
                autocomplete.setValue(null);
            }
        });
        autocomplete.setFocusNext(false);
        autocomplete.setupView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.retrieve_recipient, null);

        recipientNameView = (TextView)view.findViewById(R.id.recipientText);
        locationView = (TextView)view.findViewById(R.id.locationText);
        mailboxView = (TextView)view.findViewById(R.id.mailboxText);
        classificationView = (TextView)view.findViewById(R.id.classificationText);
        emailView = (TextView)view.findViewById(R.id.emailText);
        phoneView = (TextView)view.findViewById(R.id.phoneText);
        packageCountView = (TextView)view.findViewById(R.id.numPackages);
        badgeInput = (AutoCompleteTextView) view.findViewById(R.id.scanBadge);

        //always select the input field contents
        badgeInput.setBackgroundResource(R.drawable.editbox_background);
        badgeInput.setSelectAllOnFocus(true);

        setupBadgeSearch();
        return view;
    }

    /**
     * Nullify references to the views that this fragment rendered to avoid memory leaks
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        recipientNameView = null;
        locationView = null;
        mailboxView = null;
        classificationView = null;
        emailView = null;
        phoneView = null;
        packageCountView = null;
        badgeInput = null;

        // Left null until the next selection assigns a new recipient.
        recipient = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the scan field had focus, its focus-lost listener runs, and any text left in it is
        // handled as a scan.
        if (PackagesFragment.scanField != null) PackagesFragment.scanField.clearFocus();

        //auto-focus on the field
        if (badgeInput != null) {
            badgeInput.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Opens the soft keyboard so a badge can be typed in right away.
            imm.showSoftInput(badgeInput, 0);
        }
    }
}
