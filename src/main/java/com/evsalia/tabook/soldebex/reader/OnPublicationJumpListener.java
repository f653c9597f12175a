/*
 * A single-method callback that receives the Anchor of a requested page jump.
 */
package com.evsalia.tabook.soldebex.reader;

import com.evsalia.tabook.soldebex.data.Anchor;

public interface OnPublicationJumpListener {
	
	public void pageJumpRequested(Anchor anchor);

}
