/*
 * List adapter for account trade records. Each row is an inner JSONArray in a shared outer array
 * that addItems extends. getView recycles rows through a DetailViewHolder on the view tag and
 * fills trade type, usable money, income, outgo, time and detail from an InvestTradeObject.
 * Tapping the main section shows or hides that row's detail section.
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
import com.dorleno.entity.InvestTradeObject;
import com.dorleno.view.DetailViewHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTradeAdapter extends BaseAdapter {
    private JSONArray items;
    private Activity activity;
    private LayoutInflater inflater;

    public InvestTradeAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends the page's elements in order to the shared array. The list updates only after the
     * caller notifies the adapter of the change.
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
        // Ids are positions; because only appends happen, an existing row keeps its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder;
        // When no view is offered for reuse, the layout is inflated and its six text views and two
        // sections are cached in a holder on the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invest_trade, null);
            holder = new DetailViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.trade_type);
            holder.text2 = (TextView)convertView.findViewById(R.id.account_use_money);
            holder.text3 = (TextView)convertView.findViewById(R.id.income);
            holder.text4 = (TextView)convertView.findViewById(R.id.outgo);
            holder.text5 = (TextView)convertView.findViewById(R.id.addtime);
            holder.text6 = (TextView)convertView.findViewById(R.id.detail);
            holder.layout1 = (LinearLayout)convertView.findViewById(R.id.layout_main);
            holder.layout2 = (LinearLayout)convertView.findViewById(R.id.layout_detail);
            convertView.setTag(holder);
        } else {
            holder = (DetailViewHolder) convertView.getTag();
        }
        try {
            // If the element is not a JSONArray or reading fails, the trace is printed and the row
            // is returned without rebinding.
            final InvestTradeObject object = new InvestTradeObject(this.items.getJSONArray(position));
            holder.text1.setText(object.getTradeType());
            holder.text2.setText(object.getAccountUseMoney());
            holder.text3.setText(object.getIncome());
            holder.text4.setText(object.getOutgo());
            holder.text5.setText(object.getAddtime());
            holder.text6.setText(object.getDetail());
            // Each bind starts collapsed, so a recycled row does not show another item's detail.
            holder.layout2.setVisibility(View.GONE);
            // The click listener needs an effectively final reference. It is bound to this row
            // view's holder, which is the same object on every rebind of that view.
            final DetailViewHolder finalHolder = holder;
            holder.layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanded or collapsed is a property of the row view until it is bound again.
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
