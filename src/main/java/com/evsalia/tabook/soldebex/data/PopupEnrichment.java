package com.evsalia.tabook.soldebex.data;

import android.view.View;

/*
* interface for content that should be displayed as popups
*/
public interface PopupEnrichment
{
	//get the width of the popup view
	public Integer getPopup_Width();
	//get the height of the popup view
	public Integer getPopup_Height();
	
	/**
	 * Called when the popup closes, with the view it showed.
	 */
	void close(View view);
}
