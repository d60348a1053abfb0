/*
 * List adapter for records read through InvestTransTransferedObject. Each record is an inner
 * JSONArray in a shared outer array extended by addItems. getView recycles rows through a holder
 * on the view tag and fills name, rates before and after transfer, transfer day, status and
 * transfer money. A contract button appears only for records with a nonempty contract URL.
 */
package com.dorleno.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.InvestTransTransferedObject;
import com.dorleno.utils.BrowserLauncher;
import com.dorleno.view.InvestTransTransferedHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTransTransferedAdapter extends BaseAdapter {
    private Activity activity;
    private JSONArray items;
    private LayoutInflater inflater;

    public InvestTransTransferedAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends each element of the page, in order, to the shared array. The caller must notify the
     * adapter afterwards for the rows to appear.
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
        // Ids equal positions and stay stable because rows are only appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvestTransTransferedHolder holder;
        // When there is nothing to recycle, the layout is inflated and its six text views and
        // contract button are cached in a holder on the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invest_trans_transfered, null);
            holder = new InvestTransTransferedHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.oldAprView = (TextView) convertView.findViewById(R.id.value_apr_before_trans);
            holder.newAprView = (TextView) convertView.findViewById(R.id.value_apr_after_trans);
            holder.transDayView = (TextView) convertView.findViewById(R.id.value_trans_day);
            holder.statusView = (TextView) convertView.findViewById(R.id.value_status);
            holder.contractButton = (Button) convertView.findViewById(R.id.btn_view_contract);
            holder.transMoneyView = (TextView) convertView.findViewById(R.id.value_trans_money);
            convertView.setTag(holder);
        } else {
            holder = (InvestTransTransferedHolder) convertView.getTag();
        }
        try {
            // A non-array element or a read failure prints the trace and returns the row unchanged
            // from its last bind.
            final InvestTransTransferedObject object = new InvestTransTransferedObject(items.getJSONArray(position));
            holder.nameView.setText(object.getName());
            holder.oldAprView.setText(object.getOldApr());
            holder.newAprView.setText(object.getNewApr());
            holder.transDayView.setText(object.getTransDay());
            holder.statusView.setText(object.getStatus());
            holder.transMoneyView.setText(object.getTransMoney());
            // Both branches set visibility because a recycled row may come from a record with the
            // opposite state. An empty contract URL hides the button.
            if ("".equals(object.getContractUrl())) {
                holder.contractButton.setVisibility(View.GONE);
            } else {
                holder.contractButton.setVisibility(View.VISIBLE);
                holder.contractButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contract URL is a path, so the fixed site origin is prepended before
                        // it is opened in a browser.
                        BrowserLauncher.open(activity, "https://www.lender.example" + object.getContractUrl());
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
