/*
 * Binds a JSON array of loan listings into list rows. Each row is parsed into a BorrowObject when
 * it is shown, and a holder cached in the view's tag keeps its widgets and current position.
 * appendItems grows that same array for paging. A row tap opens BorrowDetailFragment through
 * SharedFragmentActivity with the tapped item's "encId". Rows with biaoTypeId 11 show a plain name
 * and a yuan amount; all others show a numbered name with a colored version badge.
 */
package com.dorleno.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.entity.BorrowObject;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.BorrowViewHolder;
import com.dorleno.view.CirclePercentView;

import org.json.JSONArray;
import org.json.JSONException;

public class BorrowAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	private JSONArray items;


	public BorrowAdapter(JSONArray array, Activity activity) {
		this.items = array;
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Items are added in order to the array the adapter reads. An element that fails to read is
	 * skipped. The adapter does not call notifyDataSetChanged, so the caller must.
	 */
	public void appendItems(JSONArray moreItems) {

		for(int i =0; i< moreItems.length(); i++){
			try {
				items.put(moreItems.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public Object getItem(int i) {
		// Rows are read straight from the JSON array, so no item object is returned here.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		// When the object at this position fails to parse, the row binds this default BorrowObject
		// instead of throwing.
		BorrowObject item= new BorrowObject()	;

		try {
			item = new BorrowObject(items.getJSONObject(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		BorrowViewHolder holder;
		if (view == null) {
			final BorrowViewHolder viewHolder = new BorrowViewHolder();
			view = inflater.inflate(R.layout.borrow, viewGroup, false);
			viewHolder.icon3 = (TextView) view.findViewById(R.id.icon3);
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.apr = (TextView) view.findViewById(R.id.apr);
			viewHolder.timeLimit = (TextView) view.findViewById(R.id.time_limit);
			viewHolder.account = (TextView) view.findViewById(R.id.account);
			viewHolder.accountUnit = (TextView) view.findViewById(R.id.account_unit);
			viewHolder.borrowVersion = (TextView) view.findViewById(R.id.borrow_version);
			viewHolder.percentView = (CirclePercentView) view.findViewById(R.id.percent_view);
			viewHolder.txStatus = (TextView) view.findViewById(R.id.tx_status);
			viewHolder.reward = (TextView) view.findViewById(R.id.reward);

			// The listener is set once per inflated view. It reads viewHolder.position at click
			// time, and getView updates that on every bind, so a recycled row opens the listing it
			// currently shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BorrowObject item= null	;
					try {
						item = new BorrowObject(items.getJSONObject(viewHolder.position));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (item != null) {

						Bundle bundle = new Bundle();
						bundle.putString("encId", item.getEncId());
						SharedFragmentActivity.startFragment(activity, BorrowDetailFragment.class, bundle);
					}
				}
			});
			view.setTag(viewHolder);
			holder=viewHolder;
		} else {
			holder = (BorrowViewHolder) view.getTag();
		}

		// The reward line is hidden when funds are zero or less, so a recycled row never keeps an
		// earlier reward. A positive value goes through toDisplayUnit and formatAmount and gets a
		// "%" appended.
		if(item.getFunds()>0) {
			holder.reward.setVisibility(View.VISIBLE);
			String funds = UrlUtils.formatAmount(UrlUtils.toDisplayUnit(item.getFunds())) + "%";
			holder.reward.setText(String.format(activity.getString(R.string.borrow_reward), funds));
		} else{
			holder.reward.setVisibility(View.GONE);
		}
		holder.apr.setText(UrlUtils.formatAmount(item.getApr()));
		holder.timeLimit.setText(Integer.toString(item.getTimeLimit()));
		if (!item.isIcon3()) {
			holder.icon3.setVisibility(View.GONE);
		} else {
			holder.icon3.setVisibility(View.VISIBLE);
		}
		if (item.getBiaoTypeId() == 11) {
			holder.name.setText(item.getName());
			holder.name.setTextColor(activity.getResources().getColor(R.color.money_black));
			holder.borrowVersion.setVisibility(View.GONE);
			String balance = UrlUtils.formatAmount(Math.round(item.getAccount()));
			// A formatted amount longer than 7 characters drops to size 14 to fit; one of 7 or
			// fewer stays at 18.
			if (balance.length() > 7) {
				holder.account.setTextSize(14);
			} else
				holder.account.setTextSize(18);

			holder.account.setText(balance);
			holder.accountUnit.setText(activity.getString(R.string.chinese_yuan));

		} else {
			// The badge and the name both take their color from getVersionColor through
			// Color.parseColor.
			holder.name.setText(item.getNamecode() + "号");
			holder.borrowVersion.setVisibility(View.VISIBLE);
			holder.borrowVersion.setText(item.getVersionName());
			holder.borrowVersion.setBackgroundColor(Color.parseColor(item.getVersionColor()));
			holder.name.setTextColor(Color.parseColor(item.getVersionColor()));

			holder.account.setText(UrlUtils.formatAmount(Math.round(item.getAccount()), false));
			holder.account.setTextSize(18);
			// An account of 25000 gets the "wan" unit label, while 9999 gets "yuan". Here
			// formatAmount is called with false, unlike the type-11 branch.
			if (item.getAccount() >= 10000) {
				holder.accountUnit.setText(activity.getString(R.string.chinese_wan));
			} else {
				holder.accountUnit.setText(activity.getString(R.string.chinese_yuan));
			}
		}
		// Statuses other than 1, 3, 4 and 7 show no status text, whatever a recycled row showed.
		if (item.getStatus() == 1) {
			holder.txStatus.setText(activity.getString(R.string.label_invest_now));
			holder.txStatus.setTextColor(activity.getResources().getColor(R.color.light_red));
		} else if (item.getStatus() == 4) {
			holder.txStatus.setText(activity.getString(R.string.value_borrow_status_4));
			holder.txStatus.setTextColor(activity.getResources().getColor(R.color.text_gray));

		} else if (item.getStatus() == 3) {
			holder.txStatus.setText(activity.getString(R.string.value_borrow_status_3));
			holder.txStatus.setTextColor(activity.getResources().getColor(R.color.text_gray));

		} else if (item.getStatus() == 7) {
			holder.txStatus.setText(activity.getString(R.string.value_borrow_status_7));
			holder.txStatus.setTextColor(activity.getResources().getColor(R.color.text_gray));
		} else {
			holder.txStatus.setText("");
		}
		// Stops any animation left from the row this view showed before, then sets the new
		// percent. Only values below 100 are animated; a full bar is drawn as it is.
		holder.percentView.cancelAnimation();
		holder.percentView.setPercent(item.getFloorProgressValue());
		if (item.getFloorProgressValue() < 100)
			holder.percentView.animatePercent(3000);
		// Stored last so the click listener above resolves this row.
		holder.position = position;

		return view;
	}

}
