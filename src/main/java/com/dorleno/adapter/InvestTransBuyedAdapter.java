/*
 * List adapter for records read through InvestTransBuyedObject. Each record is an inner JSONArray
 * in a shared outer array extended by addItems. getView recycles rows through a ButtonTextHolder
 * on the view tag and fills name, rate after transfer, last day, transfer day, status and transfer
 * money. A contract button appears only when the record has a contract URL.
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
import com.dorleno.entity.InvestTransBuyedObject;
import com.dorleno.utils.BrowserLauncher;
import com.dorleno.view.ButtonTextHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTransBuyedAdapter extends BaseAdapter {
    private Activity activity;
    private JSONArray items;
    private LayoutInflater inflater;

    public InvestTransBuyedAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends each element of the page, in order, to the shared array. The caller must notify the
     * adapter afterwards for the list to redraw.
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
        // Ids equal positions, which stay stable since rows are only appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ButtonTextHolder holder;
        // Without a recyclable row, the layout is inflated and its six text views and button are
        // cached in the holder. The order of the lookups does not matter.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invest_trans_buyed, null);
            holder = new ButtonTextHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.name);
            holder.text3 = (TextView)convertView.findViewById(R.id.value_apr_after_trans);
            holder.text4 = (TextView)convertView.findViewById(R.id.value_invest_last_day);
            holder.text5 = (TextView)convertView.findViewById(R.id.value_trans_day);
            holder.text6 = (TextView)convertView.findViewById(R.id.value_status);
            holder.button = (Button)convertView.findViewById(R.id.btn_view_contract);
            holder.text2 = (TextView)convertView.findViewById(R.id.value_trans_money);
            convertView.setTag(holder);
        } else {
            holder = (ButtonTextHolder) convertView.getTag();
        }
        try {
            // A non-array element or a read failure prints the trace and leaves the recycled row
            // as it was.
            final InvestTransBuyedObject object = new InvestTransBuyedObject(items.getJSONArray(position));
            holder.text1.setText(object.getName());
            holder.text3.setText(object.getApr());
            holder.text4.setText(object.getTransLastDay());
            holder.text5.setText(object.getTransDay());
            holder.text6.setText(object.getStatus());
            holder.text2.setText(object.getTransMoney());
            // Visibility is set in both branches because the row may be recycled from a record
            // with the opposite state. An empty contract URL hides the button.
            if ("".equals(object.getContractUrl())) {
                holder.button.setVisibility(View.GONE);
            } else {
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contract URL is a path that gets the fixed site origin prepended
                        // before it is opened in a browser.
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
