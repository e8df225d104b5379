package com.telvatec.receive.main;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Header rows and package rows share the items list. A row is a header only if its index is in
 * headerPositions. Rows are only ever appended, so a recorded header index keeps pointing at the
 * same row.
 */
public class PackageListAdapter extends BaseAdapter {

    /**
     * This field is static, so every adapter uses the inflater set by the most recently
     * constructed one. releaseInflater clears it for all of them.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<TrackingNumber> items = new ArrayList<TrackingNumber>();
    /**
     * Holds the indexes of header rows in items, recorded by addHeader when each header is
     * appended.
     */
    private TreeSet headerPositions = new TreeSet();
    private FragmentActivity activity;
    private int fragmentId;

    public PackageListAdapter(FragmentActivity activity, int containerId) {
        this.activity = activity;
        fragmentId = containerId;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Find the index of the package that has the given tracking number
     * @param tracking  The full tracking number
     * @return          The position of the package in the list, or -1 for failure
     */
    public int findPosition(String tracking) {
        // Header rows are skipped and the search stops at the first match. The list is redrawn and
        // the button label refreshed even when nothing matched, in which case -1 is returned.
        int selection = -1;
        int nItems = items.size();

        for (int nIndex = 0; (nIndex < nItems) && (selection == -1); nIndex++) {
            if ( getItemViewType(nIndex) == 1 ) {
                TrackingNumber tracknum = getPackageAt(nIndex);
                if (tracking.equals(tracknum.getTrackingNo())) {
                    // Passing false adds the number to the selection, so a scanned package gets
                    // its checkbox ticked on the redraw below.
                    PackagesFragment.setTrackingSelected(tracknum.getTrackingNo(), false);
                    selection = nIndex;
                }
            }
        }

        notifyDataSetChanged();
        refreshSelectionCount();

        return selection;
    }

    public long getItemId(int position) {
        return position;
    }

    public TrackingNumber getPackageAt(int position) {
        return items.get(position);
    }

    public Object getItem(int position) {
        return getPackageAt(position);
    }

    /**
     * Nullifies the inflater to avoid memory leaks
     */
    public void releaseInflater() {
        inflater = null;
    }

    public void addItem(final TrackingNumber item) {
        items.add(item);
    }

    /**
     * Pass on the event to the PackagesFragment so it can update the label of the 'Retrieve' button
     */
    public void refreshSelectionCount() {
        try {
            // If the fragment isn't found, the resulting exception is swallowed and the label
            // keeps its old text.
            PackagesFragment frag = (PackagesFragment)activity.getSupportFragmentManager().findFragmentById(fragmentId);
            frag.updateButtonLabel();
        } catch (Exception ex) {
        }
    }

    public void addHeader(final TrackingNumber item) {
        items.add(item);
        headerPositions.add(items.size() - 1);
    }

    public int getViewTypeCount() {
        // This must cover both values getItemViewType returns (0 for a header, 1 for a package).
        // The list recycles views per type, so a reused convertView always has the layout of its
        // row type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerPositions.contains(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Renders list item for when a package is displayed in the list.  That UI consists of:
     * 1.  A checkbox that allows selection of the package
     * 2.  The package number
     * 3.  The carrier that is assigned to the package
     * 4.  Extra text for the package, if any
     *
     * This method also renders headers for the user to indicate clusters of packages being waited on by
     * different people or different generic categories (like 'Received').
     *
     * @param position          The index of the package to render
     * @param convertView       Any list item that a row has already been created for.  This is a managed list.
     * @param parent            The list that this item will be added to.  Parent is not typically used.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        ViewHolder holder;

        //render the default template
        if (convertView == null) {
            holder = new ViewHolder();

            if (rowType == 1) {
                //package item
                convertView = inflater.inflate(R.layout.retrieve_package_item, null);

                holder.titleView = (TextView)convertView.findViewById(R.id.trackingListItem);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                holder.carrierView = (TextView)convertView.findViewById(R.id.carrierText);
                holder.extraView = (TextView)convertView.findViewById(R.id.extraText);

                holder.titleView.setText(items.get(position).getShortTrackingNo());
                holder.carrierView.setText(items.get(position).getCarrierCode());
                holder.extraView.setText("");

                //show the extra field value when present
                if (!items.get(position).getStatus().equals("")) {
                    holder.extraView.setText(items.get(position).getStatus());
                }

            } else if (rowType == 0) {
                //header item
                convertView = inflater.inflate(R.layout.single_list_item, null);

                holder.titleView = (TextView)convertView.findViewById(R.id.text1);
                holder.titleView.setText(items.get(position).getWeight());
            }
            convertView.setTag(holder);

        } else {
            //get the existing view, we have it cached from last time
            holder = (ViewHolder) convertView.getTag();
        }

        // Header rows have no checkbox, carrier or extra views, so they must return before any
        // package field is touched.
        if (rowType == 0) {
            //render header item
            holder.titleView.setText(items.get(position).getWeight());
            return convertView;

        } else if (rowType != 1) {
            return convertView;
        }

        // The listener reads the position from the tag, so after recycling it acts on the row this
        // checkbox currently shows.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (int)buttonView.getTag();
                PackagesFragment.setTrackingSelected(items.get(position).getTrackingNo(), !isChecked);
                refreshSelectionCount();
            }
        });
        // The listener is attached before this call. If the state changes, it fires and writes the
        // same state back, and setTrackingSelected never adds a duplicate.
        holder.checkBox.setChecked(PackagesFragment.selectedTrackingNumbers.contains(items.get(position).getTrackingNo()));

        //render package item
        holder.titleView = (TextView)convertView.findViewById(R.id.trackingListItem);
        holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
        holder.carrierView = (TextView)convertView.findViewById(R.id.carrierText);
        holder.extraView = (TextView)convertView.findViewById(R.id.extraText);

        holder.titleView.setText(items.get(position).getShortTrackingNo());
        holder.carrierView.setText(items.get(position).getCarrierCode());
        // The text is cleared first so a recycled row never keeps the previous package's status.
        holder.extraView.setText("");

        //show the extra field value when present
        if (items.get(position).getStatus().equals("")) {
            return convertView;
        }
        holder.extraView.setText((items.get(position).getStatus()));
        return convertView;
    }

    /**
     * Container for the visual UI elements that the view will need to access every time it renders on the screen
     */
    public static class ViewHolder {
        public TextView titleView;
        public CheckBox checkBox;
        public TextView carrierView;
        public TextView extraView;
    }
}
