/*
 * Builds the geolocation tab of the admin screen: a check box that turns location updates on or
 * off and a text field for the update interval, both saved in the shared preferences file.
 * onCreateView binds the views and opens preferences before setupControls loads the stored values
 * and attaches the listeners. Checking the box stores the flag first, then either requests missing
 * location permissions or starts updates through MainActivity. Unchecking it stops updates and
 * clears the flag.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telvatec.sqbx.R;

public class AdminGeolocationFragment extends Fragment {
	CheckBox enableLocationBox;
	EditText intervalField;
	TextView intervalLabel;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	View rootView;

	/**
	 * Request codes passed to requestPermissions. The case where only fine location is missing and
	 * the case where both are missing both use REQUEST_FINE_LOCATION.
	 */
	public static final int REQUEST_FINE_LOCATION = 114;
	public static final int REQUEST_COARSE_LOCATION = 115;

	private void setupControls() {
		getResources();

		boolean isLatLongEnabled = prefs.getBoolean("enableLocation", false);
		// The stored state is applied before the listener is attached, so loading it neither saves
		// anything nor starts or stops updates.
		enableLocationBox.setChecked(isLatLongEnabled);

		// The interval is kept as a string and defaults to "5" when nothing is stored.
		String interval = prefs.getString("locationUpdateInterval", "5");

		intervalField.setText(interval, TextView.BufferType.EDITABLE);

		enableLocationBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						MainActivity.stopLocationUpdates();
						prefsEditor.putBoolean("enableLocation", false);
						prefsEditor.commit();
					} else {
						prefsEditor.putBoolean("enableLocation", true);
						prefsEditor.commit();

						// When any location permission is missing, this handler only requests it
						// and does not call startLocationUpdates, even though the flag is already
						// saved as true.
						if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
								android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
							String[] perms = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
							ActivityCompat.requestPermissions(getActivity(), perms, REQUEST_FINE_LOCATION);
						} else if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
							String[] perms = { "android.permission.ACCESS_FINE_LOCATION" };
							ActivityCompat.requestPermissions(getActivity(), perms, REQUEST_FINE_LOCATION);
						} else if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
							String[] perms = { "android.permission.ACCESS_COARSE_LOCATION" };
							ActivityCompat.requestPermissions(getActivity(), perms, REQUEST_COARSE_LOCATION);
						} else {
							MainActivity.startLocationUpdates();
						}
					}
				}
			}
		);

		intervalField.setOnFocusChangeListener(
			new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					String fixedInterval = intervalField.getText().toString();

					// An interval of "0" or an empty field is replaced by "1" before saving; for
					// example, clearing the field and leaving it stores "1".
					if (fixedInterval.equals("0") || fixedInterval.equals("")) {
						intervalField.setText("1");
					}

					prefsEditor.putString("locationUpdateInterval", intervalField.getText().toString());
					prefsEditor.commit();
				}
			}
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.admin_geolocation, null);

		enableLocationBox = (CheckBox) rootView.findViewById(R.id.enableLocation);
		intervalField = (EditText) rootView.findViewById(R.id.locationUpdateInterval);
		intervalField.setBackgroundResource(R.drawable.editbox_background);
		intervalLabel = (TextView) rootView.findViewById(R.id.textView3);

		prefs = this.getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		setupControls();

		return rootView;
	}
}
