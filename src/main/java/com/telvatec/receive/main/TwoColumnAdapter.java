/*
 * Shows list rows that pair a tracking text with the carrier text at the same position in a second
 * list. The row count comes from trackingTexts, which is handed to ArrayAdapter, so carrierTexts
 * must hold at least as many entries.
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

public class TwoColumnAdapter extends ArrayAdapter<String> {
  private final Context context;
  private final ArrayList<String> trackingTexts;
  private final ArrayList<String> carrierTexts;

  public TwoColumnAdapter(Context context, ArrayList<String> trackingTexts, ArrayList<String> carrierTexts) {
    super(context, R.layout.list_view_item, trackingTexts);
    this.context = context;
    this.trackingTexts = trackingTexts;
    this.carrierTexts = carrierTexts;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is ignored. The layout used here is
    // sender_list_item, not the list_view_item passed to super.
    View rowView = inflater.inflate(R.layout.sender_list_item, parent, false);
    TextView label1 = (TextView) rowView.findViewById(R.id.listText1);
    TextView label2 = (TextView) rowView.findViewById(R.id.listText2);
    label1.setText(trackingTexts.get(position).toString());
    // If carrierTexts is shorter than trackingTexts, this get throws IndexOutOfBoundsException for
    // the extra rows.
    label2.setText(carrierTexts.get(position).toString());
    return rowView;
  }
}
