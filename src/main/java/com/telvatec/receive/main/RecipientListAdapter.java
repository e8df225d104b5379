/*
 * Shows two parallel string lists as two-line rows; the ArrayAdapter base takes the row count from
 * firstTexts.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvatec.sqbx.R;

import java.util.ArrayList;

public class RecipientListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<String> firstTexts;
    private final ArrayList<String> secondTexts;

    public RecipientListAdapter(Context context, ArrayList<String> firstTexts, ArrayList<String> secondTexts) {
        super(context, R.layout.list_view_item, firstTexts);
        this.context = context;
        this.firstTexts = firstTexts;
        this.secondTexts = secondTexts;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.recipient_list_item, parent, false);
        TextView textView1 = (TextView) rowView.findViewById(R.id.listText1);
        TextView textView2 = (TextView) rowView.findViewById(R.id.listText2);
        textView1.setText(firstTexts.get(position).toString());
        textView2.setText(secondTexts.get(position).toString());

        return rowView;
    }
}
