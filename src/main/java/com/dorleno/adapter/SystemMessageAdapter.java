/*
 * Binds a JSON list of messages to rows showing title, content and add time, using three of the
 * texts of a QuadTextHolder. getView reads the element at the position as an object and fills each
 * text through JsonUtils.getString with an empty default. appendItems adds to the array that
 * getCount and getView read, so new rows appear once the caller notifies the list.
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
import com.dorleno.utils.JsonUtils;
import com.dorleno.view.QuadTextHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows system messages. Each element of items is an object with "title", "content" and
 * "addtime"; a missing key shows as empty text.
 */
public class SystemMessageAdapter extends BaseAdapter {
    private JSONArray items;
    private LayoutInflater inflater;

    public SystemMessageAdapter(JSONArray items, Activity activity) {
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
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuadTextHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_system_message, null);
            holder = new QuadTextHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.message_title);
            holder.text2 = (TextView) convertView.findViewById(R.id.message_content);
            holder.text3 = (TextView) convertView.findViewById(R.id.message_addtime);
            // The holder rides on the row, so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (QuadTextHolder) convertView.getTag();
        }
        try {
            // getJSONObject throws when the element is not an object, and the catch then leaves
            // the row's texts as they were.
            JSONObject message = items.getJSONObject(position);
            holder.text1.setText(JsonUtils.getString(message, "title", ""));
            holder.text2.setText(JsonUtils.getString(message, "content", ""));
            holder.text3.setText(JsonUtils.getString(message, "addtime", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
