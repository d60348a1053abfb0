/*
 * Base for the app's fragments: createView inflates a layout and runs four overridable init hooks
 * in a fixed order. Subclasses that call enableEventBus are registered on the EventBus in onResume
 * and unregistered in onDestroy. Each registered fragment also handles EnabledEvent by closing its
 * activity when an integrity check fails.
 */
package com.dorleno.fragment.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorleno.R;
import com.dorleno.event.EnabledEvent;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;

public class BaseFragment extends Fragment implements View.OnClickListener {
    private boolean eventBusEnabled = false;
    protected View rootView;
    public Activity activity;
    protected TitleBar titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here, so members that use it must not run before onCreate.
        activity = this.getActivity();
    }


    /**
     * Subclasses call this from onCreateView; the view is inflated unattached because the
     * framework attaches the returned view itself.
     */
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(layoutId,container,false);
        initAll();
        return  rootView;
    }

    /**
     * rootView is set before the hooks run, so initView can look up views in it.
     */
    private void initAll() {
        initView();
        initData();
        initListeners();
        initExtras();
    }

    protected void initExtras() {
    }
    protected void initListeners() {
    }
    protected void initData() {
    }
    protected void initView() {
    }
    // Subclasses call this to be registered on the event bus while resumed.
    protected void enableEventBus() {
        // Must run before the first onResume for the fragment to be registered then; the flag is
        // never cleared.
        eventBusEnabled = true;
    }

    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (eventBusEnabled) {
                // Registration lasts through pauses until here, so events posted while the
                // fragment is paused are still delivered.
                de.greenrobot.event.EventBus.getDefault().unregister(this);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The isRegistered check keeps a later resume from registering a second time.
            if (eventBusEnabled && !de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
                de.greenrobot.event.EventBus.getDefault().register(this);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(EnabledEvent event) {
        boolean enabled = event.getEnabled();
        if(!enabled) {
            // Every registered fragment receives the event, so each one shows the toast and
            // finishes the activity.
            ToastUtils.showToast(activity.getApplicationContext(), R.string.hint_integrity_error, 1);
            activity.finish();
        }

    }
}
