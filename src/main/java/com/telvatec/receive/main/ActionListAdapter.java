/*
 * Builds list rows that pair each string with a colored dot, taking the string from the backing
 * list and the dot from the row's position. Each call to getView inflates a new action_list_item
 * row, fills its text, prints the string to standard output and picks one of eight dot drawables
 * in a repeating cycle.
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

public class ActionListAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final ArrayList<String> items;

	public ActionListAdapter(Context context,
			ArrayList<String> items) {
		super(context, R.layout.list_view_item, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so a recycled view passed in as convertView is
		// not reused.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.action_list_item,
				parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.listText);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.listImage);
		textView.setText(items.get(position).toString());
		String s = items.get(position).toString();
		System.out.println(s);
		// The remainder cycles the dots every eight rows: position 10 gives 2 and so dot3.
		// Positions are never negative, so one of the eight branches always matches.
		int num = position%8;
		if (num==0){
			imageView.setImageResource(R.drawable.dot1);
		}else if (num==1){
			imageView.setImageResource(R.drawable.dot2);
		}else if (num==2){
			imageView.setImageResource(R.drawable.dot3);
		}else if (num==3){
			imageView.setImageResource(R.drawable.dot4);
		}else if (num==4){
			imageView.setImageResource(R.drawable.dot5);
		}else if (num==5){
			imageView.setImageResource(R.drawable.dot6);
		}else if (num==6){
			imageView.setImageResource(R.drawable.dot7);
		}else if (num==7){
			imageView.setImageResource(R.drawable.dot8);
		}

		return rowView;
	}
}
