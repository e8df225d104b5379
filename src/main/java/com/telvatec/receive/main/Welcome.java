/*
 * Acts as the first screen and routes by the stored customerId. With no stored id (0), the
 * Continue button leads to registration. With an id, each resume goes straight to Login, unless
 * external storage is not mounted. In that case a dialog explains the problem, and its OK button
 * closes this activity.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvatec.sqbx.R;

public class Welcome extends ActionBarActivity {
	
	Button continueButton;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	/**
	 * Read once in onCreate, so changes to the preference after that are not seen by onResume.
	 */
	int customerId;
	
	private void bindContinueButton() {
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // finish removes the welcome screen, so going back from Register does not return
	            // here.
	            Intent intent = new Intent(getApplicationContext(), Register.class);
	            startActivity(intent);
	            finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_screen);
		continueButton = (Button) findViewById(R.id.continueOn);
		continueButton.setTransformationMethod(null);
		continueButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		preferences = getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// A default of 0 stands for no stored id, which keeps the user on this screen.
		customerId = preferences.getInt("customerId", 0);
    	bindContinueButton();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// This check runs on every resume, not only at first launch.
		if (customerId != 0) {
			// Any storage state other than mounted, such as read-only or removed, shows the dialog
			// instead of opening Login.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Resources resources = getResources();
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				LayoutInflater layoutInflater = getLayoutInflater();            	
	            View view = layoutInflater.inflate(R.layout.basic_dialog, null);
	            TextView dialogMessage = (TextView) view.findViewById(R.id.TextView01);
	            TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
				dialog.setView( view, 0, 0, 0, 0 );
				dialogMessage.setText(resources.getString(R.string.welcome_device_storage_unaccessible));
				dialogTitle.setText(resources.getString(R.string.welcome_device_unmountable));
				dialogTitle.setTextSize(27); 
				dialog.setButton(resources.getString(R.string.common_ok),new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	// OK closes this activity instead of continuing to Login.
			        	finish();
			        }
			    } );
				dialog.show();
				// Returning here keeps Login from opening behind the dialog.
				return;
	        }
			Intent intent = new Intent(getApplicationContext(), Login.class);
			startActivity(intent);
            finish();
        }  
	}
}
