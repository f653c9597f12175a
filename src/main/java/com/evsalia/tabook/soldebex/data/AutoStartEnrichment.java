package com.evsalia.tabook.soldebex.data;

/*
* interface for start automatically
*/
public interface AutoStartEnrichment {
	
}
