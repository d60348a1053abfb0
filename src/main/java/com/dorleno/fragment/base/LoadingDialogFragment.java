package com.dorleno.fragment.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.dorleno.R;

/**
 * Spinner with a loading text while a request runs. Back cancels it, so a request that never
 * answers leaves no dead end; a tap outside does not.
 */
public class LoadingDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.hint_loading));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
