/*
 * Hosts a ViewPager of package-retrieval pages for one retrieval, which the launching intent
 * describes through code, codeword, signature and release. Those extras are copied into static
 * fields, and codeword becomes the action bar title. While resumed it listens for the Bluetooth
 * scanner broadcast and puts each scanned string into the focused EditText; onPause removes that
 * receiver. Back and the home button ask for confirmation when PackagesFragment has selected
 * tracking numbers. A static showBadgeDialog flag, read and cleared in onResume, offers either to
 * reset the recipient and scan fields and return to page 0, or to leave.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telvatec.sqbx.R;
import com.viewpagerindicator.TitlePageIndicator;

public class RetrievePackagePager extends ActionBarActivity 
{
	/**
	 * Static; set in onCreate and set to null in onDestroy, so a reader after destruction gets
	 * null.
	 */
	public static ViewPager pager;
	int currentPage;
	/**
	 * These statics are overwritten by each onCreate. signature and release fall back to 0 when
	 * the extras are absent.
	 */
	static String code;
	static String codeword;
	static int signature;
	static int release;
	/**
	 * Reset to false in onCreate; onResume shows the badge dialog once when it is true and clears
	 * it.
	 */
	public static boolean showBadgeDialog;
	MenuController activityHelper;

	@Override
	public void onBackPressed() 
	{
		final Resources res = getResources();
		
		// With no selected tracking numbers the screen closes at once; otherwise a yes/no dialog
		// decides.
		if (PackagesFragment.selectedTrackingNumbers.size() == 0) 
		{
			MenuController.unregister(this);
			finish();
		} 
		else 
		{
			LayoutInflater inflater = this.getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.go_back_dialog, null);
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setView(dialogLayout, 0, 0, 0, 0);
			final ActionBarActivity activity = this;
			
			/* Leave this screen */
			dialog.setButton(res.getString(R.string.common_yes),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{   
					// Unregisters before finishing, as the direct path does; onDestroy unregisters
					// again.
					MenuController.unregister(activity);
					finish();
				}
			});
			
			dialog.setButton2(res.getString(R.string.common_no),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{   
					// we do nothing here, stay on the page
				}
			});

			dialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		
		/* Take over the actionbar */
		activityHelper = new MenuController();
		activityHelper.setupSimple(this,true);
		MenuController.register(this);
		
		code = getIntent().getStringExtra("code");
		codeword = getIntent().getStringExtra("codeword");
		signature = getIntent().getIntExtra("signature", 0);
		release = getIntent().getIntExtra("release", 0);
		getSupportActionBar().setTitle(codeword);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PackagesPagerAdapter(
				getSupportFragmentManager(), this));
		// Cleared on every create, so a value set for an earlier instance does not show the dialog
		// here.
		showBadgeDialog = false;
		
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.titles);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override public void onPageScrollStateChanged(int arg0) 
			{ 
				/* Force hide the keyboard if the scroll state is set to idle */
				if (arg0 == ViewPager.SCROLL_STATE_IDLE)
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pager.getWindowToken(), 0);
			}
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
			@Override public void onPageSelected(int arg0) { }
		});
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		pager = null;
		MenuController.unregister(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{  
			case android.R.id.home:
				// Sent through onBackPressed, so the up button gets the same confirmation as the
				// back key.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
	    }
	}

	@Override
    protected void onPause() 
	{
       super.onPause();
       
       /* Unreceive bluetooth messages */
       unregisterReceiver(messageReceiver);

       /* Hide any actionbar pop-up menu */
       if (activityHelper != null) 
    	   activityHelper.dismissMenu();
    }
	
	private BroadcastReceiver messageReceiver =  new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			final String scanResult = intent.getStringExtra("message");
	        // The scanned text goes into whichever view has focus. It is ignored unless that view
	        // is an EditText.
	        final View focusedView = RetrievePackagePager.this.getCurrentFocus();
	        if (!(focusedView instanceof EditText))
	        	return;
	        final EditText setCurrentFocus = (EditText)focusedView;
	        // The background is reset before the text is replaced, and focus is cleared and then
	        // requested again on the same field.
	        setCurrentFocus.setBackgroundResource(R.drawable.editbox_background);
	        setCurrentFocus.setText(scanResult);
	        setCurrentFocus.clearFocus();
	        setCurrentFocus.requestFocus();
		}
	};

	@Override
	protected void onResume() 
	{
		super.onResume();
		/* Receive messages sent from bluetooth scanner to other apps */
		try 
		{
			/* Register this activity as a receiver */
			IntentFilter intentFilter = new IntentFilter();
	    	// Only this single action is accepted by the filter.
	    	intentFilter.addAction(MainActivity.bluetoothConnectAction);
			registerReceiver(messageReceiver,intentFilter); 

			if (showBadgeDialog == true)
			{
				// Cleared before the dialog is built, so a later resume does not show it again.
				showBadgeDialog = false;
				final Resources res = getResources();
				LayoutInflater inflater = this.getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.scan_badge, null);
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setView(dialogLayout, 0, 0, 0, 0);
				dialog.setCanceledOnTouchOutside(false);

				dialog.setButton(res.getString(R.string.common_yes), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Yes clears the scan field, the badge input and the other recipient
						// fields, focuses the badge input, and scrolls with animation to page 0.
						PackagesFragment.scanField.setText("");
						PackagesFragment.scanField.clearFocus();
						RecipientFragment.badgeInput.setText("");
						RecipientFragment.badgeInput.requestFocus();
						RecipientFragment.clearFields();
						pager.setCurrentItem(0, true);
					}
				});
	
				dialog.setButton2(res.getString(R.string.common_no), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// No closes the activity without the confirmation that onBackPressed would
						// show.
						finish();
					}
				});
	
				dialog.show();
			}
		}
		catch (SQLException e) 
		{
			// The receiver is registered first, so if this exception comes after that, it stays
			// registered for onPause to remove.
			AppLogger.logInfo("RetrievePackagePager: Failed to open database" + e.toString());
			ErrorDialogs.showAccessErrorDialog(this);
		}
	}
}
