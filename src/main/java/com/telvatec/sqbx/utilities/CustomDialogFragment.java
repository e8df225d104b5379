/*
 * Base class for dialog fragments that build a themed Dialog from a layout id and report a result
 * code to a ResultListener. onCreateDialog builds the Dialog once and then calls the subclass
 * hooks initViews and bindData. onDestroyView calls releaseResources, notifies the listener with
 * resultCode and dialogTag, and clears the activity. onPause dismisses the dialog, so leaving the
 * host screen ends it and delivers the result.
 */
package com.telvatec.sqbx.utilities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public abstract class CustomDialogFragment extends android.support.v4.app.DialogFragment
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELED = -1;

    /**
     * Set true at the end of onDestroyView; when another dialog of this type is the listener, its
     * flag stops callbacks into it after it has gone.
     */
    public boolean dismissed = false;
    protected Dialog dialog;
    protected int theme;
    protected int layoutId;
    protected String dialogTag = "CustomDialog";
    protected ActionBarActivity activity;
    protected ResultListener listener;
    protected int resultCode = 0;

    public interface ResultListener
    {
        abstract public void onResult(int resultCode, String dialogName);
    }
    public interface FragmentResultListener extends ResultListener
    {
        abstract public void onResultFromFragment(int resultCode, String dialogName, android.support.v4.app.FragmentActivity fragment);
        abstract public void onResultFromActivity(int resultCode, String dialogName, ActionBarActivity activity);
    }

    public void showDialog()
    {
        this.show(this.activity.getSupportFragmentManager(), "");
    }

    public CustomDialogFragment(ActionBarActivity activity, ResultListener listener, int dialogThemeId, int layoutId)
    {
        super();
        this.theme = dialogThemeId;
        this.layoutId = layoutId;
        this.activity = activity;
        this.listener = listener;
    }

    public abstract void initViews();
    public abstract void bindData();
    public abstract void releaseResources();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Built once per instance: because the instance is retained, later calls reuse this Dialog
        // and skip initViews and bindData, which run only after the content view is set.
        if (dialog == null)
        {
            dialog = new Dialog(activity, theme);
            dialog.setContentView(layoutId);
            setRetainInstance(true);

            initViews();
            bindData();
        }
        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        releaseResources();

        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();

        // The listener is called at most once, since it is cleared straight afterwards.
        if (listener != null && (!(listener instanceof CustomDialogFragment) || !((CustomDialogFragment)listener).dismissed))
        {
            listener.onResult(resultCode, dialogTag);
            listener = null;
        }

        activity = null;
        dismissed = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        dismiss();
    }
}
