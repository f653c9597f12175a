/*
 * Records which pages the ReaderViewControl shows at construction time. In mode 5 the current page
 * goes on the right and the page before it on the left, and in mode 1 the page goes on the left.
 * Other modes leave both numbers at -1. For example, page 1 in mode 5 gives left -1 and right 1,
 * which makes isCover true.
 */
package com.evsalia.tabook.soldebex.reader;

public class ReaderPageGroup 
{
	private int page_presentation_mode; 	// zur Feststellung, ob Doppelseite
	private int leftPageNumber = -1;
	private int rightPageNumber = -1;
	
	public ReaderPageGroup(ReaderViewControl pdfControl)
    {
        int page_nr = pdfControl.getCurrentPage();
        page_presentation_mode = pdfControl.getPagePresentationMode();
        if (page_presentation_mode == 5) // Doppelseite
        {
            rightPageNumber = page_nr;
            if (page_nr > 1) leftPageNumber = page_nr - 1;
        } else if (page_presentation_mode == 1)
        {
            leftPageNumber = page_nr;
        }
    }
	
	public boolean isCover()
	{ return rightPageNumber == 1 && page_presentation_mode == 5; }
	
	/**
	 * A right page is set only in mode 5.
	 */
	public boolean isDoublePage()
	{ return rightPageNumber > 0; }
	
	public int getLeftPageNumber()
	{ return leftPageNumber; }
	
	public int getRightPageNumber()
	{ return rightPageNumber; }
	
	@Override
	public boolean equals(Object o) 
	{
		// Equality compares only the two page numbers and ignores the mode.
		return ((ReaderPageGroup) o).leftPageNumber == this.leftPageNumber
				&& ((ReaderPageGroup) o).rightPageNumber == this.rightPageNumber;
	}

}
