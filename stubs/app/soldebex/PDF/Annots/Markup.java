/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a markup annotation, acting on the
 * Annot it is made from.
 */
package soldebex.PDF.Annots;

import soldebex.PDF.Annot;
import soldebex.PDF.ColorPt;

public class Markup extends Annot
{
	public Markup(Annot annot)
	{
		super(annot);
	}

	public void setOpacity(double opacity)
	{
		d.opacity = opacity;
	}

	public void setInteriorColor(ColorPt color, int numComps)
	{
		d.interiorColor = components(color, numComps);
	}
}
