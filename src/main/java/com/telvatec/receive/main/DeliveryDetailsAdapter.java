/*
 * Fills a list with one row per TrackingNumber from the list given to the constructor, showing a
 * tracking number, carrier code and weight in each row. The adapter keeps the caller's list itself
 * rather than a copy, and getCount reads its current size.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.util.ArrayList;

public class DeliveryDetailsAdapter extends BaseAdapter {

  private ArrayList<TrackingNumber> shipments;
  
  private LayoutInflater inflater=null;
    
  public DeliveryDetailsAdapter(Context context,ArrayList<TrackingNumber> s) {
    shipments = s;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return shipments.size();
  }

  @Override
  public Object getItem(int position) {
    // This returns the position rather than the TrackingNumber, so callers of getItem receive an
    // Integer.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // A recycled row is reused as is, and a new row is inflated only when the list passes none.
    if(convertView==null)
      v = inflater.inflate(R.layout.multi_deets_list, null);
    
    TextView trackingNum = (TextView)v.findViewById(R.id.trackingList);
    TextView carrierName = (TextView)v.findViewById(R.id.carrierList);
    TextView weight = (TextView)v.findViewById(R.id.lbsList);
    String tracking = shipments.get(position).getTrackingNo();
    boolean isInternal = TrackingNumber.hasInternalPrefix(tracking);
    // Tracking numbers that carry the internal prefix show a blank tracking column, and all others
    // show their short form.
    trackingNum.setText( (isInternal ? "" : shipments.get(position).getShortTrackingNo()) );
    carrierName.setText(shipments.get(position).getCarrierCode());
    weight.setText(shipments.get(position).getWeight());
    
    return v;

  }
}
