/*
 * An overlay layout that shows one PopupEnrichment at a time. showLayer asks the enrichment for
 * its view, sizes it, centres it and runs executePopup. Any touch outside that view calls hide.
 * hide closes the enrichment, empties and hides the layer, then notifies the registered listeners
 * once and clears them.
 */
package com.evsalia.tabook.soldebex.reader;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evsalia.tabook.soldebex.data.AbstractEnrichment;
import com.evsalia.tabook.soldebex.data.PopupEnrichment;

import java.util.ArrayList;

public class PopupLayer extends RelativeLayout {
	
	private AbstractEnrichment mEnrichment;
	View mContent;
	ArrayList<OnPopupClosedListener> mPopupClosedListeners = new ArrayList<OnPopupClosedListener>();

	public PopupLayer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public void showLayer(AbstractEnrichment enrichment)
	{
		mEnrichment = enrichment;
		// The cast means only PopupEnrichment instances can be shown. Any other type throws a
		// ClassCastException.
		RelativeLayout.LayoutParams layoutParams = getContentLayoutParams( (PopupEnrichment) enrichment);		
		mContent = enrichment.getView(getContext(), layoutParams);		
		addView(mContent, layoutParams);
		// executePopup runs after the view is attached, so it works on a view that is already in
		// the layer.
		enrichment.executePopup(getContext(), mContent);
		setVisibility(View.VISIBLE);
	}
	
	private LayoutParams getContentLayoutParams(PopupEnrichment enrichment)
	{
		// Sizes come from the parent, so the parent must already be laid out or the popup gets
		// zero size.
		int width = ((View)this.getParent()).getWidth();
		int height = ((View)this.getParent()).getHeight();	
		boolean isPortrait = height > width;
		double factor_x, factor_y, factor;
		// The popup size is scaled from a 768×1024 portrait or 1024×768 landscape reference, using
		// the smaller axis factor. For example, a 1200×800 parent gives 1.172 and 1.042, so the
		// factor is 1.042, and a 400×300 popup becomes 417×313.
		if (isPortrait){
			factor_x = width/(double)768;
			factor_y = height/(double)1024;
		}else{
			factor_x = width/(double)1024;
			factor_y = height/(double)768;
		}
		factor = factor_x > factor_y ? factor_y : factor_x;
		
		width = (int)Math.round(enrichment.getPopup_Width().intValue() * factor);
		height = (int)Math.round(enrichment.getPopup_Height().intValue() * factor);
		
		LayoutParams params = new LayoutParams(width, height);
		params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
		
		return params;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect hitrect = new Rect();	
		mContent.getHitRect(hitrect);
		// Hit rect and touch coordinates are both relative to this layer. Returning true consumes
		// every touch, so nothing below reacts while the layer handles touches.
		if (!hitrect.contains((int)event.getX(), (int)event.getY())) {
			hide();
		}
		return true;
	}
	
	public void hide()
	{
		// The visibility guard turns a second hide into a no-op.
		if (getVisibility() == View.VISIBLE)
		{
			((PopupEnrichment)mEnrichment).close(mContent);
			removeAllViews();
			setVisibility(View.GONE);
			for (OnPopupClosedListener l: mPopupClosedListeners)
			{
				l.onClosed();
			}
			mPopupClosedListeners.clear();
		}
	}
	
	public void setOnPopupClosedListener(OnPopupClosedListener l)
	{
		if (mPopupClosedListeners == null)
		{
			mPopupClosedListeners = new ArrayList<OnPopupClosedListener>();
		}
		if (!mPopupClosedListeners.contains(l))
		{
			mPopupClosedListeners.add(l);
		}
	}

}
