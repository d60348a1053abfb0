/*
 * Hosts whatever BaseFragment class is named in its start intent, so a screen can be opened as a
 * fragment without an activity of its own. The three static starters put the class under one extra
 * key and copy the caller's args into the same extras. They differ only in adding the no-scroll
 * flag or the new-task flag. onCreate picks the layout from that flag, then shows the fragment
 * through showFragment.
 */
package com.dorleno.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.dorleno.R;
import com.dorleno.fragment.base.BaseFragment;

public class SharedFragmentActivity extends BaseActivity {

    /**
     * Start a Fragment.
     */
    public static void startFragment(Context context,
                                      Class<? extends BaseFragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, SharedFragmentActivity.class);
        intent.putExtra("intent_fragment_name", fragmentClass);
        if (args != null) {
            // The args share the intent's extras with the class and the flag, so an arg with one
            // of those keys overwrites it.
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    public static void startFragmentNoScroll(Context context,
                                      Class<? extends BaseFragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, SharedFragmentActivity.class);
        intent.putExtra("intent_fragment_name", fragmentClass);
        // Makes onCreate use the no-scroll layout.
        intent.putExtra("intent_fragment_no_scroll", true);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    public static void startFragmentNewTask(Context context,
                                             Class<? extends BaseFragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, SharedFragmentActivity.class);
        intent.putExtra("intent_fragment_name", fragmentClass);
        if (args != null) {
            intent.putExtras(args);
        }
        // Android requires this flag when the context is not an Activity, such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Show Fragment.
     */
    protected void showFragment(Class<? extends BaseFragment> fragmentClass,
                                Bundle args) {
        // The arguments are the whole intent extras, so the fragment also receives the class and
        // no-scroll entries.
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(),
                args);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.content_fragment, fragment);
        // This commit goes through even after the activity state has been saved, instead of
        // throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isNoScroll = getIntent().getBooleanExtra("intent_fragment_no_scroll",false);

        if (isNoScroll) {
            setContentView(R.layout.activity_shared_noscroll_fragment);
        } else {
            setContentView(R.layout.activity_sharedfragment);
        }

        Class<? extends BaseFragment> fragmentClass = (Class<? extends BaseFragment>) getIntent()
                .getSerializableExtra("intent_fragment_name");
        // Without a fragment class the activity shows only its empty layout. A recreated activity
        // keeps the fragment that the system restored.
        if (fragmentClass != null && savedInstanceState == null) {
            showFragment(fragmentClass, getIntent().getExtras());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
