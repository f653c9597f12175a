/*
 * Holds a page number and the enrichments placed on it, kept in insertion order without
 * duplicates, and returns typed subsets of them.
 */
package com.evsalia.tabook.soldebex.data;

import java.util.LinkedList;

public class Page {
	private PageOrientation orientation;
	private Integer page_number;
	private LinkedList<AbstractEnrichment> enrichments;

	public Page(Integer page_number){
		this.page_number = page_number;
		this.enrichments = new LinkedList<AbstractEnrichment>();
	}
	
	public void AddEnrichment(AbstractEnrichment enrichment){
		// The contains check keeps each enrichment at most once by equals. It costs a linear scan
		// per add.
		if(!enrichments.contains(enrichment))
			enrichments.add(enrichment);
	}
	
	public LinkedList<AbstractEnrichment> getEnrichments(){
		return enrichments;
	}

	/**
	 * Keeps an enrichment when its runtime class is typeInfo or a subclass of typeInfo.
	 */
	public <T extends AbstractEnrichment> LinkedList<T> getEnrichmentsByType(Class<T> typeInfo) {
		LinkedList<T> resultList = new LinkedList<T>();
			for(AbstractEnrichment enrichment: enrichments){
				// Subclasses pass too: asking for AbstractEnrichment.class returns every
				// enrichment, and asking for Picture.class returns only pictures.
				if (typeInfo.isAssignableFrom(enrichment.getClass())) 
					resultList.add((T) enrichment);		
			}
		return resultList;
	}
	

	
	
}
