/*
 * Pages through the images of one Picture in a ViewPager. instantiateItem builds one full-size
 * ImageView per position, and destroyItem removes it again.
 */
package com.evsalia.tabook.soldebex.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsalia.tabook.soldebex.data.EnrichmentImage;
import com.evsalia.tabook.soldebex.data.Picture;

public class InlineImagePagerAdapter extends PagerAdapter {
	
	private Context mContext;
	private Picture mPicture;
	
	public InlineImagePagerAdapter(Context context, Picture picture)
	{
		super();
		mContext = context;
		mPicture = picture;
		
	}

	@Override
	public int getCount() {
		// The size is read from the Picture on every call, so it is never cached.
		return mPicture.getImages().size();
	}

	@Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the ImageView itself, so an identity comparison
        // is enough.
        return view == (View)object;
    }
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("ViewPager", "instantiating item at pos:" + position);
		EnrichmentImage image = mPicture.getImages().get(position);
		ImageView imageView = new ImageView(mContext);
		// A missing file still yields an empty page, so page positions stay aligned with the image
		// list.
		if (image.getFilename().exists()) {
			// The whole file is decoded at full resolution on the calling thread.
			imageView.setImageBitmap(BitmapFactory.decodeFile(image.getFilename().getAbsolutePath()));
		} else {
			Log.d("InlineImagePager", "image does not exist: " + image.getFilename());
		}
		// FIT_XY stretches the bitmap to the page and ignores its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
		((ViewPager) container).addView(imageView);
		// This view is the object later matched in isViewFromObject and passed back to
		// destroyItem.
		return imageView;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("ViewPager", "destroy item at pos:" + position);
		((ViewPager) container).removeView((View)object);
	}
	
}
