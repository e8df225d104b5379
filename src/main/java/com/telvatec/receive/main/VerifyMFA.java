/*
 * Sends a typed MFA code to the credentials endpoint and either moves on to MainActivity or shows
 * an error. While the request is pending, the spinner replaces the submit button. The callback
 * restores the button on error, or sets MainActivity.enabled and replaces this screen on success.
 */
package com.telvatec.receive.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.network.HttpRequest;

public class VerifyMFA extends ActionBarActivity {
	public EditText codeInput;
	public Button submitButton;
	public ImageView spinner;
	public TextView errorText;

	public void submitCode() {
		String code = codeInput.getText().toString();

		// The code is sent as the encoded parameter mfa_code in a POST, without any local format
		// check.
		HttpRequest req = new HttpRequest(this, "POST", "/credentials/validate_mfa");
		req.putEncodedParam("mfa_code", code);

		spinner.setVisibility(View.VISIBLE);
		submitButton.setVisibility(View.INVISIBLE);

		req.setCallback(new HttpRequest.DefaultCallback() {
			@Override
			public void onError(String err, int code) {
				// Error text and the button come back, so the user can correct the code and submit
				// again.
				Log.e("sqbx_", "Received code verification error: "+err);
				spinner.setVisibility(View.INVISIBLE);
				errorText.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.VISIBLE);

			}
			@Override
			public void onSuccess(Object data, int code) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	        	// MainActivity.enabled is set before MainActivity starts, and finish removes this
	        	// screen from the back stack.
	        	MainActivity.enabled = true;
	        	startActivity(intent);
				finish();
			}
		});
		req.send();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_mfa_code);

		codeInput = (EditText)findViewById(R.id.mfa_code_input);
		spinner = (ImageView)findViewById(R.id.spinner);
		errorText = (TextView)findViewById(R.id.mfa_code_error);
		submitButton = (Button)findViewById(R.id.mfa_code_submit);
		assert(submitButton!=null);
		submitButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		submitButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				submitCode();
			}
		});
	}
}
