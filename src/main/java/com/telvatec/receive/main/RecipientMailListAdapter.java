/*
 * Shows two string lists as two-line rows, each with a delete icon that passes the row's top-line
 * text to a SyncMessageListener. The ArrayAdapter base takes the row count from the constructor's
 * firstTexts, but the fields store the two lists swapped, so the top line shows entries from the
 * constructor's secondTexts.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatec.sqbx.R;

import java.util.ArrayList;

public class RecipientMailListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<String> firstTexts;
    private final ArrayList<String> secondTexts;
    private String selectedItem;
    /**
     * Static and therefore shared by every instance; it holds the position of the row built most
     * recently.
     */
    private static int currentPosition;
    SyncMessageListener itemRemovedListener;

    public RecipientMailListAdapter(Context context, ArrayList<String> firstTexts, ArrayList<String> secondTexts, SyncMessageListener itemRemovedListener) {
        super(context, R.layout.list_view_item, firstTexts);
        this.context = context;
        // The lists are stored crosswise: the firstTexts field holds the secondTexts argument, and
        // the secondTexts field holds the firstTexts argument.
        this.firstTexts = secondTexts;
        this.secondTexts = firstTexts;
        this.itemRemovedListener = itemRemovedListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentPosition = position;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.recipient_mail_list_item, parent, false);
        TextView textView1 = (TextView) rowView.findViewById(R.id.listText1);
        TextView textView2 = (TextView) rowView.findViewById(R.id.listText2);
        textView1.setText(firstTexts.get(position).toString());
        textView2.setText(secondTexts.get(position).toString());

        ImageView deleteIcon = rowView.findViewById(R.id.deleteHDMItemIcon);
        deleteIcon.setImageResource(R.drawable.close);

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            // Read while the listener is being constructed, just after currentPosition was set to
            // this row's position, so each icon keeps its own row's top-line text.
            String value = firstTexts.get(currentPosition);

            @Override
            public void onClick(View v) {
                selectedItem  = value;
                itemRemovedListener.onNotice(value);
            }
        });

        return rowView;
    }
}
