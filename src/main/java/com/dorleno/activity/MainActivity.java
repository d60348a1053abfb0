/*
 * Hosts four bottom tabs that share one content frame, and gives each tab its own back stack of
 * fragments. fragmentStacks maps each tab tag to a Stack. switchFragment puts a fragment in the
 * frame and can push it, popFragment shows the entry under the top and pops, and onBackPressed
 * chooses between them. currentTab, set by the tab listener, picks the stack that back presses and
 * activity results use. onCreate also handles a "login" extra and deep-link URIs.
 */
package com.dorleno.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dorleno.R;
import com.dorleno.fragment.AccountFragment;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.MainFragment;
import com.dorleno.fragment.MoreFragment;
import com.dorleno.fragment.ProjectFragment;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.utils.UrlUtils;

import java.util.HashMap;
import java.util.Stack;

public class MainActivity extends Activity {
    private TabHost tabHost;
    /**
     * Keys are the four tab tags put in onCreate; every stack lookup assumes the tag is one of
     * them.
     */
    private HashMap<String, Stack<Fragment>> fragmentStacks;
    private String currentTab;
    /**
     * The first visit to a tab creates and pushes its root fragment. Later visits show the stack's
     * top again without pushing, so the stack keeps its depth.
     */
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabName) {
            currentTab = tabName;
            //创建首次的Fragment页面

            if (fragmentStacks.get(tabName).size() == 0) {
                if (tabName.equals("tab_main_identifier")) {
                    switchFragment(tabName, new MainFragment(), false, true);
                } else if (tabName.equals("tab_project_identifier")) {
                    switchFragment(tabName, new ProjectFragment(), false, true);
                } else if (tabName.equals("tab_account_identifier")) {
                    switchFragment(tabName, new AccountFragment(), false, true);
                } else if (tabName.equals("tab_more_identifier")) {
                    switchFragment(tabName, new MoreFragment(), false, true);
                }
            } else {
                switchFragment(tabName, fragmentStacks.get(tabName).lastElement(), false, false);
            }
        }

    };

    /**
     * 创建Tab标签
     */
    private View createTabIndicator(int iconResId, int textResId) {
        //tabs_icon是自己定义好的布局
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
        ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        iconView.setImageDrawable(getResources().getDrawable(iconResId));
        TextView tabNameView = (TextView) tabIndicator.findViewById(R.id.tab_name);
        tabNameView.setText(getResources().getString(textResId));
        return tabIndicator;
    }

    /**
     * 添加标签页
     */
    public void setupTabs() {

        //创建tab标签1

        TabHost.TabSpec mainTabSpec = tabHost.newTabSpec("tab_main_identifier");
        tabHost.setCurrentTab(-3);
        // All four tabs return the same view, so switching tabs changes no content by itself; the
        // fragments shown by switchFragment fill it.
        mainTabSpec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        mainTabSpec.setIndicator(createTabIndicator(R.drawable.tab_main_state_btn, R.string.tab_name_main));
        tabHost.addTab(mainTabSpec);

        //创建tab标签2

        TabHost.TabSpec projectTabSpec = tabHost.newTabSpec("tab_project_identifier");
        projectTabSpec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        projectTabSpec.setIndicator(createTabIndicator(R.drawable.tab_project_state_btn, R.string.tab_name_project));
        tabHost.addTab(projectTabSpec);

        //创建tab标签3

        TabHost.TabSpec accountTabSpec = tabHost.newTabSpec("tab_account_identifier");
        accountTabSpec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        accountTabSpec.setIndicator(createTabIndicator(R.drawable.tab_account_state_btn, R.string.tab_name_account));
        tabHost.addTab(accountTabSpec);

        //创建tab标签4

        TabHost.TabSpec moreTabSpec = tabHost.newTabSpec("tab_more_identifier");
        moreTabSpec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        moreTabSpec.setIndicator(createTabIndicator(R.drawable.tab_more_state_btn, R.string.tab_name_more));
        tabHost.addTab(moreTabSpec);


    }

    /**
     * The index follows the order in which setupTabs adds the tabs: 0 main, 1 project, 2 account,
     * 3 more.
     */
    public void setCurrentTab(int index) {
        tabHost.setCurrentTab(index);
    }

    public void handleDeepLink(Uri uri) {
        // Only URIs with this scheme and host are handled; all others are ignored. A /notice path
        // opens an appnotice page in ViewPageActivity with the announcement title, /success opens
        // its page with no title, and /borrow/detail opens the detail fragment with the last path
        // segment as encId, so /borrow/detail/ab12 gives ab12.
        if (uri != null && uri.getScheme().equals("lendapp") && uri.getHost().equals("www.lendapp.example")) {
            Bundle bundle = new Bundle();
            String path = uri.getPath();
            if (path.startsWith("/notice")) {
                Intent intent = new Intent(MainActivity.this, ViewPageActivity.class);
                // replace swaps every occurrence of "notice", so /notice/7 becomes /appnotice/7.
                bundle.putString("url", UrlUtils.buildUrl("https://m.lendapp.example" + path.replace("notice", "appnotice")));
                bundle.putInt("midTitleResId", R.string.label_service_and_announcement);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (path.startsWith("/success")) {
                Intent intent = new Intent(MainActivity.this, ViewPageActivity.class);
                bundle.putString("url", UrlUtils.buildUrl("https://m.lendapp.example" + path));
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (path.startsWith("/borrow/detail")) {
                bundle.putString("encId", path.substring(path.lastIndexOf("/") + 1));
                SharedFragmentActivity.startFragment(MainActivity.this, BorrowDetailFragment.class, bundle);
            }
        }
    }

    /**
     * With memorize set, the fragment is pushed onto the tag's stack before it is shown; without
     * it the fragment is only displayed.
     */
    public void switchFragment(String tag, Fragment fragment, boolean isFirstFragment, boolean memorize) {
        if (memorize) {
            Stack<Fragment> fragmentStack = fragmentStacks.get(tag);
            fragmentStack.push(fragment);
        }
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    public void popFragment() {
        // Needs at least two entries on the current stack: it shows the one below the top, then
        // pops the top. For [root, list, detail] it shows list and leaves [root, list].
        Fragment fragment = fragmentStacks.get(currentTab).elementAt(fragmentStacks.get(currentTab).size() - 2);
        fragmentStacks.get(currentTab).pop();
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();  //开启一个Fragment事务
        transaction.replace(R.id.realtabcontent, fragment);
        transaction.commit();
    }

    public void goBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the top fragment of the current tab.
        if (fragmentStacks.get(currentTab).size() != 0) {
            fragmentStacks.get(currentTab).lastElement().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        // The top fragment must be a BaseFragment. When it reports isLoginRequired, back does
        // nothing; otherwise a stack holding only the root lets the activity handle back, and a
        // deeper stack pops one level.
        BaseFragment baseFragment = (BaseFragment) fragmentStacks.get(currentTab).lastElement();
        if (baseFragment.isLoginRequired()) {

        } else {
            if (fragmentStacks.get(currentTab).size() == 1) {
                super.onBackPressed();
            } else {
                popFragment();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main_tab_fragment_layout);
        // The stacks must exist before any tab is added: adding the first tab selects it and fires
        // tabChangeListener, which reads them.
        fragmentStacks = new HashMap<String, Stack<Fragment>>();
        fragmentStacks.put("tab_main_identifier", new Stack<Fragment>());
        fragmentStacks.put("tab_project_identifier", new Stack<Fragment>());
        fragmentStacks.put("tab_account_identifier", new Stack<Fragment>());
        fragmentStacks.put("tab_more_identifier", new Stack<Fragment>());

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(tabChangeListener);
        tabHost.setup();
        setupTabs();


        Intent intent = getIntent();
        if (intent.getStringExtra("login") != null) {
            Log.i("MAIN", intent.getStringExtra("login"));
            // A "login" extra opens the account tab, at index 2.
            this.setCurrentTab(2);
        }
        Uri uri = intent.getData();
        if (uri != null) {
            this.handleDeepLink(uri);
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
