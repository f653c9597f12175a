/*
 * Overlays enrichment views on the pages of a PDF view, either as inline content or as buttons
 * that open a popup layer. Each layout pass and each pinch-zoom runs updateEnrichments. It
 * rebuilds the views when the visible page group differs from the last one, then sizes and places
 * every view by mapping publication coordinates to screen pixels. The enrichment map and the
 * publication shared by all instances are the state kept between calls. setPublication,
 * getPublication and restoreViewState save the views' state into the enrichments and read it back,
 * and jump listeners are told about anchor requests.
 */
package com.evsalia.tabook.soldebex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.evsalia.tabook.soldebex.data.AbstractEnrichment;
import com.evsalia.tabook.soldebex.data.Anchor;
import com.evsalia.tabook.soldebex.data.Page;
import com.evsalia.tabook.soldebex.data.Publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import soldebex.Common.PDFNetException;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;

public class ReaderViewControl extends PDFViewCtrl
{

	private static Publication mPublication;

	private ReaderPageGroup mCurrentPageGroup;

	private PopupLayer mPopupLayer;

	/**
	 * Null means no views have been built for the current document; updateEnrichments treats null
	 * as a reason to rebuild.
	 */
	private HashMap<AbstractEnrichment, View> mEnrichments = null;

	private static ArrayList<Publication> mJumpBackHistory;

	private ArrayList<OnPublicationJumpListener> mPublicationJumpListeners;

	/**
	 * Last scroll position from onScrollChanged, added to every view's layout box in
	 * positionViewEnrichment.
	 */
	int vOffset = 0;
	int hOffset = 0;

