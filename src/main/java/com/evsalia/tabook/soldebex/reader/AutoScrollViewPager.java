package com.evsalia.tabook.soldebex.reader;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Picture gallery that turns to the next picture every interval, back to the first after the
 * last, until it is stopped or taken off the page.
 */
public class AutoScrollViewPager extends ViewPager {

	private long mInterval;
	private Handler mHandler = new Handler();

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
			}
			mHandler.postDelayed(this, mInterval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}

	public void startAutoScroll() {
		mHandler.removeCallbacks(mScrollRunnable);
		mHandler.postDelayed(mScrollRunnable, mInterval);
	}

	public void stopAutoScroll() {
		mHandler.removeCallbacks(mScrollRunnable);
	}

	/*
	 * Makes the slide from one picture to the next last factor times as long. ViewPager keeps its
	 * scroller private, so it is replaced through reflection.
	 */
	public void setScrollDurationFactor(double factor) {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scrollerField.set(this, new DurationScroller(getContext(), factor));
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "setScrollDurationFactor - " + e);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAutoScroll();
		super.onDetachedFromWindow();
	}

	private static class DurationScroller extends Scroller {

		private double mFactor;

		DurationScroller(Context context, double factor) {
			super(context, new DecelerateInterpolator());
			mFactor = factor;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
		}
	}
}
