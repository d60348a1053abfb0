/*
 * An in-app browser that loads the "url" extra and titles itself from "title", "midTitleResId" or
 * a help fallback. Long-pressing an image in the page offers a single "save" item. That item
 * downloads the image URL recorded when the menu was built, and onImageLoaded saves the bitmap and
 * shows a toast chosen by actionFlag. Back walks the web history before leaving the screen, and
 * pause and resume report page events to MobclickAgent.
 */
package com.dorleno.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorleno.R;
import com.dorleno.config.PayType;
import com.dorleno.entity.ImageObject;
import com.dorleno.utils.FileUtils;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;
import com.dorleno.view.WebviewWithProgressbar;
import com.umeng.analytics.MobclickAgent;

/**
 * 内置浏览器
 */
public class ViewPageActivity extends BaseActivity implements View.OnLongClickListener, ImageCallback {

    protected TitleBar titleBar;
    private WebviewWithProgressbar webview;
	/**
	 * 标记以确定保存图片时响应的Toast
	 */
	private PayType actionFlag;
	/**
	 * Set each time a context menu is built over an image and read when its save item is chosen,
	 * so it always holds the latest hit.
	 */
	private String contextImageUrl;

	private void applyTitleRes(int midTitleResId) {
		// -1 is the default onCreate passes when no "midTitleResId" extra exists.
		if (midTitleResId == -1) {
			midTitleResId = R.string.help;
		}
		titleBar.setTitle(midTitleResId);
		titleBar.bindBackButton(this);
	}

	private void applyTitle(String title) {
		titleBar.setTitle(title);
		titleBar.bindBackButton(this);
	}

	@Override
	public void onImageLoaded(ImageObject image) {
		// save image to phone
		FileUtils.saveBitmap(this, image.getBitmap());
		// hint
		ToastUtils.show(this, actionFlag == PayType.WEIXINQRCODE ?
				R.string.hint_save_to_phone_weixin : R.string.hint_save_to_phone_done, Toast.LENGTH_LONG);
	}

    /**
     * Leaves the activity directly, skipping the web-history step in onBackPressed.
     */
    public void goBack(View v) {

        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {

        if (webview.getWebview().canGoBack()) {
            webview.getWebview().goBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpage);
        titleBar = (TitleBar) findViewById(R.id.title_bar);

        webview = (WebviewWithProgressbar) findViewById(R.id.haoli_webview);

        /*get extra*/
        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");

		// A missing "actionFlag" becomes PayType.DEFAULT, which gives the generic "saved" toast.
		actionFlag = (PayType) extras.getSerializable("actionFlag");
		if (actionFlag == null) {
			actionFlag = PayType.DEFAULT;
		}

		// A "title" string wins over a resource id when both are present.
		String title = extras.getString("title");
		if (title != null) {
			applyTitle(title);
		} else {
			applyTitleRes(extras.getInt("midTitleResId", -1));
		}

        webview.loadUrl(url);

		// The wrapper view is what gets registered, which is why onCreateContextMenu checks for
		// WebviewWithProgressbar and not for WebView.
		registerForContextMenu(webview);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean processed = true;
				// Id 1 is the only item this activity adds. Other ids return false so the event
				// can be handled elsewhere.
				if (item.getItemId() == 1) {
					ImageLoadTask task = new ImageLoadTask(getApplicationContext(), ViewPageActivity.this);
					task.execute(contextImageUrl);
				} else {
					processed = false;
				}
				return processed;
			}
		};

		if (view instanceof WebviewWithProgressbar) {
			WebView.HitTestResult hitTestResult = ((WebviewWithProgressbar) view).getWebview().getHitTestResult();
			if (hitTestResult != null) {
				int type = hitTestResult.getType();
				// Only plain images and images inside links get the header and save item. Other
				// hit types add nothing here.
				if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					contextImageUrl = hitTestResult.getExtra();
					contextMenu.setHeaderTitle(R.string.menu_title);
					contextMenu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_save_to_phone).setOnMenuItemClickListener(handler);
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Consumes the long click so no further long-click handling runs.
		openContextMenu(view);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}
}
