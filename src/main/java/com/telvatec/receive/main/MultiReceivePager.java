/*
 * Hosts a swipeable pager of receive screens whose layout and cleanup depend on the integer
 * "receive" extra from the launching intent. The pager adapter gets that mode, and only mode 1
 * attaches a title indicator. The back button, the home arrow and activity destruction all share
 * one cleanup step: unless the mode is 3, it deletes the files behind the static image URI list in
 * ReceiveFragment and clears that list and the thumbnails. Leaving through the dialog or
 * skipExitDialog sets RESULT_CANCELED before finishing.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telvatec.sqbx.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;

public class MultiReceivePager extends ActionBarActivity implements MenuController.Refreshable {

    public final static int REQUEST_CODE = 999;
    /**
     * Static, so the setting is shared by every instance; when true, back finishes at once without
     * the confirmation dialog.
     */
    public static boolean skipExitDialog = false;
    /**
     * Read once in onCreate; mode 3 keeps the captured files, every other value deletes them on
     * exit.
     */
    int receiveMode;

    private ViewPager pager;

    MenuController helper;

    @Override
    public void setBusy(boolean isBusy) {

    }

    /**
     * Always reports idle, so callers using the Refreshable contract never wait on this activity.
     */
    @Override
    public boolean isBusy() {

	return false;

    }

    @Override
    public void refresh() {

    }

    /**
     * Shared exit path for back presses; the home-arrow dialog repeats the same steps inline.
     */
    private void clearAndFinish()
    {
        if (receiveMode != 3)
	    {
		// delete all previous files

		for (int i = 0; i < ReceiveFragment.imageUris.size(); i++)
		    {
			// File.delete returns false instead of throwing, so a missing file does not stop the
			// loop.
			new File(
				 ReceiveFragment.imageUris.get(i).getPath())
			    .delete();
		    }

		ReceiveFragment.imageUris.clear();

		ReceiveFragment.thumbnails.clear();
	    }

	// Detaches the focused view's listener before finish so it is not invoked as the view loses
	// focus during teardown.
	View currentView = pager.findFocus();

	if (currentView != null)
	    currentView.setOnFocusChangeListener(null);

	setResult(RESULT_CANCELED);

	finish();
    }

    @Override
    public void onBackPressed()
    {
        // With the flag set, the user is not asked to confirm losing the received items.
        if (skipExitDialog == true)
        {
            clearAndFinish();
        }
        else
        {

            Resources res = getResources();

            View view = getLayoutInflater().inflate(R.layout.go_back_dialog, null);

            final AlertDialog dialog = new AlertDialog.Builder(this).create();

            // Zero spacing lets the inflated layout fill the dialog edge to edge.
            dialog.setView(view, 0, 0, 0, 0);

            dialog.setButton(res.getString(R.string.common_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            clearAndFinish();
                        }
                    });

            // The negative button only dismisses the dialog; the activity and files stay as they
            // were.
            dialog.setButton2(res.getString(R.string.common_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing happens

                        }
                    });

            dialog.show();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	Intent intent = getIntent();

	// A missing extra yields 0, which gets the untitled layout and file deletion on exit.
	receiveMode = intent.getIntExtra("receive", 0);

      setContentView(receiveMode == 1 ?
              R.layout.viewpager : R.layout.viewpagernotitles);

	// A SQLException raised during setup is only logged, and the activity stays open with whatever
	// was built before it.
	try {

	    helper = new MenuController();

	    helper.setupSimple(this, true);

	    pager = (ViewPager) findViewById(R.id.pager);
	    pager.setAdapter(new ReceivePagerAdapter(
		    getSupportFragmentManager(), receiveMode, this));


	    if (receiveMode == 1)
	    {

		TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.titles);
		mIndicator.setViewPager(pager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		    public void onPageScrollStateChanged(int i) {

			// Hides the keyboard once a swipe settles, so a field on the previous page does not
			// leave it open.
			if (i == ViewPager.SCROLL_STATE_IDLE) {

			    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(pager.getWindowToken(), 0);

			}

		    }

		    public void onPageScrolled(int i, float f, int j) {
		    }

		    public void onPageSelected(int i) {

		    }

		});

	    }

	} catch (SQLException e) {

	    AppLogger.logInfo("MultiReceivePager: Failed to open database"
			   + e.toString());
	}

    }

    @Override
    protected void onDestroy() {

	super.onDestroy();

	// Also runs when the system destroys the activity; after clearAndFinish the list is already
	// empty, so the loop then does nothing.
	if (receiveMode != 3) {

	    // delete all previous files

	    for (int i = 0; i < ReceiveFragment.imageUris.size(); i++) {

		new File(
			 ReceiveFragment.imageUris.get(i).getPath()).delete();

	    }

	    ReceiveFragment.imageUris.clear();

	    ReceiveFragment.thumbnails.clear();

	}

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Unlike back, the home arrow always shows the dialog and ignores skipExitDialog.
			case android.R.id.home:

				Resources res = getResources();

				View view = getLayoutInflater().inflate(R.layout.go_back_dialog, null);

				final AlertDialog dialog = new AlertDialog.Builder(this).create();

				dialog.setView(view, 0, 0, 0, 0);

				dialog.setButton(res.getString(R.string.common_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										if (receiveMode != 3)
										{
											// delete all previous files

											for (int i = 0; i < ReceiveFragment.imageUris.size(); i++) {

												new File(
														ReceiveFragment.imageUris.get(i).getPath()).delete();

											}

											ReceiveFragment.imageUris.clear();

											ReceiveFragment.thumbnails.clear();
										}

										View currentView = pager.findFocus();

										if (currentView != null)
											currentView.setOnFocusChangeListener(null);

										setResult(RESULT_CANCELED);

										finish();
									}
								});

				dialog.setButton2(res.getString(R.string.common_no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// nothing happens

									}
								});

				dialog.show();

				break;
			default:
				// Any other item goes to the default handling, and its result is returned.
				return super.onOptionsItemSelected(item);
		}

		// Returning true marks the home tap as consumed.
		return true;
	}

    @Override
    protected void onPause() {

	super.onPause();
	// helper is still null if MenuController setup threw before the assignment.
	if (helper != null) {
	    helper.dismissMenu();
	}

    }
}