	public ReaderViewControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPublicationJumpListeners = new ArrayList<OnPublicationJumpListener>();
	}

	public void setPopupLayer(PopupLayer popup)
	{
		this.mPopupLayer = popup;
	}

	@Override
	public void setDoc(PDFDoc doc)
			throws PDFNetException
	{
		// Clearing the map and the child views after the new document is set forces the next
		// updateEnrichments to build views for the new pages.
		super.setDoc(doc);
		mEnrichments = null;
		removeAllViews();
	}

	public ReaderPageGroup getCurrentPageGroup()
	{
		return new ReaderPageGroup(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void createEnrichments(Page page)
	{
		// Needs mEnrichments to be non-null, since views are put into it; updateEnrichments
		// creates a fresh map before calling this. Each enrichment sits in its own try, so one
		// failure only skips that enrichment.
		for (AbstractEnrichment enrichment : page.getEnrichments())
		{
			View v = null;
			// try to create enrichment
			try
			{
				if (enrichment.isInline())
				{
					v = enrichment.getInlineView(this.getContext(), new RelativeLayout.LayoutParams(enrichment.getInlineWidth(), enrichment.getInlineHeight()));
					if(v == null)
					{
						Log.w(ReaderViewControl.class.getName(),enrichment.getClass().getName() + "  enrichments cannot be used inline.");
					}
				}

				else
				{
					if (mPopupLayer != null)
					{
						// The button receives the live map and this control, so it works on the
						// same set of views.
						v = new EnrichmentButton(this.getContext(), enrichment, mPopupLayer, mEnrichments, this);
					} else
					{
						Log.w(ReaderViewControl.class.getName(), "PopupLayer has not been set. Provide a PopupLayer to enable popups");
					}
				}

				if (v != null)
				{
					this.addView(v);
					mEnrichments.put(enrichment, v);
				} else
				{
					Log.w(ReaderViewControl.class.getName(), "View " + enrichment.getId() + " could not be created. Skip it");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				Log.e(ReaderViewControl.class.getName(), "Failed to create enrichment: " + enrichment.getOriginal_id());
			}

		}
	}

	private class OffsetLayerProperties
	{
		public double factorWidth;
		public double factorHeight;
		public double layerOffsetTop;
		public double layerOffsetLeft;
	}

	/**
	 * Finds the page's screen rectangle from two opposite corners and derives the scale from
	 * publication units to pixels. Example: corner (0,0) maps to (100, 900) and corner (w,h) to
	 * (500, 100); the layer is 400 wide and 800 high, and with a publication of 800 by 1600 both
	 * factors are 0.5.
	 */
	private OffsetLayerProperties getOffsetLayerProperties(int page)
	{
		OffsetLayerProperties props = new OffsetLayerProperties();
		double layerHeight, layerWidth, layerOffsetRight, layerOffsetBottom;
		// If the PDF call throws, the offsets stay 0, so both factors become 0 and the views
		// shrink to zero size.
		layerHeight = layerWidth = layerOffsetRight = layerOffsetBottom = 0;
		/* initialize offset in case this won't be set */

		try
		{
			soldebex.PDF.Page p = this.getDoc().getPage(page);
			double page_height = p.getPageHeight();
			double page_width = p.getPageWidth();
			props.layerOffsetLeft = this.convPagePtToScreenPt(0, 0, page)[0];

			layerOffsetRight = this.convPagePtToScreenPt(page_width, page_height, page)[0];
			props.layerOffsetTop = this.convPagePtToScreenPt(page_width, page_height, page)[1];
			// PDF page space has its origin at the bottom left, so point (0,0) gives the bottom
			// screen edge and (w,h) gives the top.
			layerOffsetBottom = this.convPagePtToScreenPt(0, 0, page)[1];

		} catch (PDFNetException e)
		{
			e.printStackTrace();
		}

		layerHeight = layerOffsetBottom - props.layerOffsetTop;
		layerWidth = layerOffsetRight - props.layerOffsetLeft;

		/* scale factors between the publication's page dimensions and the rendered page */
		props.factorHeight = layerHeight / mPublication.getHeight().intValue();
		props.factorWidth = layerWidth / mPublication.getWidth().intValue();
		return props;
	}

	/**
	 * Turns the enrichment's offset and size, given in publication units, into a pixel box.
	 * Example with factors 0.5, layer left 100, offsetX 200, width 100 and hOffset 0: left = 100 +
	 * 100 = 200 and right = 200 + 50 = 250.
	 */
	private void positionViewEnrichment(OffsetLayerProperties layerProperties, View v, AbstractEnrichment enrichment)
	{

		if (v != null)
		{
			int height;
			int width;
			// Inline views use their content size; popup buttons use their icon size.
			if (enrichment.isInline())
			{
				height = enrichment.getInlineHeight();
				width = enrichment.getInlineWidth();
			} else
			{
				height = enrichment.getIconHeight();
				width = enrichment.getIconWidth();
			}
			Integer fromRight = 0, fromLeft = 0, fromTop = 0, fromBottom = 0;

			Integer offset_x = enrichment.getOffsetX();
			Integer offset_y = enrichment.getOffsetY();

			fromLeft = (int) Math.round(offset_x.intValue() * layerProperties.factorWidth);
			fromTop = (int) Math.round(offset_y.intValue() * layerProperties.factorHeight);

			fromLeft += (int) Math.round(layerProperties.layerOffsetLeft);
			fromTop += (int) Math.round(layerProperties.layerOffsetTop);

			fromRight = fromLeft + (int) Math.round(width * layerProperties.factorWidth);
			fromBottom = fromTop + (int) Math.round(height * layerProperties.factorHeight);

			// The same scroll shift goes on both edges, so it moves the box without changing its
			// size.
			fromRight += hOffset;
			fromLeft += hOffset;
			fromTop += vOffset;
			fromBottom += vOffset;

			Log.d("ReaderViewControl", "scale and position image:" + (int) Math.round(width * layerProperties.factorWidth) + ";" + (int) Math.round(height * layerProperties.factorHeight));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Math.round(width * layerProperties.factorWidth), (int) Math.round(height * layerProperties.factorHeight));
			/* Align top left */
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			v.setLayoutParams(params);
			// layout() sets the box right away, and the parent-top/left rules keep later layout
			// passes anchored at the same corner.
			v.layout(fromLeft, fromTop, fromRight, fromBottom);
			v.setVisibility(View.VISIBLE);
			v.bringToFront();
			v.invalidate();
		}
	}

	@Override
	protected boolean onScale(ScaleGestureDetector detector)
	{
		// The superclass scales first, so the enrichments are placed with the new zoom.
		boolean cont = super.onScale(detector);
		updateEnrichments();
		return cont;
	}

	public void stopAllMediaPlayback()
	{
		if (mEnrichments == null)
		{
			return;
		}
		AbstractEnrichment enrichment;
		for (Iterator<AbstractEnrichment> keyIt = mEnrichments.keySet().iterator(); keyIt.hasNext();)
		{
			enrichment = keyIt.next();
			View v = mEnrichments.get(enrichment);
			// a hidden audio player is the content of its button
			if (v instanceof EnrichmentButton)
				v = ((EnrichmentButton) v).getContentView();
			if (v instanceof AutoScrollViewPager)
			{
				// Each media view's state is saved into its enrichment before playback stops.
				enrichment.persistViewState(v);
				AutoScrollViewPager pg = (AutoScrollViewPager) v;
				pg.stopAutoScroll();
			} else if (v instanceof VideoView)
			{
				enrichment.persistViewState(v);
				VideoView vv = (VideoView)v;
				vv.stopPlayback();
			} else if (v instanceof AudioView)
			{
				enrichment.persistViewState(v);
				AudioView av = (AudioView)v;
				av.stopPlayback();
			}
		}
	}

	public void resumeAllMediaPlayback()
	{
		/* nothing to do for now, since we already implemented restoreViewState */
	}

	public void updateEnrichments()
	{
		Log.d(ReaderViewControl.class.getName(), "Updating enrichments");
		ReaderPageGroup group = getCurrentPageGroup();
		// Rebuilding only when the group changes keeps existing views and their playback across
		// zooms and layouts on the same pages.
		if (mEnrichments == null || !group.equals(mCurrentPageGroup))
		{
			mCurrentPageGroup = group;

			// Delete or create enrichments
			removeAllViews();
			mEnrichments = new HashMap<AbstractEnrichment, View>();
			// A page number of 0 or less means that side of the group has no page.
			if (group.getLeftPageNumber() > 0)
				createEnrichments(mPublication.getPage(group.getLeftPageNumber()));
			if (group.getRightPageNumber() > 0)
				createEnrichments(mPublication.getPage(group.getRightPageNumber()));
		}

		AbstractEnrichment enrichment;
		for (Iterator<AbstractEnrichment> keyIt = mEnrichments.keySet().iterator(); keyIt.hasNext();)
		{
			enrichment = keyIt.next();
			View v = mEnrichments.get(enrichment);

			try
			{
				/* Init to be resized and repositioned */
				enrichment.initializeView(v);

				/* Position and size, on the page the enrichment belongs to */
				positionViewEnrichment(getOffsetLayerProperties(enrichment.getPage_number()), v, enrichment);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert)
	{
		super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
		// Only records the offsets; the views move on the next updateEnrichments, such as the one
		// run from onLayout.
		vOffset = vert;
		hOffset = horiz;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Runs after every layout pass, so the views follow resizes and page changes.
		updateEnrichments();
	}

	public void setPublication(Publication p)
	{
		// Saves the states into the old publication's enrichments while the map still holds their
		// views.
		persistEnrichmentViewStates();
		mPublication = p;
	}

	/**
	 * A button without a content view is skipped; other views are saved as they are.
	 */
	private void persistEnrichmentViewStates()
	{
		if (mEnrichments != null)
		{
			for (AbstractEnrichment enrichment : mEnrichments.keySet())
			{
				View v = mEnrichments.get(enrichment);
				if (v instanceof EnrichmentButton)
				{
					View cv = ((EnrichmentButton) v).getContentView();
					if (cv != null)
					{
						enrichment.persistViewState(cv);
					}
				} else
				{
					enrichment.persistViewState(mEnrichments.get(enrichment));
				}

			}
		}
	}

	public void addPublicationJumpListener(OnPublicationJumpListener listener)
	{
		// A listener that is already registered is not added again.
		if (!mPublicationJumpListeners.contains(listener))
		{
			mPublicationJumpListeners.add(listener);
		}
	}

	public void deletePublicationJumpListener(OnPublicationJumpListener listener)
	{
		mPublicationJumpListeners.remove(listener);
	}

	public static ArrayList<Publication> getJumpBackHistory()
	{
		return mJumpBackHistory;
	}

	public void notifyPublicationJumpListeners(Anchor anchor)
	{
		// Listeners are called in the order they were added.
		for (OnPublicationJumpListener listener : mPublicationJumpListeners)
		{
			listener.pageJumpRequested(anchor);
		}
	}

	public Publication getPublication(boolean persist)
	{
		// With persist, the enrichment states are saved before the page is written, so the copy
		// carries both.
		if (persist)
			persistEnrichmentViewStates();
		// The control's current page is written into the publication on every call. With persist the
		// caller gets a snapshot that keeps this page while the view moves on.
		mPublication.setCurrentPage(this.getCurrentPage());
		return persist ? mPublication.copy() : mPublication;
	}

	public void restoreViewState()
	{
		// The saved page is shown first, and views are built for it if none exist yet, so the loop
		// below has entries to restore.
		this.setCurrentPage(mPublication.getCurrentPage());

		if (mEnrichments == null)
		{
			this.updateEnrichments();
		}
		for (AbstractEnrichment enrichment : mEnrichments.keySet())
		{
			View v = mEnrichments.get(enrichment);
			if (v instanceof EnrichmentButton)
			{
				// As when persisting, a button's state belongs to its content view, and a button
				// without one is skipped.
				View cv = ((EnrichmentButton) v).getContentView();
				if (cv != null)
				{
					enrichment.restoreViewState(cv);
				}
			} else
			{
				enrichment.restoreViewState(mEnrichments.get(enrichment));
			}

		}

	}

}
