/*
 * Displays an HTML string, passed in the arguments under content, in a WebView, with the title
 * taken from the string resource under titleMiddleTxt. initData reads both and turns off plugins
 * and file and content access before initExtras loads the HTML.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorleno.R;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.view.TitleBar;

public class WebContentFragment extends BaseFragment {
    private String content;
    private WebView webView;

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(com.dorleno.R.id.title_bar);
        webView = (WebView) rootView.findViewById(R.id.webview);
    }

    @Override
    protected void initData() {
        int middleTitleRes = getArguments().getInt("titleMiddleTxt");
        content = getArguments().getString("content");
        titleBar.setTitle(middleTitleRes);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
    }

    @Override
    protected void initExtras() {
        // The HTML is loaded from the string itself with a null base URL, which the WebView treats
        // as about:blank, so no page address is fetched.
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_web_content_view);
    }
}
