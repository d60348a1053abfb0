/*
 * Shows a project's HTML content in a WebView above a row of image thumbnails. initData builds one
 * thumbnail per comma-separated name in the imgSource argument, tags each ImageView with its url,
 * and starts an ImageLoadTask for each. The onImageLoaded callback finds the view by that tag and
 * sets a scaled bitmap. Tapping a thumbnail opens ImagePreviewFragment at that index with the full
 * url list. initExtras then loads the content with a stylesheet link placed in front of it.
 */
package com.dorleno.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.entity.ImageObject;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;
import com.dorleno.view.TitleBar;

import java.util.ArrayList;

/**
 * WebView加载项目content
 */
public class ProjectContentFragment extends BaseFragment implements ImageCallback {
    /**
     * Both strings come from the fragment arguments in initData.
     */
    private String content;
    private String imgSource;
    /**
     * Taken from the first inflated item only. Its layout width and height form the box used to
     * scale every loaded image, so it must be set before any onImageLoaded call.
     */
    private RelativeLayout imageItemContainer;

    private WebView contentWebView;
    private LinearLayout imageContainer;
    private TextView headerTitle;

    @Override
    protected void initView() {
        // 获取标题栏对象
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        contentWebView = (WebView) rootView.findViewById(R.id.webview);
        imageContainer = (LinearLayout) rootView.findViewById(R.id.content_view_fragment_imglist);
        headerTitle = (TextView) rootView.findViewById(R.id.list_header_title);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void initData() {
        // The arguments must carry titleMiddleTxt as a string resource id, plus content and a
        // non-null imgSource.
        int middleTitle = getArguments().getInt("titleMiddleTxt");

        content = this.getArguments().getString("content");
        imgSource = getArguments().getString("imgSource");

        titleBar.setTitle(middleTitle);
        headerTitle.setText(R.string.label_project_images);
        // Each comma-separated name becomes one url under the files path; for example, two names
        // give two thumbnails.
        String[] images = imgSource.split(",");
        final ArrayList<String> imageUrls = new ArrayList<String>();

        for (String image : images) {
            imageUrls.add("https://file.lending.example/files/borrow/" + image);
        }
        View view;
        for (int i = 0; i < imageUrls.size(); i++) {
            final String url = imageUrls.get(i);
            // Inflated without attaching to the container, so the parent's layout params are
            // applied; the view is then added explicitly at the end of the loop.
            view = getActivity().getLayoutInflater().inflate(R.layout.borrow_detail_image_gallery_item,
                    imageContainer, false);

            if (imageItemContainer == null) {
                imageItemContainer = (RelativeLayout) view.findViewById(R.id.borrow_detail_image_container);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
            // The url tag is the only link between a loaded image and its view, because
            // onImageLoaded looks the view up by this tag.
            imageView.setTag(url);
            ImageLoadTask imageLoadTask = new ImageLoadTask(activity.getApplicationContext(), this);
            imageLoadTask.execute(url);

            // A final copy of the index for the click listener, which opens the preview at this
            // image.
            final int position = i;

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putStringArrayList("imgList", imageUrls);
                    SharedFragmentActivity.startFragmentNoScroll(activity, ImagePreviewFragment.class, bundle);
                }
            });

            TextView textView = (TextView) view.findViewById(R.id.id_index_gallery_item_text);
            // INVISIBLE hides the caption but keeps its space in the layout.
            textView.setVisibility(View.INVISIBLE);

            imageContainer.addView(view);
        }

        // Plugins and file and content access are turned off in initData, before initExtras loads
        // the content.
        contentWebView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        contentWebView.getSettings().setAllowFileAccess(false);
        contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        contentWebView.getSettings().setAllowContentAccess(false);
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initExtras() {
        String headerCss = "<link rel='stylesheet' type='text/css' " +
                "href='https://m.lending.example/css/app.project.content.css'> ";
        // The base URL is null, and the stylesheet link is prepended to the content string, which
        // is loaded as UTF-8 HTML.
        contentWebView.loadDataWithBaseURL(null, headerCss + this.content, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_content_webview);
    }

    @Override
    public void onImageLoaded(final ImageObject image) {
        // The view is found by the url tag set in initData.
        ImageView imageView = (ImageView) imageContainer
                .findViewWithTag(image.getUrl());
        Bitmap originImage = image.getBitmap();
        final int w = originImage.getWidth();
        final int h = originImage.getHeight();
        // Uses the smaller of the width and height ratios, so the whole image fits inside the box
        // with its aspect ratio kept. For example, a 600×300 image in a 300×200 box gives 0.5 and
        // 0.667, so it is scaled by 0.5 to 300×150.
        float boxWidth = imageItemContainer.getLayoutParams().width;
        float boxHeight = imageItemContainer.getLayoutParams().height;
        float scale = boxWidth / w;
        float heightScale = boxHeight / h;
        scale = scale <= heightScale ? scale : heightScale;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Builds a scaled copy of the full bitmap, with filtering turned on.
        Bitmap scaledImage = Bitmap.createBitmap(originImage, 0, 0, w, h, matrix, true);

        imageView.setImageDrawable(new BitmapDrawable(scaledImage));
    }
}
