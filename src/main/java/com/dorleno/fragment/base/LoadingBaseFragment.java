/*
 * Shows a loading dialog as soon as the fragment is created when the network is available, or a
 * network-error toast when it is not, and dismisses the dialog when a LogoutEvent arrives.
 */
package com.dorleno.fragment.base;

import android.os.Bundle;

import com.dorleno.R;
import com.dorleno.event.LogoutEvent;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;

public class LoadingBaseFragment extends BaseFragment {
    /**
     * Stays null when there was no network at creation.
     */
    public LoadingDialogFragment loadingDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            ToastUtils.showToast(activity.getApplicationContext(), R.string.network_error);
        } else {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.show(getFragmentManager(), "LoadingFragment");
        }
    }

    public void onEventMainThread(LogoutEvent event) {
        CommonUtils.dismissDialog(loadingDialog);
    }
}
