/*
 * Binds a JSON list of transfers in progress to list rows, reusing each row's views through a
 * ButtonTextHolder. getView wraps the element at the position in an InvestTransTransferingObject,
 * fills six texts from it, makes the name open BorrowDetailFragment with the item's encId, and
 * arms the pause button to open a ConfirmDialogFragment. appendItems grows the same JSONArray that
 * getCount and getView read, so new rows appear once the caller notifies the list.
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
import com.dorleno.config.PayType;
import com.dorleno.entity.InvestTransTransferingObject;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.base.ConfirmDialogFragment;
import com.dorleno.view.ButtonTextHolder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows transfers in progress. Each element of items must itself be a JSONArray, read through an
 * InvestTransTransferingObject. The pause button is tagged "TRANSFERING-<borrowId>" and asks for
 * confirmation; the confirm dialog posts its arguments, with "borrowId", back to
 * InvestTransFragment, which finds the button by that tag and pauses.
 */
public class InvestTransferingAdapter extends BaseAdapter {
    /**
     * Kept for the row click handlers, which start fragments, read strings and reach the fragment
     * manager through it.
     */
    private Activity activity;
    private JSONArray items;
    private LayoutInflater inflater;

    public InvestTransferingAdapter(JSONArray items, Activity activity) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        ButtonTextHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the inflater does not apply the row root's XML layout
            // parameters.
            convertView = inflater.inflate(R.layout.adapter_invest_transfering, null);
            holder = new ButtonTextHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.name);
            holder.text2 = (TextView) convertView.findViewById(R.id.value_trans_money);
            holder.text3 = (TextView) convertView.findViewById(R.id.value_apr_before_trans);
            holder.text4 = (TextView) convertView.findViewById(R.id.value_apr_after_trans);
            holder.text5 = (TextView) convertView.findViewById(R.id.value_trans_day);
            holder.text6 = (TextView) convertView.findViewById(R.id.value_trans_progress);
            holder.button = (Button) convertView.findViewById(R.id.btn_pause_trans);
            // The holder rides on the row, so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ButtonTextHolder) convertView.getTag();
        }
        try {
            // If the element is not an array, getJSONArray throws and the catch below returns the
            // row without new texts or listeners.
            final InvestTransTransferingObject object = new InvestTransTransferingObject(items.getJSONArray(position));
            holder.text1.setText(object.getName());
            holder.text2.setText(object.getTransMoney());
            holder.text3.setText(object.getOldApr());
            holder.text4.setText(object.getNewApr());
            holder.text5.setText(object.getTransDay());
            holder.text6.setText(object.getTransProgress());
            // A new listener on each bind, because object is the item at this position and a
            // recycled row must open its current item.
            holder.text1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("encId", object.getEncId());
                    SharedFragmentActivity.startFragment(activity, BorrowDetailFragment.class, bundle);
                }
            });
            // Set on every bind, so a recycled row carries the tag and state of the item it shows.
            holder.button.setTag(PayType.TRANSFERING + "-" + object.getBorrowId());
            holder.button.setEnabled(true);
            holder.button.setClickable(true);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", activity.getString(R.string.label_pause_trans_hint));
                    bundle.putInt("borrowId", object.getBorrowId());
                    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                    fragment.setArguments(bundle);
                    fragment.show(activity.getFragmentManager(), "ConfirmFragment");
                }
            });
        } catch (JSONException e) {
            // Only logged; the view is still returned so the list keeps one row per element.
            e.printStackTrace();
        }
        return convertView;
    }
}
