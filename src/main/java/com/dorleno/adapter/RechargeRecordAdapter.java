/*
 * Binds a JSON list of recharge records to rows of five texts held in a TextLayoutHolder. getView
 * wraps the element at the position in a RechargeRecordObject and copies its trade type, trade
 * style, account, add time and status into the row. appendItems adds to the same array that
 * getCount counts, so new rows appear once the caller notifies the list.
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
import com.dorleno.entity.RechargeRecordObject;
import com.dorleno.view.TextLayoutHolder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows recharge records. Each element of items must itself be a JSONArray, read through a
 * RechargeRecordObject.
 */
public class RechargeRecordAdapter extends BaseAdapter {
    private JSONArray items;
    private LayoutInflater inflater;

    public RechargeRecordAdapter(JSONArray items, Activity activity) {
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends entries in their given order. The caller must call notifyDataSetChanged afterwards.
     */
    public void appendItems(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                // Android's JSONArray.get throws for a null element; that element is logged and
                // skipped, and the rest are still appended.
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
        // No item object is exposed for any position; rows read their data straight from items.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextLayoutHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_recharge_record, null);
            holder = new TextLayoutHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.trade_type);
            holder.text2 = (TextView) convertView.findViewById(R.id.trade_style);
            holder.text3 = (TextView) convertView.findViewById(R.id.account);
            holder.text4 = (TextView) convertView.findViewById(R.id.addtime);
            holder.text5 = (TextView) convertView.findViewById(R.id.status);
            // The holder rides on the row, so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (TextLayoutHolder) convertView.getTag();
        }
        try {
            // A non-array element makes getJSONArray throw; the catch leaves the row's texts as
            // they were and the row is still returned.
            RechargeRecordObject record = new RechargeRecordObject(items.getJSONArray(position));
            holder.text1.setText(record.getTradeType());
            holder.text2.setText(record.getTradeStyle());
            holder.text3.setText(record.getAccount());
            holder.text4.setText(record.getAddtime());
            holder.text5.setText(record.getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
