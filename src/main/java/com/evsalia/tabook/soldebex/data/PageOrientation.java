package com.evsalia.tabook.soldebex.data;

/*
 * This enum indicates the orientation of a page
 */
public enum PageOrientation {
	/**
	 * Only these two orientations exist.
	 */
	Portrait, Landscape
}
