/*
 * Builds the support tab of the admin screen with three buttons. One opens the app log in a text
 * viewer, one archives the log through AppLogger, and one launches a remote-support app or directs
 * the user to it. setupButtons runs from onCreateView after the buttons are bound, and it uses the
 * rescue hint string to decide which package names the rescue button looks for.
 */
package com.telvatec.receive.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telvatec.sqbx.R;

import java.io.File;
import java.util.List;

public class AdminSupportFragment extends Fragment {
	Button viewLogButton;
	Button deleteLogButton;
	Button rescueButton;

	private void setupButtons() {
		final Resources resources = getResources();
		final Activity activity = getActivity();

		String rescueToastString = resources.getString(R.string.admin_support_rescue_toast);
		// Both package names depend on whether the localized rescue hint contains a particular
		// product name; if it does not, both hold the same package name.
		final String rescuePackageName1 = (rescueToastString.contains("MobiControl") ? "net.soti.mobicontrol.motorola" : "com.logmein.rescuemobile");
		final String rescuePackageName2 = (rescueToastString.contains("MobiControl") ? "net.soti.mobicontrol.generic.installer" : "com.logmein.rescuemobile");

		viewLogButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File file = MainActivity.getFile("log.txt", false);
					Uri uri = Uri.fromFile(file);

					// From Lollipop MR1 onward the file is shared through the FileProvider
					// authority; older versions keep the plain file URI.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
						uri = FileProvider.getUriForFile(getActivity(), "com.telvatec.sqbx.fileprovider", file);
					}

					// Read permission is granted on the URI and also passed through the intent
					// flag, so the viewer can open the file.
					getContext().grantUriPermission(getContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

					Intent intentOpenTarget = new Intent(Intent.ACTION_VIEW, uri);
					intentOpenTarget.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intentOpenTarget.setDataAndType(uri, "text/plain");

					startActivity(intentOpenTarget);
				}
			}
		);

		deleteLogButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A RuntimeException from archiving, such as when no log exists yet, is
						// logged instead of ending the click handler.
						AppLogger.archiveLog(activity);
					} catch (RuntimeException fnfe) {
						AppLogger.logInfo("AdminSupport: Failed to delete log, it did not exist til now." + fnfe.toString());
					}
				}
			}
		);

		rescueButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

					// Only apps with a launcher entry are checked. Their package names are matched
					// by substring against either rescue package name.
					List pkgAppsList = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
					boolean isPackageInstalled = false;

					for (int i = 0; i < pkgAppsList.size(); i++) {
						ResolveInfo info = (ResolveInfo) pkgAppsList.get(i);

						if (info.activityInfo.applicationInfo.packageName != null &&
							(info.activityInfo.applicationInfo.packageName.toString().contains(rescuePackageName1) ||
							info.activityInfo.applicationInfo.packageName.toString().contains(rescuePackageName2))) {
							isPackageInstalled = true;

							// The loop does not stop at the first match, so several matching
							// launcher entries each get their launch intent started.
							String packageName = info.activityInfo.applicationInfo.packageName;

							if (getActivity().getPackageManager().getLaunchIntentForPackage(packageName) != null) {
								Intent j = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);

								startActivity(j);
							}
						}
					}

					if (!isPackageInstalled) {
						// With the product-specific package names, a missing app only shows the
						// hint toast. Otherwise the store page is opened, but only if some
						// installed app can handle the link.
						if (rescuePackageName1 == "net.soti.mobicontrol.motorola") { // MobiControl: show the hint instead of a store link
							Toast.makeText(activity, resources.getString(R.string.admin_support_rescue_toast), Toast.LENGTH_SHORT).show();
						} else {
							final Uri localUri = Uri.parse("https://play.google.com/store/apps/details?id=com.logmein.rescuemobile");
							Intent linkIntent = new Intent(Intent.ACTION_VIEW, localUri);

							// Checking for a handler first keeps startActivity from throwing
							// ActivityNotFoundException when nothing can open the link.
							if (getActivity().getPackageManager().queryIntentActivities(linkIntent, 0).size() > 0) {
								startActivity(linkIntent);
							}
						}
					}
				}
			}
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.admin_support, null);

		viewLogButton = (Button) rootView.findViewById(R.id.viewLog);
		viewLogButton.setTransformationMethod(null);
		viewLogButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		deleteLogButton = (Button) rootView.findViewById(R.id.deleteLog);
		deleteLogButton.setTransformationMethod(null);
		deleteLogButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		rescueButton = (Button) rootView.findViewById(R.id.rescueClient);
		rescueButton.setTransformationMethod(null);
		rescueButton.setBackgroundResource(R.drawable.btn_default_holo_light);

		setupButtons();

		return rootView;
	}
}
