/*
 * A banner pager in which every page is one image, cached as a bitmap on its TopImageObject once
 * downloaded. A page with no bitmap starts an ImageLoadTask for the full URL made by
 * buildImageUrl. onImageLoaded then stores the result on each entry whose built URL matches, so
 * later pages reuse it. Tapping a page that has a link opens it in ViewPageActivity with the
 * entry's title.
 */
package com.dorleno.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorleno.R;
import com.dorleno.activity.ViewPageActivity;
import com.dorleno.entity.ImageObject;
import com.dorleno.entity.TopImageObject;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;
import com.dorleno.utils.UrlUtils;

import java.util.ArrayList;

/**
 * Pager Adapter for image paging
 */
public class ImagePagerAdapter extends PagerAdapter implements ImageCallback {

	private Context context;
	private ArrayList<TopImageObject> images;

	public ImagePagerAdapter(Context context, ArrayList<TopImageObject> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page view serves as its own key, since instantiateItem returns the view.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);

	}
	@SuppressWarnings("all")
	@Override
	public int getItemPosition(Object object) {
		// Reporting POSITION_NONE makes ViewPager destroy and rebuild every page on
		// notifyDataSetChanged, so pages pick up bitmaps cached since they were created.
		return POSITION_NONE;
	}
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LayoutInflater inflater = null;
		try {
			inflater = LayoutInflater.from(context);
			View itemView = inflater.inflate(R.layout.adapter_single_image, container, false);
			final ImageView imgView = (ImageView) itemView.findViewById(R.id.adapter_single_imageview);
			// The tag is the same full URL that is downloaded and that onImageLoaded compares
			// against.
			imgView.setTag(buildImageUrl(images.get(position).getUrl()));
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);

			if (images.get(position).getBitmap() != null) {
				imgView.setImageBitmap(images.get(position).getBitmap());
			} else {

				// An entry with no URL and no bitmap gets no download and stays blank.
				if (images.get(position).getUrl() != null) {
					new ImageLoadTask(context.getApplicationContext(), imgView, this).execute(buildImageUrl(images.get(position).getUrl()));
				}

			}

			container.addView(itemView);
// Set onclick listener for item view
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The final position captured here chooses the entry whose link is opened.
					openLink(position);
				}
			});
			return itemView;

		} catch (Exception ex) {
			// Any exception while building the page returns null in place of a view.
			return null;
		}
	}

	private String buildImageUrl(String url) {
		return "https://file.lendingsite.example/files/" + url;
	}

	private void openLink(int position) {

		// A page without a link does nothing when tapped. A linked one passes the link through
		// UrlUtils.buildUrl, and its title goes into the "title" extra ViewPageActivity reads.
		if (images.get(position).getLink() != null) {
			Bundle bundle = new Bundle();
			Intent intent = new Intent(context, ViewPageActivity.class);
			bundle.putString("url", UrlUtils.buildUrl(images.get(position).getLink()));
			bundle.putString("title", images.get(position).getTitle());
			intent.putExtras(bundle);
			context.startActivity(intent);
		}

	}

	@Override
	public void onImageLoaded(ImageObject image) {

		// The loop does not stop at the first match, so every entry with the same built URL
		// receives the bitmap.
		for (int i = 0; i < images.size(); ++i) {
			TopImageObject currentImage = images.get(i);
			String url = buildImageUrl(currentImage.getUrl());
			if (url.equals(image.getUrl())) {
				currentImage.setBitmap(image.getBitmap());
			}
		}

	}

}
