/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the pop-up of a note. It acts on the
 * note it is made from, so the text read and written through it is the note's contents.
 */
package soldebex.PDF.Annots;

import soldebex.PDF.Annot;

public class Popup extends Annot
{
	public Popup(Annot annot)
	{
		super(annot);
	}
}
