/*
 * List adapter for records read through InvestBorrowCollectionObject. Each record is an inner
 * JSONArray in a shared outer array that addItems extends. getView recycles rows through a holder
 * on the view tag and writes eight text fields: name, rate, invest day and money, and the repay
 * and repay-yes day and account values. Tapping the name opens the borrow detail screen with the
 * record's encId.
 */
package com.dorleno.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.entity.InvestBorrowCollectionObject;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.view.InvestBorrowCollectionHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestBorrowCollectionAdapter extends BaseAdapter {
    private Activity activity;
    private JSONArray items;
    private LayoutInflater inflater;

    public InvestBorrowCollectionAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends the page's elements in order to the shared array. The caller must notify the adapter
     * afterwards for the new rows to appear.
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
        // Positions double as ids; appending never moves an existing row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvestBorrowCollectionHolder holder;
        // Without a recyclable row, the layout is inflated and its eight text views are cached in
        // a holder on the tag. Reused rows read the holder back instead.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invest_borrow_collection, null);
            holder = new InvestBorrowCollectionHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.aprView = (TextView)convertView.findViewById(R.id.apr);
            holder.investDayView = (TextView)convertView.findViewById(R.id.value_invest_day);
            holder.investMoneyView = (TextView)convertView.findViewById(R.id.value_invest_money);
            holder.repayDayView = (TextView)convertView.findViewById(R.id.value_repay_day);
            holder.repayYesDayView = (TextView)convertView.findViewById(R.id.value_repay_yes_day);
            holder.repayAccountView = (TextView)convertView.findViewById(R.id.value_repay_account);
            holder.repayYesAccountView = (TextView)convertView.findViewById(R.id.value_repay_yes_account);
            convertView.setTag(holder);
        } else {
            holder = (InvestBorrowCollectionHolder) convertView.getTag();
        }
        try {
            // If the element is not a JSONArray or reading fails, the catch prints the trace and
            // the view is returned with whatever it displayed before.
            final InvestBorrowCollectionObject object = new InvestBorrowCollectionObject(items.getJSONArray(position));
            holder.nameView.setText(object.getName());
            holder.aprView.setText(object.getApr());
            holder.investDayView.setText(object.getInvestDay());
            holder.investMoneyView.setText(object.getMoney());
            holder.repayDayView.setText(object.getRepayDay());
            holder.repayYesDayView.setText(object.getRepayYesDay());
            holder.repayAccountView.setText(object.getRepayAccount());
            holder.repayYesAccountView.setText(object.getRepayYesAccount());

            // Set on every bind so a recycled row opens the record it now displays. The encId is
            // the key BorrowDetailFragment receives.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("encId", object.getEncId());
                    SharedFragmentActivity.startFragment(activity, BorrowDetailFragment.class, bundle);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
