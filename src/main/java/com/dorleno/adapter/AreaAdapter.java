/*
 * A spinner adapter over AreaObject entries that shows each area's name. The closed spinner uses
 * its own spinner_with_dropdown layout, while the dropdown uses the superclass view built from the
 * constructor's resource. getItem returns the AreaObject and the item id is the position.
 */
package com.dorleno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.AreaObject;

import java.util.List;

public class AreaAdapter extends ArrayAdapter {

	private List<AreaObject> areas;

	/**
	 * The raw List is kept as areas, and every element is cast to AreaObject when it is read.
	 */
	public AreaAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
		areas = objects;
	}

	public AreaObject getArea(int index) {
		return areas.get(index);
	}

	@Override
	public int getCount() {
		// A null list gives an empty spinner instead of throwing.
		return areas == null ? 0 : areas.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The cast needs the constructor's resource to be a plain TextView layout.
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setText(getArea(position).getName());
		return view;
	}

	@Override
	public Object getItem(int i) {
		return getArea(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spinner_with_dropdown, parent, false);
		}

		((TextView) convertView.findViewById(R.id.spinner_item)).setText(getArea(position).getName());
		return convertView;
	}
}
