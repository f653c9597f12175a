/*
 * The callback that PopupLayer.hide calls on each registered listener after a popup closes.
 */
package com.evsalia.tabook.soldebex.reader;

public interface OnPopupClosedListener {
	
	public void onClosed();

}
