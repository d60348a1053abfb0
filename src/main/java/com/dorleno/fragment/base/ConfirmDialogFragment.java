/*
 * The caller must set arguments holding a "title" string. Any other keys ride along unchanged in
 * the BundleEvent, so they can identify which request an answer belongs to.
 */
package com.dorleno.fragment.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dorleno.R;
import com.dorleno.event.BundleEvent;

/**
 * Two-button confirm dialog. Either answer is posted on the EventBus as a BundleEvent that carries
 * this fragment's own arguments back.
 */
public class ConfirmDialogFragment extends DialogFragment{
    private String title;
    private Bundle arguments;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here or this line throws NullPointerException; a missing
        // "title" gives a null title.
        title = getArguments().getString("title");
        // The same Bundle reference is kept and later posted as is.
        arguments = getArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher).setTitle(title)
                .setPositiveButton(getActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        de.greenrobot.event.EventBus.getDefault().post(new BundleEvent(true, arguments));
                        ConfirmDialogFragment.this.dismiss();
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel posts the same bundle with false, so subscribers must check the
                        // flag before acting on the bundle.
                        de.greenrobot.event.EventBus.getDefault().post(new BundleEvent(false, arguments));
                        ConfirmDialogFragment.this.dismiss();
                    }
                })
                .create();
    }
}
