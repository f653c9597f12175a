/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the view that shows a PDFDoc. It is
 * no renderer: it draws each visible page as a plain white sheet with its number, and the
 * annotations as outlines. It keeps the current page (1-based), the presentation mode (1 single
 * page, 2 single continuous, 5 facing with the cover alone, 6 facing continuous), the zoom
 * (relative to the page fitting the view, within the limits set) and the scroll, panned with
 * scrollTo. convPagePtToScreenPt and convScreenPtToPagePt map page points (origin bottom left) to
 * view pixels and back for the page as shown. findText searches the pages' text as PDFBox
 * extracts it and selects the hit. Touches go first to the ToolManager, then pan, zoom or turn
 * pages.
 */
package soldebex.PDF;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Tools.ToolManager;

public class PDFViewCtrl extends ViewGroup
{
	public interface PageChangeListener
	{
		/** state 1: the change is done */
		void onPageChange(int old_page, int cur_page, int state);
	}

	public interface TextSearchListener
	{
		void onTextSearchStart();

		void onTextSearchProgress(int progress);

		/** result 1 found, 0 not found, 2 invalid input */
		void onTextSearchEnd(int result);
	}

	public static class Selection
	{
		private final double[] mQuads;

		Selection(double[] quads)
		{
			mQuads = quads;
		}

		/** 8 numbers a quad, the corners in page points */
		public double[] getQuads()
		{
			return mQuads;
		}
	}

	/** pixels between the rows of the continuous modes */
	private static final int GAP = 8;

