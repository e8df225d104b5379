package com.telvatec.receive.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

/**
 * Panel showing local database versions and the reference data download option
 * 
 */
public class AdminDataFragment extends android.support.v4.app.Fragment {
	TextView refDbVersionText; //display local reference DB version
	TextView refDownloadText; //display option reference automatic or prompted download
	TextView receiptDbVersionText; //display local receipt DB version
	CheckBox downloadPromptCheckbox; //used to indicate whether reference data should be prompted or automatically downloaded
	SharedPreferences preferences; //used to retrieve stored application preferences
	SharedPreferences.Editor preferencesEditor; //used to set new or existing application preferences
	String pendingValue; //unused
	
	/**
	 * AdminDataFragment constructor
	 */
	public AdminDataFragment() {}
	
	
	/**
	 * Setup views
	 */
	private void setupViews() {
		final Resources resources = getResources(); //used to get string resources
		// Restored before the listener is attached, so loading the panel stores nothing. Unset
		// means false, which is auto-download.
		downloadPromptCheckbox.setChecked(preferences.getBoolean("promptForRef", false)); //default initial state for prompt for reference download to false (auto-download)
		//set correct refDownloadText, based on check status
		refDownloadText.setText(downloadPromptCheckbox.isChecked()==true? resources.getString(R.string.admin_data_reference_download_prompt):resources.getString(R.string.admin_data_reference_auto_download));
		// Both versions are read once when the view is built and do not refresh while the panel is
		// shown.
		int dbVersion = DatabaseManager.mainHelper.queryInt("SELECT CurrentDataVersion FROM version", 0);
		refDbVersionText.setText(resources.getString(R.string.admin_data_reference_db)+dbVersion);
		int receiptDbVersion = DatabaseManager.receiptsHelper.queryInt("SELECT CurrentReceiptVersion FROM version", 0);
		receiptDbVersionText.setText(resources.getString(R.string.admin_data_receipt_db)+receiptDbVersion);
		//add event for option
		downloadPromptCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
				// Each toggle is committed at once, and then the label is switched to match the
				// new state.
				preferencesEditor.putBoolean("promptForRef", isChecked);
				preferencesEditor.commit();
				//set correct refDownloadText, based on check status
				refDownloadText.setText(isChecked==true? resources.getString(R.string.admin_data_reference_download_prompt):resources.getString(R.string.admin_data_reference_auto_download));
			}
		});
	}
	
	/**
	 * Detect view and create main fragment
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Create return view based on configured xml resource
		View panelView = inflater.inflate(R.layout.admin_data, null);
		//initialize views, etc.
		refDbVersionText = (TextView)panelView.findViewById(R.id.refDBVersion);
		refDownloadText = (TextView)panelView.findViewById(R.id.referenceDataDownloadText);
		receiptDbVersionText = (TextView)panelView.findViewById(R.id.receiptDBVersion);
		downloadPromptCheckbox = (CheckBox)panelView.findViewById(R.id.downloadPrompt);
		// Same private shared file as the other admin panels, so a client reset also clears
		// promptForRef.
		preferences = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		//Initialize views and listen for events
		setupViews();
		return panelView;
	}
	
}
