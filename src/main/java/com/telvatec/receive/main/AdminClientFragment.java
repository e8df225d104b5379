package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvatec.sqbx.R;

/**
 * Panel to manage client configuration restart (wipe stored preferences)
 * 
 */
public class AdminClientFragment extends android.support.v4.app.Fragment {
	TextView deviceCodeText; //used to store read only client specific device code
	TextView serviceUrlText; //used to display current DB WS url
	Button setServerButton; //used to launch restart
	SharedPreferences preferences; //used to retrieve stored data
	SharedPreferences.Editor preferencesEditor; //used to write data
	CheckBox optionCheckbox; //unused
	View rootView; //root view of the panel
	
	/**
	 * AdminClientFragment constructor
	 */
	public AdminClientFragment() {}
	
	/**
	 * Setup reset button
	 */
	private void setupResetButton() {
		final Resources resources = getResources();
		//load up current values
		deviceCodeText.setText(preferences.getString("deviceCode", "")); //show current device code
		// Both fields are read-only here. "" shows when a key has never been set or after a reset.
		serviceUrlText.setText(preferences.getString("serviceURL", ""));
		//set event button can be clicked
		setServerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					AlertDialog clientDialog = new AlertDialog.Builder(getActivity()).create(); 
					LayoutInflater clientInflater = getActivity().getLayoutInflater(); //inflate basic dialog
					View clientLayout = clientInflater.inflate(R.layout.basic_dialog, null);
					TextView clientMessage = (TextView)clientLayout.findViewById(R.id.TextView01);
					TextView clientTitle = (TextView)clientLayout.findViewById(R.id.dialogTitle);
			        clientDialog.setView(clientLayout,0,0,0,0);
					clientTitle.setText(resources.getString(R.string.admin_client_reset_server_title));
					clientMessage.setText(
							resources.getString(R.string.admin_client_reset_server_prompt));
					clientTitle.setTextSize(27f);
					clientDialog.setButton(resources.getString(R.string.common_yes) , new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int id) {
					            	//clear data and kill application
					            	preferencesEditor.clear();
					            	// clear() wipes every key in this shared file, including the
					            	// Bluetooth and data panel settings. commit() writes
					            	// synchronously, so the wipe is on disk before the process is
					            	// killed below.
					            	preferencesEditor.commit();
					            	//finish activities, and kill process
					            	MenuController.finishAllActivities((ActionBarActivity)getActivity());
									//start welcome
									Intent welcome = new Intent(getActivity().getApplicationContext(), Welcome.class);
									// CLEAR_TASK together with NEW_TASK starts the welcome panel
									// in an emptied task.
									welcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); //clear all other activities for deep clear
									startActivity(welcome); //finally load welcome panel
									// The process is killed right after the start request, so no
									// in-memory state carries into the restart.
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(0);
					            }
					        });
					// setButton2 is the negative button. It only dismisses, leaving preferences
					// untouched.
					clientDialog.setButton2(resources.getString(R.string.common_no) , new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            }
			        });
				    clientDialog.show();
			}
		});
	}
	
	/**
	 * Establish client view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Create return view based on configured xml resource
		rootView = inflater.inflate(R.layout.admin_client, null);
		//initialize views
		deviceCodeText = (TextView)rootView.findViewById(R.id.deviceCode);
		serviceUrlText = (TextView)rootView.findViewById(R.id.wsText);
		setServerButton = (Button)rootView.findViewById(R.id.setServerButton);
		setServerButton.setTransformationMethod(null);
		setServerButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		preferences = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		//set client panel fields, events, listeners:
		setupResetButton(); //setup client reset button
		return rootView;
	}
	
}
