/*
 * Builds the delivery tab of the admin screen. Three check boxes save flags to the shared
 * preferences file, and two of them also copy the value into static fields on MainActivity. A text
 * field and button send a device name to the server. onCreateView binds the views and opens the
 * preferences before it calls setupControls, which loads the stored values and attaches the
 * listeners. Saving a name chains two POST requests, a credential check and then the name update,
 * and the name is written to preferences only after the second one succeeds.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.network.HttpRequest;

public class AdminDeliveryFragment extends Fragment {
	CheckBox portraitModeBox;
	CheckBox trackingNoBox;
	CheckBox promptLocationBox;
	EditText customNameField;
	Button saveNameButton;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog;

	/**
	 * Set to 1 when routing is enabled; any other value hides the tracking-number and
	 * different-location boxes in onCreateView.
	 */
	int trackingShown = 0;

	private void setupControls() {
		final Resources resources = getResources();

		boolean isPortraitModeEnabled = prefs.getBoolean("enablePortraitMode", false);
		// The stored value is applied before the listener is attached, so loading it does not
		// write anything back to preferences.
		portraitModeBox.setChecked(isPortraitModeEnabled);
		portraitModeBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						prefsEditor.putBoolean("enablePortraitMode", false);
					} else {
						prefsEditor.putBoolean("enablePortraitMode", true);
					}

					// commit writes synchronously; this flag is only saved, and no MainActivity
					// field is updated for it.
					prefsEditor.commit();
				}
			}
		);

		boolean isInternalTrackingNoEnabled = prefs.getBoolean("enableInternalTrackingNo", false);
		trackingNoBox.setChecked(isInternalTrackingNoEnabled);
		trackingNoBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						prefsEditor.putBoolean("enableInternalTrackingNo", false);
					} else {
						prefsEditor.putBoolean("enableInternalTrackingNo", true);
					}

					prefsEditor.commit();
					// Keeps the in-memory flag in step with the stored one, so MainActivity sees
					// the change without reading preferences again.
					MainActivity.internalTrackingEnabled = isChecked;
				}
			}
		);

		boolean isDiffLocationEnabled = prefs.getBoolean("promptDifferentLocation", false);
		promptLocationBox.setChecked(isDiffLocationEnabled);
		promptLocationBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						prefsEditor.putBoolean("promptDifferentLocation", false);
					} else {
						prefsEditor.putBoolean("promptDifferentLocation", true);
					}

					prefsEditor.commit();
					MainActivity.promptDifferentLocation = isChecked;
				}
			}
		);

		// The application context is captured once for the toasts and requests, which may run
		// after the click handler has returned.
		final Context appContext = getContext().getApplicationContext();

		saveNameButton.setOnClickListener(
			new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty name does nothing. Otherwise the button is disabled at once so a
					// second click cannot submit again while requests are pending.
					if (!customNameField.getText().toString().equals("")) {
						saveNameButton.setEnabled(false);

						// success ends false on every path that sends nothing, and the check at
						// the end then re-enables the button. Once the first request is sent, the
						// button stays disabled until one of the callbacks re-enables it.
						boolean success = true;

						if (!MainActivity.isNetworkConnected(appContext)) {  // Check internet connection
							Toast.makeText(appContext, resources.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
							success = false;
						} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							success = false;

							// Without an auth token nothing is sent and the no-connection message
							// is shown.
							if (!HttpRequest.isAuthTokenMissing()) {
								HttpRequest verifyHashRequest = new HttpRequest(appContext, "POST", "/credentials/validate_sync");
								verifyHashRequest.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
								verifyHashRequest.putEncodedParam("clientVersion", Login.getAppVersion(appContext));

								verifyHashRequest.setCallback(
									new HttpRequest.DefaultCallback() {
										@Override
										public void onSuccess(Object json, int responseCode) {
											HttpRequest updateNameRequest = new HttpRequest(appContext, "POST", "/device/update_custom_name");

											updateNameRequest.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
											updateNameRequest.putEncodedParam("customName", customNameField.getText().toString());

											updateNameRequest.send();

											updateNameRequest.setCallback(
												new HttpRequest.DefaultCallback() {
													@Override
													public void onError(String errorMessage, int responseCode) {
														Toast.makeText(appContext, String.format("%s (%s): %s", resources.getString(R.string.common_error), responseCode, resources.getString(R.string.register_custom_name_error)), Toast.LENGTH_LONG).show();
														saveNameButton.setEnabled(true);
													}

													@Override
													public void onSuccess(Object abstractHTTPRequestorObject, int responseCode) {
														// The name is stored only after the server accepts
														// it, so a failed update leaves the stored name
														// unchanged.
														prefsEditor.putString("deviceCustomName", customNameField.getText().toString());
														prefsEditor.commit();

														Toast.makeText(appContext, resources.getString(R.string.register_custom_name_success), Toast.LENGTH_SHORT).show();
														saveNameButton.setEnabled(true);
													}
												}
											);

											HttpRequest.clearNonce();
										}

										@Override
										public void onError(String errorMessage, int responseCode) {
											Toast.makeText(appContext, String.format("%s (%s): %s", resources.getString(R.string.common_error), responseCode, resources.getString(R.string.register_custom_name_error)), Toast.LENGTH_LONG).show();
											saveNameButton.setEnabled(true);
										}
									}
								);

								verifyHashRequest.send();
								success = true;
							} else {
								Toast.makeText(appContext, resources.getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(appContext, resources.getString(R.string.register_usb_connected), Toast.LENGTH_SHORT).show();
							success = false;
						}

						if (!success) {
							saveNameButton.setEnabled(true);
						}
					}
				}
			}
		);

		// Concatenating with an empty string turns a null ANDROID_ID into the text "null" instead
		// of leaving a null reference.
		String androidId = "" + android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		String androidSerial = android.os.Build.SERIAL;
		String deviceId = androidId;

		// Below Android O the hardware serial is used as the device id instead of ANDROID_ID.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			deviceId = androidSerial;
		}

		String customName = prefs.getString("deviceCustomName", "");

		// The field shows the stored custom name when one exists and falls back to the device id
		// when the stored value is empty.
		String deviceCustomName = deviceId;

		if (!customName.equals("")) {
			deviceCustomName = customName;
		}

		customNameField.setText(deviceCustomName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters from the container are not applied to
		// the root view.
		View rootView = inflater.inflate(R.layout.admin_delivery, null);

		if (MainActivity.routingEnabled) {
			trackingShown = 1;
		}

		portraitModeBox = (CheckBox) rootView.findViewById(R.id.enablePortraitMode);
		trackingNoBox = (CheckBox) rootView.findViewById(R.id.enableInternalTrackingNo);
		promptLocationBox = (CheckBox) rootView.findViewById(R.id.promptDifferentLocation);
		customNameField = (EditText) rootView.findViewById(R.id.deviceCustomName);
		saveNameButton = (Button) rootView.findViewById(R.id.saveCustomName);
		saveNameButton.setTransformationMethod(null);
		saveNameButton.setBackgroundResource(R.drawable.btn_default_holo_light);

		if (!(trackingShown == 1)) {
			promptLocationBox.setVisibility(View.GONE);
			trackingNoBox.setVisibility(View.GONE);
		}

		// prefs must be set before setupControls, which reads it. The other admin tabs use the same
		// preferences file.
		prefs = this.getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		dialogBuilder = new AlertDialog.Builder(getActivity());
		dialog = dialogBuilder.create();

		setupControls();

		return rootView;
	}
}
