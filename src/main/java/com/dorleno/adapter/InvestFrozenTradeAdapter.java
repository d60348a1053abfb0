/*
 * List adapter for frozen-fund trade records. Each row is an inner JSONArray inside a shared outer
 * array that addItems grows. getView recycles rows through a TextLayoutHolder kept in the view tag
 * and fills trade type, freeze, unfreeze, time and detail text from an InvestFrozenTradeObject. It
 * also makes the main section a toggle that shows or hides the detail section of that row.
 */
package com.dorleno.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.InvestFrozenTradeObject;
import com.dorleno.view.TextLayoutHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestFrozenTradeAdapter extends BaseAdapter {
    private JSONArray items;
    private Activity activity;
    private LayoutInflater inflater;

    public InvestFrozenTradeAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends each element of the page, in order, to the shared array. The caller must notify the
     * adapter afterwards so the list shows the added rows.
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
        // Ids equal positions, which stay stable because rows are only ever appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextLayoutHolder holder;
        // With nothing to recycle, the layout is inflated, and the five text views plus the main
        // and detail sections are cached in the holder on the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invest_frozen_trade, null);
            holder = new TextLayoutHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.trade_type);
            holder.text2 = (TextView)convertView.findViewById(R.id.freeze);
            holder.text3 = (TextView)convertView.findViewById(R.id.unfreeze);
            holder.text4 = (TextView)convertView.findViewById(R.id.addtime);
            holder.text5 = (TextView)convertView.findViewById(R.id.detail);
            holder.layout1 = (LinearLayout)convertView.findViewById(R.id.layout_main);
            holder.layout2 = (LinearLayout)convertView.findViewById(R.id.layout_detail);
            convertView.setTag(holder);
        } else {
            holder = (TextLayoutHolder) convertView.getTag();
        }
        try {
            // A non-array element or a read failure prints the trace and skips the bind, leaving
            // the recycled row's old text in place.
            final InvestFrozenTradeObject object = new InvestFrozenTradeObject(this.items.getJSONArray(position));
            holder.text1.setText(object.getTradeType());
            holder.text2.setText(object.getFreeze());
            holder.text3.setText(object.getUnfreeze());
            holder.text4.setText(object.getAddtime());
            holder.text5.setText(object.getDetail());
            // Each bind starts collapsed, so a recycled row does not show another item's detail.
            holder.layout2.setVisibility(View.GONE);
            // The listener needs an effectively final reference. It captures the holder of this
            // row view, and that holder stays with the view across rebinds.
            final TextLayoutHolder finalHolder = holder;
            holder.layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expanded state lives in the row view until the view is bound again.
                    if (finalHolder.layout2.getVisibility() == View.GONE) {
                        finalHolder.layout2.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.layout2.setVisibility(View.GONE);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
