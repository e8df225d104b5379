/*
 * Grid adapter over a shipment cursor: each cell shows the tracking number, recipient and carrier,
 * with an icon picked from the integer state column. newView stores the parent grid, and bindView
 * reads it to highlight checked cells while the grid is in multiple-choice mode. The columns
 * state, trackingnumber, recipient_name and carrier_name must exist, or getColumnIndexOrThrow
 * throws.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatec.sqbx.R;

public class ShipmentCursorAdapter extends CursorAdapter {

    Context context;
    ViewGroup parentGroup;

    public ShipmentCursorAdapter(Context context, Cursor cursor){
        super(context, cursor);
        this.context=context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView txt1 = (TextView) view.findViewById(R.id.textView1);
        TextView txt2 = (TextView) view.findViewById(R.id.textView2);
        TextView txt3 = (TextView) view.findViewById(R.id.textView3);
        ImageView imgSync = (ImageView) view.findViewById(R.id.syncedImg);

        // States 0 to 4 each map to an icon. For any other state the image background is left
        // unchanged, so a recycled cell may still show the icon of the shipment it held before.
        if(cursor.getInt(cursor.getColumnIndexOrThrow("state")) == 1){
            imgSync.setBackgroundResource(R.drawable.scantomodify);
        }
        else if(cursor.getInt(cursor.getColumnIndexOrThrow("state")) == 2){
            imgSync.setBackgroundResource(R.drawable.deliver);
        }
        else if(cursor.getInt(cursor.getColumnIndexOrThrow("state")) == 3){
            imgSync.setBackgroundResource(R.drawable.receive);
        }
        else if(cursor.getInt(cursor.getColumnIndexOrThrow("state")) == 0){
            imgSync.setBackgroundResource(R.drawable.synchronize);
        }
        else if(cursor.getInt(cursor.getColumnIndexOrThrow("state")) == 4){
            imgSync.setBackgroundResource(R.drawable.delete);
        }

        txt1.setText(cursor.getString(cursor.getColumnIndexOrThrow("trackingnumber")));
        txt2.setText(cursor.getString(cursor.getColumnIndexOrThrow("recipient_name")));
        txt3.setText(cursor.getString(cursor.getColumnIndexOrThrow("carrier_name")));

        // parentGroup is only set in newView, so this needs newView to have run first. It also
        // needs the grid parent to be a GridView, or the cast throws.
        GridView mainGrid = (GridView) parentGroup;
        if (mainGrid.getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE) {
            SparseBooleanArray positions = mainGrid.getCheckedItemPositions();
            int currentPosition = cursor.getPosition();

            // The selector background is reset first so that a recycled cell does not keep the
            // pressed look of an earlier checked row.
            view.setBackgroundResource(R.drawable.grid_selector);
            if (positions != null  && positions.get(cursor.getPosition())) {
                view.setBackgroundResource(R.drawable.grid_pressed_holo_light);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so any layout parameters on the root of grid_item are not
        // applied.
        View retView = inflater.inflate(R.layout.grid_item, null, true);
        this.parentGroup = parent;
        return retView;
    }
}
