/*
 * List adapter for records read through InvestTransCanTransferObject. Each record is an inner
 * JSONArray in a shared outer array extended by addItems. getView recycles rows through a holder
 * on the view tag and fills name, rate, invest day, last day and transferable money. Tapping the
 * name opens the borrow detail screen by encId. The operation button shows only when tenderId is
 * nonzero and then opens InvestTransNowFragment with that tenderId.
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
import com.dorleno.entity.InvestTransCanTransferObject;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.InvestTransNowFragment;
import com.dorleno.view.InvestTransCanTransferHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTransCanTransferAdapter extends BaseAdapter {
    private Activity activity;
    private JSONArray items;
    private LayoutInflater inflater;

    public InvestTransCanTransferAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends the page's elements in order to the shared array. The list shows them only after the
     * caller notifies the adapter.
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
        // Ids are positions; appending keeps every earlier row's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvestTransCanTransferHolder holder;
        // With no row to reuse, the layout is inflated and its five text views and one button are
        // cached in a holder on the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invest_trans_can_transfer, null);
            holder = new InvestTransCanTransferHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.aprView = (TextView) convertView.findViewById(R.id.apr);
            holder.investLastDayView = (TextView) convertView.findViewById(R.id.value_invest_last_day);
            holder.investDayView = (TextView) convertView.findViewById(R.id.value_invest_day);
            holder.operationButton = (Button) convertView.findViewById(R.id.btn_operation);
            holder.canTransMoneyView = (TextView) convertView.findViewById(R.id.value_can_trans_money);
            convertView.setTag(holder);
        } else {
            holder = (InvestTransCanTransferHolder) convertView.getTag();
        }
        try {
            // If the element is not a JSONArray or reading fails, the trace is printed and the row
            // keeps whatever it showed before.
            final InvestTransCanTransferObject object = new InvestTransCanTransferObject(items.getJSONArray(position));
            holder.nameView.setText(object.getName());
            holder.aprView.setText(object.getApr());
            holder.investDayView.setText(object.getInvestDay());
            holder.investLastDayView.setText(object.getInvestLastDay());
            holder.canTransMoneyView.setText(object.getCanTransMoney());

            // Reassigned on every bind so a recycled row opens the detail of the record it now
            // shows.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("encId", object.getEncId());
                    SharedFragmentActivity.startFragment(activity, BorrowDetailFragment.class, bundle);
                }
            });
            // A tenderId of 0 hides the button. Both branches set visibility so a recycled row
            // never keeps the previous record's state. A nonzero id is passed on under the key
            // "tenderId".
            if (object.getTenderId() == 0) {
                holder.operationButton.setVisibility(View.GONE);
            } else {
                holder.operationButton.setVisibility(View.VISIBLE);
                holder.operationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("tenderId", object.getTenderId());
                        SharedFragmentActivity.startFragment(activity, InvestTransNowFragment.class, bundle);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
