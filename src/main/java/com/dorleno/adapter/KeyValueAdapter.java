package com.dorleno.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner adapter that shows values and keeps their keys in the same order, so the key of a
 * position is the one added with the value shown there.
 */
public class KeyValueAdapter extends ArrayAdapter<String> {
    private List<String> keys = new ArrayList<String>();

    public KeyValueAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public void addPairs(String[] keys, String[] values) {
        this.keys.addAll(Arrays.asList(keys));
        addAll(values);
    }

    public String getKey(int position) {
        return keys.get(position);
    }
}
