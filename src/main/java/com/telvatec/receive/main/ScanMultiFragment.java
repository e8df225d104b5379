/*
 * Collects several tracking numbers, typed or returned by an external barcode app, into the static
 * packages list that the list view shows through DeliveryDetailsAdapter. Each entry is normalised,
 * checked for duplicates and looked up with MainActivity.findReceipt. An accepted number is
 * appended and handed to ReceiveFragment.instance by setting a tag on its placeholder button and
 * clicking it, and the submit button clicks that fragment's receive button. When a lookup offers
 * several carrier results, MainActivity.showCarrierDialog is shown and the choice comes back
 * through onResult into addTrackingNumber. onCreateView creates the views, preferences, list and
 * shared dialog that the listeners and addTrackingNumber depend on.
 */
package com.telvatec.receive.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanMultiFragment  extends android.support.v4.app.Fragment implements CustomDialogFragment.ResultListener
{
	ListView scanList;
	Button submitButton;
	EditText trackingEdit;
	private byte[] buffer = new byte[256];
	DeliveryDetailsAdapter adapter;
	LayoutInflater inflater;
	Builder dialogBuilder;
	AlertDialog dialog;
	/**
	 * Static and replaced with a new empty list in every onCreateView, so getPackages returns the
	 * list of the most recently created view.
	 */
	public static ArrayList<TrackingNumber> packages;
	TrackingNumber currentPackage;
	RelativeLayout addDelLayout;
	SharedPreferences prefs;
	/**
	 * Matched in onActivityResult to pick out results from the barcode app launched by the barcode
	 * button.
	 */
	private final int scanRequestCode = 70;
	/**
	 * Kept so onPause can detach it and onResume or onActivityResult can attach the same instance
	 * again.
	 */
	OnFocusChangeListener focusListener;
	private String savedText;
	Toast toast = null;
	
	public static ArrayList<TrackingNumber> getPackages()
    {
	    return packages;
    }
	

	/**
	 * Runs from both onCreateView and onResume, so each call builds a new adapter over the same
	 * packages list. The barcode button is looked up by its tag so that repeated calls do not add
	 * it twice.
	 */
	private void setupListeners()
	{
		 adapter = new DeliveryDetailsAdapter(getActivity().getApplicationContext(), packages);
         scanList.setAdapter(adapter);
         registerForContextMenu(scanList);
         
         if (prefs.getBoolean("barcodeApp", false))
         {
        	 	
	        	// Size is in raw pixels, while the right margin is scaled by density: 25 at
	        	// density 2.0 gives 50 pixels.
	        	RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(100,85);
	    		p.addRule(RelativeLayout.BELOW,trackingEdit.getId());
	    		p.addRule(RelativeLayout.ALIGN_RIGHT, trackingEdit.getId());
	    		p.addRule(RelativeLayout.RIGHT_OF, submitButton.getId());
	    		
	    		
	    		int padding = (int)(25 * getResources().getDisplayMetrics().density);
	    		p.rightMargin = padding;
	        	
		    	ImageButton barcode = (ImageButton)addDelLayout.findViewWithTag("barcodeButton");
		    	if (barcode == null)
		    	{
		    		barcode = (ImageButton)getActivity().getLayoutInflater()
		    	   		   .inflate(R.layout.imagebutton, null);
		    		barcode.setImageResource(R.drawable.barcode);
		    		barcode.setTag("barcodeButton");
		    		addDelLayout.addView(barcode, p);
		    	}
		    	
		    	
		    	barcode.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The launch intent only checks that the package found is installed; the
						// scan itself is started with the scan action and its result arrives in
						// onActivityResult.
						Intent launchIntent = getActivity().getPackageManager()
			    				.getLaunchIntentForPackage(BluetoothSettingsFragment.findBarcodeAppPackage(getActivity()));
			            if (launchIntent != null) {
			            	Intent intent = new Intent(BluetoothSettingsFragment.BARCODE_SCAN_ACTION);
		            
		            		startActivityForResult(intent,scanRequestCode);
			                
			            } else {
			                Toast.makeText(getActivity(), getResources().getString(R.string.error_missing_barcode_app), Toast.LENGTH_LONG).show();
			            }
						
					}});
         }
         
         submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Depends on ReceiveFragment.instance having been created, as it is on the details
				// page in mode 1.
				ReceiveFragment.instance.receiveButton.performClick();
				
			}});
         
         trackingEdit.setOnEditorActionListener(new OnEditorActionListener() {
 			
 			@Override
 			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
 				// Done, Next and an Enter key release all submit; true is returned for every
 				// action, so the editor's default handling never runs.
 				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT 
 				 || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
         		{	
         			submitTrackingNumber();
 				
         		}
 				return true;
 			}});
         
         focusListener = new OnFocusChangeListener()
         {
 			@Override
 			public void onFocusChange(View v, boolean hasFocus) {
 				// Losing focus also submits, which is how a scanned value set in onActivityResult
 				// gets added.
 				if (!hasFocus)
 					submitTrackingNumber();
 			}		 
         };
         
         trackingEdit.setOnFocusChangeListener(focusListener);
         
         scanList.setOnItemClickListener(new OnItemClickListener()
         {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				
				   LayoutInflater detailsInflater = getActivity().getLayoutInflater();		
				   View dialogLayout = detailsInflater.inflate(R.layout.multi_receive_dialog, null);		
				
					TextView dialogFullTrackingNo = (TextView)dialogLayout.findViewById(R.id.fullTrackingNumberD);
					TextView dialogTrackingNo = (TextView)dialogLayout.findViewById(R.id.trackingNumberD);
					TextView dialogCarrier = (TextView)dialogLayout.findViewById(R.id.carrierD);
					TextView dialogWeight = (TextView)dialogLayout.findViewById(R.id.weightD);
					
					// The label is shown in the weight field; addTrackingNumber sets it to "0.0"
					// for every entry it adds.
					dialogFullTrackingNo.setText(packages.get(position).getRawInput());
					dialogTrackingNo.setText(packages.get(position).getTrackingNo());
					dialogCarrier.setText(packages.get(position).getCarrierCode());
					dialogWeight.setText(packages.get(position).getLabel());
				
					   AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
					   
					   
					   final Resources resources = getResources();
					   dialog.setView(dialogLayout, 0, 0, 0, 0);
					   dialog.setButton(resources.getString(R.string.common_ok),
							   new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
									
								}
							});
					   dialog.setButton2(resources.getString(R.string.common_remove_scan),
							   new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
									// Uses the position captured when the row was tapped, then
									// refreshes the count on the submit button and the list.
									packages.remove(position);
									updateSubmitLabel();
									adapter.notifyDataSetChanged();
								}
							});	
					   dialog.show();
				
			}
        	 
         });
         
         
	}
	
	
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 	    
    	    if (resultCode == Activity.RESULT_OK && requestCode == scanRequestCode)
    	    {
    	    	
    	        // onPause detached the listener when the scanner activity took over, and
    	        // onActivityResult runs before onResume, so it is attached again here. clearFocus
    	        // then fires a focus loss that submits the scanned contents, and requestFocus puts
    	        // the cursor back for the next entry.
    	        trackingEdit.setOnFocusChangeListener(focusListener);
    	        String contents = intent.getStringExtra("SCAN_RESULT");
    	   
    	            
    	        trackingEdit.setText(contents);
    	        
    	        trackingEdit.clearFocus();
    	        trackingEdit.requestFocus();
    	    }
	}
	

	
	private void submitTrackingNumber()
	{
		addTrackingNumber(-1);
	}
	
	/**
	 * selectedIndex is -1 for a fresh entry and a 1-based carrier choice when called from
	 * onResult: a choice of 2 applies result 1. With 0, no result is applied and the carrier
	 * dialog is not shown again.
	 */
	private void addTrackingNumber(int selectedIndex)
	{
		Resources r = getResources();

		// Upper-cases and strips trailing whitespace, so "1z999 " becomes "1Z999".
		String given = trackingEdit.getText().toString().toUpperCase().replaceFirst("\\s+$","");

		
		// An empty field, as when focus leaves it blank, only refreshes the submit label.
		if (given.equals(""))
		{
			updateSubmitLabel();
			return;
		}

		// A duplicate clears the field and adds nothing. The stored raw input is normalised the same way.
		for (int i=0; i < packages.size(); i++){
			if(given.equals(packages.get(i).getRawInput().toUpperCase().replaceFirst("\\s+$","")))
			{
				Toast toast = Toast.makeText(getActivity(), r.getString(R.string.error_tracking_number_already_added), Toast.LENGTH_SHORT);
				toast.show();
				trackingEdit.setText("");
				updateSubmitLabel();
				return;
			}
		}
		
			// An empty tracking number from the lookup means the input could not be parsed, and
			// the toast in the else branch reports it.
			currentPackage = MainActivity.findReceipt(given);
			
			if (!currentPackage.getTrackingNo().equals(""))
			{
				ArrayList<HashMap<String,String>> results = currentPackage.getResults();
				
				if (results.size() > 0 && selectedIndex > 0)
					currentPackage.applyResult(selectedIndex-1);
		
				// a zone other than "verify" means the package is already in the system
				if ((currentPackage.getZone() != null && 
						currentPackage.getZone().toLowerCase().equals("verify")) || 
						currentPackage.getZone() == null)
				{
					
						
						// With several carrier candidates and no choice yet, this returns without
						// clearing the field, so the text is still there when onResult calls back
						// with the selection.
						if (results.size() > 0 && selectedIndex == -1)
						{
							MainActivity.showCarrierDialog(currentPackage, getActivity(), this);
							return;
						}
						
						// Stores the text as typed rather than normalised, which is why the
						// duplicate check normalises stored values as well.
						currentPackage.setRawInput(trackingEdit.getText().toString());
						
						currentPackage.setLabel("0.0");
		
						packages.add(currentPackage);
						
						adapter.notifyDataSetChanged();
						
						
						String[] extras = new String[2];
						extras[0] = trackingEdit.getText().toString();
						extras[1] = currentPackage.getCarrierCode();
							
						// Any exception is swallowed so that a missing ReceiveFragment does not
						// stop the field from being cleared.
						try{ // hand the number and carrier over to the receive fragment
							ReceiveFragment.instance.placeholderButton.setTag(extras);
							ReceiveFragment.instance.placeholderButton.performClick();
						}catch(Exception e){}
						trackingEdit.setText("");
				}
				else if (!dialog.isShowing())
				{
					// Reuses the single dialog created in onCreateView; the isShowing guard keeps
					// repeated focus losses from showing it again while it is open.
					trackingEdit.setText("");
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View v = inflater.inflate(R.layout.basic_dialog, null);
	
					TextView t = (TextView) v.findViewById(R.id.TextView01);
					TextView title = (TextView) v.findViewById(R.id.dialogTitle);
					dialog.setView(v, 0, 0, 0, 0);
	
					t.setText(r.getString(R.string.error_tracking_number_already_in_system));
					title.setText(r.getString(R.string.error_tracking_number_error));
					title.setTextSize(27.0f);
	
					dialog.setButton(r.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
			}
			else
			{
				toast = Toast.makeText(getActivity().getApplicationContext(), r.getString(R.string.error_tracking_number_parsing), Toast.LENGTH_SHORT);
				toast.show();
			}
		
		updateSubmitLabel();
	}
	
	/**
	 * With 3 packages the button reads the common_submit text followed by "(3)"; with none it
	 * shows the text alone.
	 */
	public void updateSubmitLabel()
	{
		final Resources resources = getResources();
		
		if (packages.size() > 0)
		       submitButton.setText(resources.getString(R.string.common_submit)+"("+Integer.toString(packages.size())+")");
		else
			submitButton.setText(resources.getString(R.string.common_submit));
	}

	@Override
	public void onResult(int result, String resultTag) 
	{
		if (resultTag.equals("CarrierMatchDialog"))
		{
			// -1 means the carrier dialog was dismissed without a choice, so nothing is added.
			if (result == -1)
				return;
			
			addTrackingNumber(result);
		}
		
	}



	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
{
        View v = inflater.inflate(R.layout.scan_multi, container, false);
        scanList = (ListView)v.findViewById(R.id.scanList);
        trackingEdit = (EditText)v.findViewById(R.id.scanListTrackingEdit);
        trackingEdit.setBackgroundResource(R.drawable.editbox_background);
        trackingEdit.setFilters(TrackingNumber.createInputFilter());
        trackingEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        submitButton = (Button)v.findViewById(R.id.button1);
        submitButton.setTransformationMethod(null);
        submitButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        addDelLayout =  (RelativeLayout)v.findViewById(R.id.addDelRel);
		
        // This initial text stays only until onResume calls updateSubmitLabel.
        submitButton.setText(getResources().getString(R.string.receive_receive_packages));
        
        prefs = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
    	
        trackingEdit.setSelectAllOnFocus(true);
        // Must be created before setupListeners, which binds the adapter to this list.
        packages = new ArrayList<TrackingNumber>();
        
      
        
        setupListeners();
        
        
        this.inflater = inflater;
        
        dialogBuilder = new Builder(getActivity());
    	
    	// addTrackingNumber calls isShowing on this dialog for packages already in the system, so
    	// it has to exist before any entry is submitted.
    	dialog = dialogBuilder.create();
   
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return v;
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Detaching stops focus changes while the fragment is paused from submitting the field.
		if (trackingEdit != null)
			trackingEdit.setOnFocusChangeListener(null);
		
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setupListeners();
		
		trackingEdit.setOnFocusChangeListener(focusListener);
		
		 IntentFilter filter = new IntentFilter();
      	 filter.addAction(MainActivity.bluetoothConnectSecondAction);
		
		updateSubmitLabel();
		
	}
}
