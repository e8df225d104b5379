/*
 * Shows a dialog saying the database cannot be accessed, with a title about the missing SD card,
 * using the basic_dialog layout. Pressing OK finishes the given activity. The two overloads have
 * identical bodies and differ only in the activity type they accept.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvatec.sqbx.R;

public class ErrorDialogs {

    /**
     * The dialog is created from an empty builder and the custom layout is set with zero spacing.
     * The layout's title view gets the larger 27 text size.
     */
    public static void showAccessErrorDialog(final android.support.v4.app.FragmentActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.create();
        Resources resources = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.basic_dialog, null);
        TextView textView1 = (TextView)layout.findViewById(R.id.TextView01);
        TextView textView2 = (TextView)layout.findViewById(R.id.dialogTitle);
        dialog.setView(layout, 0, 0, 0, 0);
        textView1.setText(resources.getString(R.string.error_access_database));
        textView2.setText(resources.getString(R.string.error_sd_card_missing));
        textView2.setTextSize(27f);
        dialog.setButton(resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as the FragmentActivity overload, for ActionBarActivity callers.
     */
    public static void showAccessErrorDialog(final ActionBarActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.create();
        Resources resources = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.basic_dialog, null);
        TextView textView1 = (TextView)layout.findViewById(R.id.TextView01);
        TextView textView2 = (TextView)layout.findViewById(R.id.dialogTitle);
        dialog.setView(layout, 0, 0, 0, 0);
        textView1.setText(resources.getString(R.string.error_access_database));
        textView2.setText(resources.getString(R.string.error_sd_card_missing));
        textView2.setTextSize(27f);
        dialog.setButton(resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        dialog.show();
    }
}
