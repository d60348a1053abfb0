/*
 * List adapter for investment records. Each record is an inner JSONArray inside one outer
 * JSONArray that addItems keeps extending. getView recycles row views through a holder stored in
 * the view tag, wraps the row array in an InvestBorrowObject and fills seven text fields. Tapping
 * the name opens the borrow detail screen by encId. The contract button opens the contract page in
 * a browser and shows only for a nonempty contract URL. The collection button opens a list by tid
 * and shows only when tid is nonzero.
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
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.entity.InvestBorrowObject;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.BorrowListFragment;
import com.dorleno.utils.BrowserLauncher;
import com.dorleno.view.InvestBorrowHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestBorrowAdapter extends BaseAdapter {
    private Activity activity;
    private JSONArray items;
    private LayoutInflater inflater;

    public InvestBorrowAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends each element of the given page, in order, to the end of the shared array. The list
     * redraws only after the caller notifies the adapter that its data changed.
     */
    public void addItems(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                items.put(array.get(i));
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
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions; because addItems only appends, an existing row keeps its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvestBorrowHolder holder;
        // With no row to recycle, the layout is inflated and its child views are looked up once
        // and cached in a holder on the view's tag. Recycled rows skip those lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invest_borrow, null);
            holder = new InvestBorrowHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.aprView = (TextView) convertView.findViewById(R.id.apr);
            holder.investLastDayView = (TextView) convertView.findViewById(R.id.value_invest_last_day);
            holder.investDayView = (TextView) convertView.findViewById(R.id.value_invest_day);
            holder.contractButton = (Button) convertView.findViewById(R.id.btn_view_contract);
            holder.collectionButton = (Button) convertView.findViewById(R.id.btn_view_collection);
            holder.statusView = (TextView) convertView.findViewById(R.id.value_status);
            holder.investMoneyView = (TextView) convertView.findViewById(R.id.value_invest_money);
            holder.rewardView = (TextView) convertView.findViewById(R.id.value_reward);
            convertView.setTag(holder);
        } else {
            holder = (InvestBorrowHolder) convertView.getTag();
        }
        try {
            // Each element must itself be a JSONArray. If it is not, or reading it fails, the
            // trace is printed and the row is returned without rebinding, so it shows what it last
            // showed.
            final InvestBorrowObject object = new InvestBorrowObject(items.getJSONArray(position));
            holder.nameView.setText(object.getName());
            holder.aprView.setText(object.getApr());
            holder.investDayView.setText(object.getInvestDay());
            holder.investLastDayView.setText(object.getInvestLastDay());
            holder.investMoneyView.setText(object.getMoney());
            holder.rewardView.setText(object.getReward());
            holder.statusView.setText(object.getStatus());

            // Listeners are reassigned on every bind, so a recycled row always opens the record it
            // currently displays.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("encId", object.getEncId());
                    SharedFragmentActivity.startFragment(activity, BorrowDetailFragment.class, bundle);
                }
            });
            // Visibility is set in both branches because a recycled row may still carry the
            // previous record's state. An empty contract URL means there is no contract to open.
            if ("".equals(object.getContractUrl())) {
                holder.contractButton.setVisibility(View.GONE);
            } else {
                holder.contractButton.setVisibility(View.VISIBLE);
                holder.contractButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contract URL is treated as a path on a fixed site origin, which is
                        // prepended here to form the full page address.
                        BrowserLauncher.open(activity, "https://www.lender.example" + object.getContractUrl());
                    }
                });
            }
            // A tid of 0 hides the button. Otherwise it opens the list fragment through the
            // non-scrolling container, passing the tid under the key "tid".
            if (object.getTid() == 0) {
                holder.collectionButton.setVisibility(View.GONE);
            } else {
                holder.collectionButton.setVisibility(View.VISIBLE);
                holder.collectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("tid", object.getTid());
                        SharedFragmentActivity.startFragmentNoScroll(activity, BorrowListFragment.class, bundle);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
