/*
 * Hosts a swipeable pager of fragments with a title indicator, opening on the second page, and
 * relays shared state between them. Two fragments register as listeners, and setting or clearing
 * the image URI notifies both with preview or capture, so both must be registered before that
 * call. While resumed, a broadcast receiver copies scanned text into the focused text box and
 * moves focus down. Pressing back asks for confirmation. On yes, it cleans up package and delivery
 * rows tied to the scans passed in the launching intent, then finishes with a cancelled result.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.TrackingNumber;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class SignaturePager extends ActionBarActivity {

  private boolean imageSet = false;

  SharedPreferences prefs;
  /**
   * Static so other classes can reach the pager. It is set in onCreate and cleared in onDestroy,
   * so it is null while no pager activity exists.
   */
  public static ViewPager pager;
  int currentPage;

  public SyncStatusListener captureFragment;
  public SyncStatusListener signFragment;

  public static final int SCAN_REQUEST = 999;

  public Uri getImageUri() { return imageUri; }

  /**
   * Both listener fields are dereferenced, so setCaptureFragment and setSignFragment must have run
   * first. A non-null URI marks the image as set and sends preview; null clears the flag and sends
   * capture.
   */
  public void setImageUri(Uri value) { 
    this.imageUri = value;

    if (value != null) {
      imageSet = true;
      captureFragment.onMessage("preview");
      signFragment.onMessage("preview");
    } else {
      imageSet = false;
      captureFragment.onMessage("capture");
      signFragment.onMessage("capture");
    }
  }

  private Uri imageUri;

  public void setCaptureFragment(SyncStatusListener fragment) {
    captureFragment = fragment;
  }
  
  public void setSignFragment(SyncStatusListener fragment) {
    signFragment = fragment;
  }
  
  public boolean isImageSet() {
    return imageSet;
  }

  protected void onPause() {
    super.onPause();
    // Pairs with the registration in onResume. Unregistering a receiver that is not registered
    // throws, so the two calls must stay balanced.
    unregisterReceiver(scanReceiver);

  }


  protected void onResume() {
    super.onResume();

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(MainActivity.bluetoothConnectAction);
    registerReceiver(scanReceiver, intentFilter);
  }
  
  // Track bluetooth scans
   private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
     String scan = intent.getStringExtra("message");
     
     try {
       EditText focusedEditText = (EditText)getCurrentFocus();
       if (focusedEditText == null) {
         return;
       }
       focusedEditText.setBackgroundResource(R.drawable.editbox_background);
       
       focusedEditText.setText(scan);
       // Moves to the next field below so consecutive scans fill successive boxes. On the last
       // field, focus is cleared and requested again so it stays there.
       if(focusedEditText.focusSearch(View.FOCUS_DOWN) != null){
         focusedEditText.focusSearch(View.FOCUS_DOWN).requestFocus();
       }
       else{
         focusedEditText.clearFocus();
         focusedEditText.requestFocus();
       }
     } catch (ClassCastException e) {

       AppLogger.logInfo("Signature Pager: Focus not on an edittext, could not return bluetooth scan" + e);
     }
    }
  };

  public void onBackPressed() {

    final Resources r = getResources();

    LayoutInflater li = getLayoutInflater();
    View view = li.inflate(R.layout.go_back_dialog, null);
    final AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setView(view, 0, 0, 0, 0);

    dialog.setButton(r.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The caller receives RESULT_CANCELED for the abandoned capture.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        // The scans list comes from the launching intent's extras.
        ArrayList<TrackingNumber> scans = extras.getParcelableArrayList("scans");

        for(int i = 0; i < scans.size(); i++){

          String trackNum = scans.get(i).getTrackingNo();
          int receiptInternalID = 0;

          Cursor receiptCursor = null;
          try{
            // Check for an existing internalid
            receiptCursor = DatabaseManager.receiptsDb.query("package", null, "trackingnumber = ?", new String[] {trackNum}, null, null, null);
            // If no package row matches, reading internalid from the empty cursor throws. The
            // catch then closes the cursor and deletes package rows with that tracking number, and
            // receiptInternalID stays 0 so the delivery step is skipped.
            receiptCursor.moveToFirst();

            receiptInternalID = receiptCursor.getInt(receiptCursor.getColumnIndexOrThrow("internalid"));

            receiptCursor.close();
          } catch (Exception e) {
            if (receiptCursor != null) {
              receiptCursor.close();
            }

            // Remove the package by its tracking number
            DatabaseManager.receiptsDb.delete("package", "trackingnumber = ?", new String[] {trackNum + ""});

          }

          if(receiptInternalID > 0){
            Cursor deliveryCursor = DatabaseManager.receiptsDb.query("delivery", null, "receipt_internalid = ?", new String[] {receiptInternalID + ""}, null, null, null);
            deliveryCursor.moveToFirst();

            // Only the first delivery row for the receipt is checked. Example: an empty
            // nosignreason with signatureid -1 deletes the delivery rows, while a non-empty reason
            // or any other signatureid keeps them.
            if (deliveryCursor.getCount() > 0) {
              String noSignReason = deliveryCursor.getString(deliveryCursor.getColumnIndexOrThrow("nosignreason"));

              // If this was not a no signature reason and there was not already a signature, remove the row.
              if (noSignReason.isEmpty() && deliveryCursor.getString(deliveryCursor.getColumnIndexOrThrow("signatureid")).equals("-1")) {
                DatabaseManager.receiptsDb.delete("delivery", "receipt_internalid = ?", new String[] {receiptInternalID + ""});
              }
            }
            deliveryCursor.close();
          }
        }
        finish();
      }
    });

    dialog.setButton2(r.getString(R.string.common_no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        //Do nothing
      }
    });

    dialog.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get preferences
    prefs = getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);

    //check if user has enabled portrait mode
    if (prefs.getBoolean("enablePortraitMode", false)) {
      // Portrait is locked only when the enablePortraitMode preference is true; otherwise the
      // orientation is left unchanged.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.viewpager);

    // Get the view pager.
		this.pager = (ViewPager) findViewById(R.id.pager);

		// Fragment Adapter
		SignaturePagerAdapter adapter = new SignaturePagerAdapter(getSupportFragmentManager(), this);
		pager.setAdapter(adapter);

		// Titles
		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.titles);
		indicator.setViewPager(pager);

		// Start on the second page
		pager.setCurrentItem(1);

    // Reset the notes static array list in the note fragment
    NoteFragment.notes = new ArrayList<String>();
	}

  @Override
  public void onDestroy() {
    super.onDestroy();
    NoSignReasonFragment.resetStaticViews();
    // Clearing the static pager drops its reference to this destroyed activity's views.
    pager = null;

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up button finishes directly, skipping the confirmation and row cleanup that the back
    // button performs.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }
}
