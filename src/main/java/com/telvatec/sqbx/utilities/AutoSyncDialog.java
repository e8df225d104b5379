/*
 * Shows a dialog that the user cannot dismiss by tapping outside or pressing back, with a
 * five-second countdown. It reports result 0 to the listener when the countdown reaches zero, or
 * -1 if the negative button is pressed first. All state is static, so only one countdown runs at a
 * time and each show call replaces the previous dialog, listener and tag.
 */
package com.telvatec.sqbx.utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvatec.sqbx.R;

public class AutoSyncDialog {

	private static CustomDialogFragment.ResultListener listener;
	private static TextView countdownView;
	private static String tag;
	private static AlertDialog dialog;
	private static boolean countdownActive = true;

	public static void show(ActionBarActivity activity, String message, String cancelButton, CustomDialogFragment.ResultListener dialogListener) {
		show(activity, message, cancelButton, dialogListener, "AutoSyncDialog");
	}

	public static void show(ActionBarActivity activity, String message, String cancelButton, CustomDialogFragment.ResultListener dialogListener, String tag) {
		AutoSyncDialog.listener = dialogListener;
		AutoSyncDialog.tag = tag;
		dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.auto_sync, null);
		TextView msgText = (TextView) dialogLayout.findViewById(R.id.dialogTitle);
		countdownView = (TextView) dialogLayout.findViewById(R.id.autoSyncCount);
		countdownView.setText("5");

		dialog.setView(dialogLayout, 0, 0, 0, 0);

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelButton,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// Cancelling reports -1 and removes the pending tick, so the countdown
						// cannot also report 0 later.
						listener.onResult(-1, AutoSyncDialog.tag);
						countdownActive = false;
						handler.removeCallbacks(tickRunnable);
					}
				});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		msgText.setText(message);
		msgText.setTextSize(27);

		dialog.show();

		// Reset here because a finished or cancelled countdown leaves the flag false. The first
		// tick runs one second after the dialog appears.
		countdownActive = true;
		handler.postDelayed(tickRunnable, 1000);
	}

	/** Stops the countdown and lets go of the dialog and its activity, which is ending. */
	public static void release() {
		countdownActive = false;
		handler.removeCallbacks(tickRunnable);
		if (dialog != null) dialog.dismiss();
		dialog = null;
		countdownView = null;
		listener = null;
	}

	static private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (countdownActive) {
				// The displayed text is the counter itself. Starting from "5", each tick subtracts
				// one, so the ticks show 4, 3, 2 and 1, and the fifth tick, about five seconds in,
				// reports 0 and dismisses the dialog.
				int count = Integer.parseInt(countdownView.getText().toString());
				if (count > 0) { count--; }
				if (count == 0) {
					countdownActive = false;
					listener.onResult(0, tag);
					dialog.dismiss();
				} else {
					countdownView.setText(Integer.toString(count));
					handler.postDelayed(tickRunnable, 1000);
				}
			}
		}
	};

	static private Handler handler = new Handler();
}
