package com.telvatec.sqbx.utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.utilities.CustomDialogFragment.FragmentResultListener;
import com.telvatec.sqbx.utilities.CustomDialogFragment.ResultListener;

/**
 * Methods for creating popup warnings or request forms
 */
public class DialogHelper {
	/**
	 * Codes passed to the result listeners: 0 for accept or Ok, -1 for cancel. dialogId lets one
	 * listener tell dialogs apart.
	 */
	public static final int RESULT_OK = 0, RESULT_CANCELED = -1;
	
	/**
	 * Uses "ProgressDialog" as the dialog id.
	 */
	public static AlertDialog showProgressDialog(final FragmentActivity fragment, String title, String message, final FragmentResultListener listener) {
		return showProgressDialog(fragment, title, message, listener, "ProgressDialog");
	}
	
	/**
	 * Displays a dialog whose sole purpose is to display a
	 * ProgressBar and a message. It can be
	 * cancelled by pressing back but otherwise it will stay open
	 * until closed programmatically.
	 * 
	 * @param fragment the activity that is creating the dialog
	 * @param title the title displayed at the top of the dialog
	 * @param message the message displayed on the main "body"
	 **/
	public static AlertDialog showProgressDialog(final FragmentActivity fragment, String title, String message, final FragmentResultListener listener, final String dialogId) {
		// Back cancels the dialog and reports -1 with dialogId through onResultFromFragment;
		// dismissing it by code reports nothing. The caller keeps the returned dialog to close it.
		final AlertDialog progressDialog = new AlertDialog.Builder(fragment).create();
		final View progressDialogLayout = fragment.getLayoutInflater().inflate(R.layout.progress_dialog, null);
		final TextView progressDialogMessage = (TextView) progressDialogLayout.findViewById(R.id.TextView01);
		final TextView progressDialogTitle = (TextView) progressDialogLayout.findViewById(R.id.dialogTitle);
		// Zero spacing on every side so the inflated layout fills the dialog.
		progressDialog.setView(progressDialogLayout, 0, 0, 0, 0);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onResultFromFragment(RESULT_CANCELED, dialogId, fragment);
			}
		});
		progressDialogMessage.setText(message);
		progressDialogTitle.setText(title);
		// setTextSize(float) takes scaled pixels.
		progressDialogTitle.setTextSize(27.0f);
		progressDialog.show();
		return progressDialog;
	}
	
	public static AlertDialog showProgressDialog(final ActionBarActivity activity, String title, String message, final FragmentResultListener listener) {
		return showProgressDialog(activity, title, message, listener, "ProgressDialog");
	}
	
	/**
	 * Displays a dialog whose sole purpose is to display a
	 * ProgressBar and a message. It can be
	 * cancelled by pressing back but otherwise it will stay open
	 * until closed programmatically.
	 * 
	 * @param activity the activity that is creating the dialog
	 * @param title the title displayed at the top of the dialog
	 * @param message the message displayed on the main "body"
	 **/
	public static AlertDialog showProgressDialog(final ActionBarActivity activity, String title, String message, final FragmentResultListener listener, final String dialogId) {
		// Same as the fragment form, but cancel reports through onResultFromActivity.
		final AlertDialog progressDialog = new AlertDialog.Builder(activity).create();
		final View progressDialogLayout = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
		final TextView progressDialogMessage = (TextView) progressDialogLayout.findViewById(R.id.TextView01);
		final TextView progressDialogTitle = (TextView) progressDialogLayout.findViewById(R.id.dialogTitle);
		progressDialog.setView(progressDialogLayout, 0, 0, 0, 0);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onResultFromActivity(RESULT_CANCELED, dialogId, activity);
			}
		});
		progressDialogMessage.setText(message);
		progressDialogTitle.setText(title);
		progressDialogTitle.setTextSize(27.0f);
		progressDialog.show();
		return progressDialog;
	}
	
	public static void showBasicDialog(final ActionBarActivity activity, String title, String message, final ResultListener listener) {
		// Uses "BasicDialog" as the dialog id.
		showBasicDialog(activity, title, message, listener, "BasicDialog");
	}
	
	/**
	 * Displays a dialog with a title and a message.
	 * It can be cancelled by pressing back.
	 * Use this for simple info that the user won't respond to.
	 * 
	 * @param activity the activity that is creating the dialog
	 * @param title the title displayed at the top of the dialog
	 * @param message the message displayed on the main "body"
	 **/
	public static void showBasicDialog(final ActionBarActivity activity, String title, String message, final ResultListener listener, final String dialogId) {
		// Ok reports 0 with dialogId. Back cancels without any report, as no cancel listener is
		// set.
		AlertDialog basicDialog = new AlertDialog.Builder(activity).create();
		final View basicDialogLayout = activity.getLayoutInflater().inflate(R.layout.basic_dialog, null);
		final TextView basicDialogMessage = (TextView) basicDialogLayout.findViewById(R.id.TextView01);
		final TextView basicDialogTitle = (TextView) basicDialogLayout.findViewById(R.id.dialogTitle);		
		basicDialog.setView(basicDialogLayout, 0, 0, 0, 0);
		basicDialog.setButton("Ok", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				listener.onResult(RESULT_OK, dialogId);
			}
		});			
		
		basicDialogMessage.setText(message);
		basicDialogTitle.setText(title);
		basicDialogTitle.setTextSize(27.0f);
		basicDialog.show();
	}
	
	public static void showPromptDialog(final ActionBarActivity activity, String title, String message, String acceptText, String cancelText, final ResultListener listener) {
		// Uses "PromptDialog" as the dialog id.
		showPromptDialog(activity, title, message, acceptText, cancelText, listener, "PromptDialog");
	}
	
	/**
	 * Displays a dialog with a title and a message.
	 * Use this to prompt the user for a yes/no response.
	 * 
	 * @param activity the activity that is creating the dialog
	 * @param title the title displayed at the top of the dialog
	 * @param message the message displayed on the main "body"
	 **/
	public static void showPromptDialog(final ActionBarActivity activity, String title, String message, String acceptText, String cancelText, final ResultListener listener, final String dialogId) {
		AlertDialog basicDialog = new AlertDialog.Builder(activity).create();
		final View basicDialogLayout = activity.getLayoutInflater().inflate(R.layout.basic_dialog, null);
		final TextView basicDialogMessage = (TextView) basicDialogLayout.findViewById(R.id.TextView01);
		final TextView basicDialogTitle = (TextView) basicDialogLayout.findViewById(R.id.dialogTitle);		
		basicDialog.setView(basicDialogLayout, 0, 0, 0, 0);
		// BUTTON1 is the positive button and reports 0; BUTTON2 reports -1. Back cancels without
		// any report.
		basicDialog.setButton(DialogInterface.BUTTON1, acceptText, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onResult(RESULT_OK, dialogId);
			}
		});
		basicDialog.setButton(DialogInterface.BUTTON2, cancelText, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				listener.onResult(RESULT_CANCELED, dialogId);
			}
		});			
		
		basicDialogMessage.setText(message);
		basicDialogTitle.setText(title);
		basicDialogTitle.setTextSize(27.0f);
		basicDialog.show();
	}
}
