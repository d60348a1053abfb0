package com.dorleno.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorleno.activity.MainActivity;
import com.dorleno.utils.PrefUtils;

import java.util.List;

/**
 * Guide pages. A tap on the last page marks the guide as seen (pref_isFirstIn false, so the
 * splash goes to the main screen from then on), opens MainActivity and closes the guide.
 */
public class GuidePagerAdapter extends ViewPagerAdapter {

    public GuidePagerAdapter(List<View> pages, final Activity activity) {
        super(pages);
        pages.get(pages.size() - 1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefUtils.putBoolean(activity, "pref_isFirstIn", false);
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        });
    }
}
