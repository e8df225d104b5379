/*
 * Lists Recipient objects but reports at most 20 rows, so with 35 recipients only the first 20
 * ever appear.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.telvatec.sqbx.model.Recipient;

import java.util.ArrayList;

public class CappedListAdapter extends ArrayAdapter<Recipient> {

	public CappedListAdapter(Context context, int textViewResourceId, ArrayList<Recipient> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public int getCount() {
		return Math.min(20, super.getCount());
	}
}
