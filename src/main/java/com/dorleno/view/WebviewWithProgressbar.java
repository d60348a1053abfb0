/*
 * Wraps a WebView with a NumberProgressBar that tracks page loading. The chrome client pushes each
 * progress value to the bar, and the view client shows the bar when a page starts and hides it
 * when it finishes. loadUrl first copies cookies from the application's shared java.net cookie
 * store into the WebView's CookieManager, then loads the page. Links inside the page stay in the
 * WebView only for http(s) links to the fixed site host and for relative links. Every other link
 * is handed to the system as a view intent.
 */
package com.dorleno.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dorleno.GlobalApplication;
import com.dorleno.R;
import com.dorleno.utils.UrlUtils;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

public class WebviewWithProgressbar extends LinearLayout {
    private Context context;
    private WebView webView;
    /**
     * Range 0 to 100, matching WebChromeClient progress values.
     */
    private NumberProgressBar progressBar;
    private String currentUrl = "";

    public WebviewWithProgressbar(Context context) {
        super(context);
        initView(context);
    }


    public WebviewWithProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WebviewWithProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Runs from every constructor. Initial scale 1 (percent) with overview mode and a wide
     * viewport opens pages zoomed out; JavaScript is on and the bar starts at 0.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.webview_with_progressbar, this);
        progressBar = (NumberProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);
        webView = (WebView) findViewById(R.id.webview_container);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new ProgressWebViewClient());
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setClickable(false);
        progressBar.setProgress(0);
    }

    /**
     * Cookies are copied before loading, so the first request already carries them.
     */
    public void loadUrl(String url) {
        syncCookies(url);
        webView.loadUrl(url);
    }

    /**
     * Joins every cookie stored for the fixed site into one string, each HttpCookie.toString()
     * followed by ';', so two plain cookies give name1=value1;name2=value2;. The string is set for
     * the given url whatever its host. A bad URI only prints a stack trace, and an empty string is
     * still passed to setCookie.
     */
    public void syncCookies(String url) {
        CookieStore cookieJar = GlobalApplication.cookieManager.
                getCookieStore();
        List<HttpCookie> cookies = null;
        String cookie = "";
        try {
            cookies = cookieJar.get(new URI("https://www.lendly.example"));
            for (HttpCookie httpCookie : cookies) {
                cookie = cookie + httpCookie.toString() + ";";
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie);
        // createInstance must come before getInstance, which throws when no instance has been
        // created.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Returns the inner WebView itself, so changes callers make to it apply to this view.
     */
    public WebView getWebview() {
        return webView;
    }


    /**
     * Receives each progress update, 0 to 100, from ProgressChromeClient.
     */
    public void setValue(int progress) {
        progressBar.setProgress(progress);
    }


    private class ProgressWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        // Own-site and relative links stay in the WebView; other schemes go to the system
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Own-site http(s) links and relative URLs (no scheme) load here once, after
            // normalizing. Everything else, tel: and mailto: too, goes to an outside app.
            if ((url.startsWith("http") && isOwnSiteHost(url)) || Uri.parse(url).getScheme() == null) {
                // Returning true keeps the WebView from loading the raw URL as well, so the page
                // is loaded once.
                view.loadUrl(UrlUtils.buildUrl(url));
                return true;
            } else {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
                // activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app takes this scheme; the page stays as it is.
                }
                // Both branches return true, so the WebView never follows a link on its own.
                return true;
            }
        }

        /**
         * Accepts the exact site host or any subdomain of it. A host that only ends in the same
         * letters, without the dot before them, is rejected. Unparsable URLs and URLs without a
         * host return false.
         */
        private boolean isOwnSiteHost(String url) {
            String host;
            try {
                host = new URI(url).getHost();
            } catch (URISyntaxException e) {
                return false;
            }
            if (host == null) {
                return false;
            }
            // Locale.US keeps lowercasing independent of the device locale, so letters such as the
            // Turkish dotless i don't change the comparison.
            host = host.toLowerCase(Locale.US);
            return host.equals("lendly.example") || host.endsWith(".lendly.example");
        }

    }

    /**
     * Only forwards progress; the bar's visibility is handled by ProgressWebViewClient.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