	private PDFDoc mDoc;
	private int mPage = 1;
	private int mMode = 1;
	private double mZoom = 1, mZoomMin = 1, mZoomMax = 4;
	private PageChangeListener mPageChangeListener;
	private TextSearchListener mTextSearchListener;
	private final ScaleGestureDetector mScaleDetector;
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private int mDownScrollX;
	private boolean mDragging, mPinched, mSettingPage;
	/** the last search hit, the selection: page, characters and the search it answers */
	private int mHitPage = -1, mHitStart, mHitEnd;
	private String mHitQuery;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PDFViewCtrl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				return PDFViewCtrl.this.onScale(detector);
			}
		});
		mScaleDetector.setQuickScaleEnabled(false);
	}

	public void setDoc(PDFDoc doc) throws PDFNetException
	{
		mDoc = doc;
		mPage = 1;
		mHitPage = -1;
		mZoom = Math.max(mZoomMin, Math.min(mZoomMax, 1));
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	public PDFDoc getDoc()
	{
		return mDoc;
	}

	private int count()
	{
		return mDoc == null ? 0 : mDoc.getPageCount();
	}

	/** Goes to the page, kept within the document; facing modes show its spread and report that spread's right-hand page. */
	public boolean setCurrentPage(int page)
	{
		if (count() == 0)
			return false;
		int old = mPage;
		mPage = shownPage(page);
		mSettingPage = true;
		scrollTo(getScrollX(), isContinuous() ? (int) rowTop(rowOf(mPage)) : 0);
		clampScroll();
		mSettingPage = false;
		invalidate();
		if (old != mPage && mPageChangeListener != null)
			mPageChangeListener.onPageChange(old, mPage, 1);
		return true;
	}

	public int getCurrentPage()
	{
		return mPage;
	}

	public void setPagePresentationMode(int mode)
	{
		mMode = mode;
		requestLayout();
		setCurrentPage(mPage);
	}

	public int getPagePresentationMode()
	{
		return mMode;
	}

	/** Zoom from min to max times the zoom at which the page fits the view (mode 2, the only one used). */
	public void setZoomLimits(int mode, double min, double max)
	{
		mZoomMin = min;
		mZoomMax = max;
		mZoom = Math.max(min, Math.min(max, mZoom));
		clampScroll();
		requestLayout();
		invalidate();
	}

	public void setHighlightFields(boolean highlight)
	{
	}

	public void setProgressiveRendering(boolean progressive)
	{
	}

	public void setCaching(boolean caching)
	{
	}

	public void setPageRefViewMode(int mode)
	{
	}

	public void setUrlExtraction(boolean extract)
	{
	}

	public void setPageChangeListener(PageChangeListener listener)
	{
		mPageChangeListener = listener;
	}

	public void setToolManager(ToolManager toolManager)
	{
		setOnTouchListener(toolManager);
	}

	public void setTextSearchListener(TextSearchListener listener)
	{
		mTextSearchListener = listener;
	}

	/**
	 * Searches on from the last hit of the same search, else from the shown page, wrapping round
	 * the document; goes to the hit's page and selects the hit.
	 */
	public void findText(String text, boolean matchCase, boolean wholeWord, boolean searchUp, boolean regExp)
	{
		TextSearchListener listener = mTextSearchListener;
		if (listener != null)
			listener.onTextSearchStart();
		int result = search(listener, text, matchCase, wholeWord, searchUp, regExp);
		if (listener != null)
			listener.onTextSearchEnd(result);
	}

	private int search(TextSearchListener listener, String text, boolean matchCase, boolean wholeWord, boolean up, boolean regExp)
	{
		Pattern pattern;
		try
		{
			String core = regExp ? text : Pattern.quote(text);
			if (wholeWord)
				core = "(?<![\\p{L}\\p{N}_])(?:" + core + ")(?![\\p{L}\\p{N}_])";
			pattern = Pattern.compile(core, matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		} catch (PatternSyntaxException e)
		{
			return 2;
		}
		if (count() == 0 || text.isEmpty())
			return 2;
		String query = text + '\n' + matchCase + wholeWord + regExp;
		boolean again = query.equals(mHitQuery) && mHitPage > 0 && rowOf(mHitPage) == rowOf(mPage);
		int row = rowOf(mPage);
		int page = again ? mHitPage : up ? lastOfRow(row) : firstOfRow(row);
		int from = again ? (up ? mHitStart : mHitEnd) : up ? Integer.MAX_VALUE : 0;
		for (int i = 0; i <= count(); i++)
		{
			int[] hit = mDoc.text(page).find(pattern, from, up);
			if (hit != null)
			{
				mHitQuery = query;
				mHitPage = page;
				mHitStart = hit[0];
				mHitEnd = hit[1];
				setCurrentPage(page);
				invalidate();
				return 1;
			}
			if (listener != null)
				listener.onTextSearchProgress((i + 1) * 100 / (count() + 1));
			page = up ? (page == 1 ? count() : page - 1) : (page == count() ? 1 : page + 1);
			from = up ? Integer.MAX_VALUE : 0;
		}
		mHitPage = -1;
		return 0;
	}

	/** The search runs to its end within findText, so there is nothing left to cancel. */
	public void cancelFindText()
	{
	}

	public int getSelectionBeginPage()
	{
		return mHitPage;
	}

	public int getSelectionEndPage()
	{
		return mHitPage;
	}

	public Selection getSelection(int page)
	{
		return new Selection(page == mHitPage && page > 0 && mDoc != null ? mDoc.text(page).quads(mHitStart, mHitEnd) : new double[0]);
	}

	// Rows of pages as shown: one page a row, or in the facing modes the cover alone, then pairs.

	private boolean isFacing()
	{
		return mMode == 5 || mMode == 6;
	}

	private boolean isContinuous()
	{
		return mMode == 2 || mMode == 6;
	}

	private int rowOf(int page)
	{
		return isFacing() ? page / 2 : page - 1;
	}

	private int firstOfRow(int row)
	{
		return isFacing() && row > 0 ? 2 * row : row + 1;
	}

	private int lastOfRow(int row)
	{
		return isFacing() && row > 0 ? Math.min(2 * row + 1, count()) : row + 1;
	}

	/** the page within the document that stands for its row: the last page of it */
	private int shownPage(int page)
	{
		return lastOfRow(rowOf(Math.max(1, Math.min(count(), page))));
	}

	/** width and height of the page as shown, in points */
	private static double[] shownSize(Page p)
	{
		return p.rotation % 2 == 0 ? new double[] { p.width, p.height } : new double[] { p.height, p.width };
	}

	/** width (sum) and height (largest) of a row in points */
	private double[] rowSize(int row)
	{
		double[] size = { 0, 0 };
		for (int p = firstOfRow(row); p <= lastOfRow(row); p++)
		{
			double[] s = shownSize(mDoc.page(p));
			size[0] += s[0];
			size[1] = Math.max(size[1], s[1]);
		}
		return size;
	}

	/** pixels a point in that row: the row fits the view at zoom 1 */
	private double scale(int row)
	{
		double[] size = rowSize(row);
		return Math.min(Math.max(getWidth(), 1) / size[0], Math.max(getHeight(), 1) / size[1]) * mZoom;
	}

	private int firstRowShown()
	{
		return isContinuous() ? 0 : rowOf(mPage);
	}

	private int lastRowShown()
	{
		return isContinuous() ? rowOf(count()) : rowOf(mPage);
	}

	private double contentWidth()
	{
		double width = getWidth();
		for (int r = firstRowShown(); r <= lastRowShown(); r++)
			width = Math.max(width, rowSize(r)[0] * scale(r));
		return width;
	}

	private double contentHeight()
	{
		int last = lastRowShown();
		return Math.max(getHeight(), rowTop(last) + rowSize(last)[1] * scale(last));
	}

	/** top of a row in content pixels; a single row is centred when it is lower than the view */
	private double rowTop(int row)
	{
		if (!isContinuous())
			return Math.max(0, (getHeight() - rowSize(row)[1] * scale(row)) / 2);
		double top = 0;
		for (int r = 0; r < row; r++)
			top += rowSize(r)[1] * scale(r) + GAP;
		return top;
	}

	/** left, top and pixels a point of a page as shown, in content pixels */
	private double[] pageBox(int page)
	{
		int row = rowOf(page);
		double s = scale(row);
		double[] size = rowSize(row);
		double left = (contentWidth() - size[0] * s) / 2;
		for (int p = firstOfRow(row); p < page; p++)
			left += shownSize(mDoc.page(p))[0] * s;
		return new double[] { left, rowTop(row) + (size[1] - shownSize(mDoc.page(page))[1]) * s / 2, s };
	}

	/** Page point to view pixel (without the scroll: content pixel minus getScrollX/Y). */
	public double[] convPagePtToScreenPt(double x, double y, int page)
	{
		if (count() == 0)
			return new double[] { x, y };
		page = Math.max(1, Math.min(count(), page));
		Page p = mDoc.page(page);
		double[] box = pageBox(page);
		double a = x - p.left, b = y - p.bottom, u, v;
		switch (p.rotation)
		{
		case Page.e_90: u = b; v = a; break;
		case Page.e_180: u = p.width - a; v = b; break;
		case Page.e_270: u = p.height - b; v = p.width - a; break;
		default: u = a; v = p.height - b;
		}
		return new double[] { box[0] + u * box[2] - getScrollX(), box[1] + v * box[2] - getScrollY() };
	}

	public double[] convScreenPtToPagePt(double x, double y, int page)
	{
		if (count() == 0)
			return new double[] { x, y };
		page = Math.max(1, Math.min(count(), page));
		Page p = mDoc.page(page);
		double[] box = pageBox(page);
		double u = (x + getScrollX() - box[0]) / box[2], v = (y + getScrollY() - box[1]) / box[2], a, b;
		switch (p.rotation)
		{
		case Page.e_90: a = v; b = u; break;
		case Page.e_180: a = p.width - u; b = v; break;
		case Page.e_270: a = p.width - v; b = p.height - u; break;
		default: a = u; b = p.height - v;
		}
		return new double[] { a + p.left, b + p.bottom };
	}

	/** The page shown under a view pixel, or -1; the stand-in's tools use it. */
	public int pageAt(double x, double y)
	{
		if (count() == 0)
			return -1;
		for (int p = firstOfRow(firstRowShown()); p <= lastOfRow(lastRowShown()); p++)
		{
			double[] box = pageBox(p), size = shownSize(mDoc.page(p));
			double u = x + getScrollX() - box[0], v = y + getScrollY() - box[1];
			if (u >= 0 && v >= 0 && u <= size[0] * box[2] && v <= size[1] * box[2])
				return p;
		}
		return -1;
	}

	public void update(boolean all)
	{
		invalidate();
	}

	public void update(Annot annot, int pageNum) throws PDFNetException
	{
		invalidate();
	}

	// Everything runs on the UI thread, so the document locks have nothing to guard.

	public void docLock(boolean cancelRendering) throws PDFNetException
	{
	}

	public void docUnlock()
	{
	}

	public void docLockRead()
	{
	}

	public void docUnlockRead()
	{
	}

	public void waitForRendering()
	{
	}

	public void requestRendering()
	{
		invalidate();
	}

	public void purgeMemory()
	{
	}

	/** Closes the document. */
	public void destroy()
	{
		if (mDoc != null)
			mDoc.close();
		mDoc = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		requestLayout();
	}

	/** One pinch step: zooms within the limits, keeping the point between the fingers in place. */
	protected boolean onScale(ScaleGestureDetector detector)
	{
		double zoom = Math.max(mZoomMin, Math.min(mZoomMax, mZoom * detector.getScaleFactor()));
		double k = zoom / mZoom;
		mZoom = zoom;
		float fx = detector.getFocusX(), fy = detector.getFocusY();
		scrollTo((int) ((getScrollX() + fx) * k - fx), (int) ((getScrollY() + fy) * k - fy));
		clampScroll();
		invalidate();
		return true;
	}

	private void clampScroll()
	{
		if (count() == 0)
			return;
		int x = (int) Math.max(0, Math.min(getScrollX(), contentWidth() - getWidth()));
		int y = (int) Math.max(0, Math.min(getScrollY(), contentHeight() - getHeight()));
		if (x != getScrollX() || y != getScrollY())
			scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// the continuous modes' current page is the one at the middle of the view
		if (isContinuous() && !mSettingPage && count() > 0)
		{
			int row = 0;
			while (row < rowOf(count()) && rowTop(row + 1) <= t + getHeight() / 2.0)
				row++;
			int old = mPage;
			mPage = lastOfRow(row);
			if (old != mPage && mPageChangeListener != null)
				mPageChangeListener.onPageChange(old, mPage, 1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++)
		{
			LayoutParams lp = getChildAt(i).getLayoutParams();
			getChildAt(i).measure(childSpec(lp.width), childSpec(lp.height));
		}
	}

	private static int childSpec(int size)
	{
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	/** The children are placed by the subclass; here only the scroll is kept within the pages. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		clampScroll();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.GRAY);
		for (int p = count() == 0 ? 1 : firstOfRow(firstRowShown()); p <= count() && p <= lastOfRow(lastRowShown()); p++)
		{
			double[] box = pageBox(p), size = shownSize(mDoc.page(p));
			float left = (float) box[0], top = (float) box[1], right = (float) (left + size[0] * box[2]), bottom = (float) (top + size[1] * box[2]);
			if (bottom < getScrollY() || top > getScrollY() + getHeight())
				continue;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.WHITE);
			canvas.drawRect(left, top, right, bottom, mPaint);
			mPaint.setColor(Color.LTGRAY);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize((right - left) / 4);
			canvas.drawText(String.valueOf(p), (left + right) / 2, (top + bottom) / 2, mPaint);
			for (Annot a : mDoc.page(p).annots)
			{
				if (a.getFlag(1))
					continue;
				double[] c = a.d.color != null ? a.d.color : a.d.interiorColor != null ? a.d.interiorColor : a.d.textColor;
				double[] p1 = convPagePtToScreenPt(a.d.rect.x1, a.d.rect.y1, p), p2 = convPagePtToScreenPt(a.d.rect.x2, a.d.rect.y2, p);
				mPaint.setColor(Color.rgb((int) (c[0] * 255), (int) (c[1] * 255), (int) (c[2] * 255)));
				mPaint.setAlpha((int) (a.d.opacity * 255));
				mPaint.setStyle(a.d.type == Annot.e_Highlight ? Paint.Style.FILL : Paint.Style.STROKE);
				mPaint.setStrokeWidth((float) Math.max(1, a.d.width * box[2]));
				canvas.drawRect((float) Math.min(p1[0], p2[0]) + getScrollX(), (float) Math.min(p1[1], p2[1]) + getScrollY(),
						(float) Math.max(p1[0], p2[0]) + getScrollX(), (float) Math.max(p1[1], p2[1]) + getScrollY(), mPaint);
			}
		}
	}

	/** Pans with one finger, zooms with two; a horizontal swipe that can't pan turns the page in the single-page modes. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mDoc == null)
			return false;
		mScaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1 || mScaleDetector.isInProgress())
		{
			mPinched = true;
			return true;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDownScrollX = getScrollX();
			mDragging = mPinched = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop)
				mDragging = true;
			if (mDragging && !mPinched)
			{
				scrollBy((int) (mLastX - x), (int) (mLastY - y));
				clampScroll();
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			float dx = x - mDownX;
			if (mDragging && !mPinched && !isContinuous() && getScrollX() == mDownScrollX
					&& Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > 2 * Math.abs(y - mDownY))
				setCurrentPage(mPage + (dx < 0 ? 1 : -1) * (isFacing() ? 2 : 1));
			break;
		}
		return true;
	}
}
