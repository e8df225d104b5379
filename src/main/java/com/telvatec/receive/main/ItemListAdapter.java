/*
 * List adapter for the main menu: each row shows an item's text, with an icon chosen by row
 * position for positions 0 to 4. Rows beyond 4 keep whatever image the row layout provides.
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

public class ItemListAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * Public and kept alongside the array given to the superclass; getView reads labels from this
     * field.
     */
    public String[] items;


    public ItemListAdapter(Context context, String[] items) {
        super(context, R.layout.list_view_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored. The icon is tied to the
        // position, not to the text, so reordering the items would mismatch the icons.
        View rowView = inflater.inflate(R.layout.list_view_item, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.listText);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.listImage);
        textView.setText(items[position]);

        String s = items[position];
        System.out.println(s);
        if(position == 0){
            imageView.setImageResource(R.drawable.receive);
        }

        else if(position == 1){
            imageView.setImageResource(R.drawable.deliver);
        }

        else if(position == 2){
            imageView.setImageResource(R.drawable.scantomodify);
        }

        else if(position == 3){
            imageView.setImageResource(R.drawable.verify);
        }
        else if(position == 4){
            imageView.setImageResource(R.drawable.synchronize);
        }
        return rowView;
    }
}
