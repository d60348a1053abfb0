/*
 * Lists the investment records of a loan from a JSON array. Each row is parsed into a
 * BorrowInvestRecordObject that fills four texts (card id, money, account and add time) through a
 * QuadTextHolder cached in the view's tag. appendRecords grows the same array for paging.
 */
package com.dorleno.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.BorrowInvestRecordObject;
import com.dorleno.view.QuadTextHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class BorrowInvestRecordAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	private JSONArray records;


	public BorrowInvestRecordAdapter(JSONArray records, Activity activity) {

		this.records = records;
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Adds in order to the array the adapter reads; the caller must notify the adapter afterwards.
	 */
	public void appendRecords(JSONArray moreRecords) {

		for(int i = 0 ; i < moreRecords.length(); i++) {
			try {
				records.put(moreRecords.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {

		return records.length();
	}

	@Override
	public Object getItem(int i) {
		// Rows are read directly from the JSON array, so no item object is returned.
		return null;
	}

	@Override
	public long getItemId(int i) {

		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		QuadTextHolder qvh;

		// The holder is built only for a fresh view; a recycled view brings its holder in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.borrow_invest_record, null);
			qvh = new QuadTextHolder();
			qvh.text1 = (TextView) view.findViewById(R.id.card_id);
			qvh.text2 = (TextView) view.findViewById(R.id.money);
			qvh.text3 = (TextView) view.findViewById(R.id.account);
			qvh.text4 = (TextView) view.findViewById(R.id.addtime);
			view.setTag(qvh);
		} else {
			qvh = (QuadTextHolder) view.getTag();
		}

		BorrowInvestRecordObject record;

		// When the record fails to parse, the texts are left as they were and the view is still
		// returned.
		try {
			record = new BorrowInvestRecordObject(records.getJSONObject(i));
			qvh.text1.setText(record.getCardId());
			qvh.text2.setText(record.getMoney());
			qvh.text3.setText(record.getAccount());
			qvh.text4.setText(record.getAddtime());
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return view;
    }

}
