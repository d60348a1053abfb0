/*
 * Shows an invite-friends web page and a share sheet for the user's referral link. initExtras asks
 * for the link. An unauthorized answer hands off to route(); otherwise it stores shareUrl and
 * opens the share sheet at once, while the web view loads its page. showShare turns off routing
 * and fills OnekeyShare with texts, the link and a logo image written to external storage;
 * onDestroy turns routing back on.
 */
package com.dorleno.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.dorleno.R;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.TitleBar;
import com.dorleno.view.WebviewWithProgressbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsFragment extends RouteFragment {
    private WebviewWithProgressbar webView;
    private LinearLayout shareZone;
    private Button shareButton;
    private String shareUrl;

    @Override
    protected void initView() {
        titleBar= (TitleBar) getActivity().findViewById(R.id.title_bar);
        webView= (WebviewWithProgressbar) rootView.findViewById(R.id.haoli_webview);
        shareZone= (LinearLayout) rootView.findViewById(R.id.share_zone);
        shareButton= (Button) rootView.findViewById(R.id.share_button);
    }

    @Override
    public void initData() {
        // The share library is set up here, before any share sheet is built.
        ShareSDK.initSDK(this.activity);
        titleBar.setTitle(R.string.label_share_to_friends);
        titleBar.bindBackButton(getActivity());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares only once the link has arrived.
                if (shareUrl != null) {
                    showShare();
                }
            }
        });
    }

    @Override
    protected void initExtras() {
        // A loading dialog that is still shown is closed before the request starts.
        if(loadingDialog!=null&&loadingDialog.isAdded()&&loadingDialog.isResumed()){
            CommonUtils.dismissDialog(loadingDialog);
        }
        HttpRequest.create().setUrl("/account/semi-reward-link").execute(JSONObject.class, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                CommonUtils.dismissDialog(loadingDialog);
                // A response that arrives after the activity is gone or finishing is ignored.
                if(activity==null||activity.isFinishing()){
                    return;
                }
                if(apiResponse.getStatusCode()==HttpURLConnection.HTTP_UNAUTHORIZED){
                    route();
                }else{
                    JSONObject data = (JSONObject) apiResponse.getData();
                    try {
                        shareUrl=data.getString("requestFriendUrl");
                        // The share sheet opens as soon as the link arrives, and again on each
                        // button tap after that. Until the link arrives, shareUrl is null.
                        showShare();
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void postEvent() {
                route();
            }
        });
        // The page loads independently of the link request, at an address built by
        // UrlUtils.buildUrl.
        webView.loadUrl(UrlUtils.buildUrl("https://m.lendapp.example/account/semi-reward/"));
    }

    public void showShare(){
        // Routing stays off from the first share until onDestroy.
        this.routeEnabled=false;
        OnekeyShare oks=new OnekeyShare();
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.disableSSOWhenAuthorize();
        oks.setTitle(activity.getString(R.string.share_title));
        oks.setTitleUrl(shareUrl);
        oks.setText(activity.getString(R.string.share_text));
        // On the first share the logo file is written; later shares reuse it.
        oks.setImagePath(getShareImagePath());
        oks.setUrl(shareUrl);
        oks.setComment(activity.getString(R.string.share_title));
        oks.setSite(activity.getString(R.string.app_name));
        oks.setSiteUrl(shareUrl);
        oks.show(activity);
    }

    /**
     * Writes the logo as a JPEG under external storage only when the file does not already exist,
     * and reuses it afterwards. A failed write is removed, but its path is still returned.
     */
    public String getShareImagePath(){
        // Only the last folder level is created when missing.
        File shareDir = new File(Environment.getExternalStorageDirectory(), "lendapp");
        if (!shareDir.exists()) {
            shareDir.mkdir();
        }
        File photoFile = new File(shareDir, "for_share.jpg");
        if(!photoFile.exists()){
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_1_1);
            try {
                FileOutputStream out = new FileOutputStream(photoFile);
                // Full JPEG quality; the result decides whether the file is kept.
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                if (!written) {
                    // A failed write is not kept, so the next share writes it again.
                    photoFile.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A half-written image is not kept, so the next share writes it again.
                photoFile.delete();
            }
        }
        return photoFile.getAbsolutePath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_invite_friends);
    }

    @Override
    public void onDestroy() {
        // Restores the routing that showShare turned off, before the base teardown runs.
        this.routeEnabled=true;
        super.onDestroy();
    }
}
