/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a free-text annotation, acting on the
 * Annot it is made from. Its colour (setColor) is the background; the text has its own colour and
 * font size.
 */
package soldebex.PDF.Annots;

import soldebex.PDF.Annot;
import soldebex.PDF.ColorPt;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.Rect;

public class FreeText extends Markup
{
	public FreeText(Annot annot)
	{
		super(annot);
	}

	/** A new free text with that rectangle, on no page until Page.annotPushBack. */
	public static FreeText create(PDFDoc doc, Rect rect)
	{
		return new FreeText(new Annot(e_FreeText, rect));
	}

	public void setTextColor(ColorPt color, int numComps)
	{
		d.textColor = components(color, numComps);
	}

	public void setFontSize(double size)
	{
		d.fontSize = size;
	}
}
