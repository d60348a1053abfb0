/*
 * Lists withdrawal records, where each element is itself a JSON array parsed into a
 * CashoutRecordObject. A row shows the status text, total, credited amount, fee and time, plus a
 * detail line with the bank and account. Tapping the main part toggles the detail. Records whose
 * status id is 0 open with the detail expanded and a cancel button, which shows a
 * ConfirmDialogFragment carrying the record id. appendRecords grows the same array for paging.
 */
package com.dorleno.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.CashoutRecordObject;
import com.dorleno.fragment.base.ConfirmDialogFragment;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.DetailViewHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class CashoutRecordAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	private JSONArray records;


	public CashoutRecordAdapter(JSONArray array, Activity activity) {

		this.records = array;
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Adds in order to the array read by getView; the caller must notify the adapter.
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
		// Rows are read from the JSON array, so no item object is returned.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		DetailViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.invest_trade, null);
			holder = new DetailViewHolder();
			holder.text1 = (TextView) view.findViewById(R.id.trade_type);
			holder.text2 = (TextView) view.findViewById(R.id.account_use_money);
			holder.text3 = (TextView) view.findViewById(R.id.income);
			holder.text4 = (TextView) view.findViewById(R.id.outgo);
			holder.text5 = (TextView) view.findViewById(R.id.addtime);
			holder.button = (Button) view.findViewById(R.id.bt_cancel_withdraw);
			holder.text6 = (TextView) view.findViewById(R.id.detail);
			holder.layout1 = (LinearLayout) view.findViewById(R.id.layout_main);
			holder.layout2 = (LinearLayout) view.findViewById(R.id.layout_detail);

			view.setTag(holder);
		} else {
			holder = (DetailViewHolder) view.getTag();

		}

		final CashoutRecordObject record;
		try {
			// getJSONArray is used because each record is an array and not an object. Any other
			// shape throws and sends the row to the catch below.
			record = new CashoutRecordObject(records.getJSONArray(i));
			holder.text1.setText(UrlUtils.getStatusText(record.getStatus()));
			holder.text2.setText(record.getTotal());
			holder.text3.setText(record.getCredited());
			holder.text4.setText(record.getFee());
			holder.text5.setText(record.getAddtime());
			holder.text6.setText(record.getBank() + record.getBankAccount());
			final DetailViewHolder viewHolder = holder;

			// The listener is replaced on every bind and captures this row's holder, so it toggles
			// the detail of the view it sits on.
			holder.layout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (viewHolder.layout2.getVisibility() == View.GONE) {
						viewHolder.layout2.setVisibility(View.VISIBLE);
					} else {
						viewHolder.layout2.setVisibility(View.GONE);
					}
				}
			});


			// The null check comes first because the status id is compared as a boxed value, and
			// unboxing null would throw.
			if (record.getStatusId() != null && record.getStatusId() == 0) {
				holder.button.setVisibility(View.VISIBLE);

				// A cancellable record always opens expanded, and every other record collapses. A
				// manual toggle is therefore reset whenever the row is bound again.
				holder.layout2.setVisibility(View.VISIBLE);
				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Bundle bundle = new Bundle();
						// The dialog receives the hint as "title" and the record id as "id", and
						// is shown under the tag "ConfirmFragment".
						bundle.putString("title", activity.getString(R.string.label_cancel_withdraw_hint));
						bundle.putInt("id", record.getId());
						ConfirmDialogFragment fragment = new ConfirmDialogFragment();
						fragment.setArguments(bundle);
						fragment.show(activity.getFragmentManager(), "ConfirmFragment");

					}
				});

			} else {
				holder.button.setVisibility(View.GONE);
				holder.layout2.setVisibility(View.GONE);

			}
		} catch (JSONException e) {
			// A row that fails to parse is blanked, so a recycled view shows nothing of its earlier
			// record and no cancel button for it.
			e.printStackTrace();
			holder.text1.setText("");
			holder.text2.setText("");
			holder.text3.setText("");
			holder.text4.setText("");
			holder.text5.setText("");
			holder.text6.setText("");
			holder.button.setVisibility(View.GONE);
			holder.layout2.setVisibility(View.GONE);
		}

		return view;
	}

}
