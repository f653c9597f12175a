/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a page of a PDFDoc, with its crop box
 * and rotation as PDFBox reads them and the annotations put on it.
 */
package soldebex.PDF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.util.ArrayList;

public class Page
{
	public static final int e_0 = 0;
	public static final int e_90 = 1;
	public static final int e_180 = 2;
	public static final int e_270 = 3;

	private final PDFDoc mDoc;
	private final int mIndex;
	final double left, bottom, width, height;
	/** e_0 .. e_270, clockwise */
	final int rotation;
	final ArrayList<Annot> annots = new ArrayList<Annot>();

	Page(PDFDoc doc, int index, PDPage page)
	{
		mDoc = doc;
		mIndex = index;
		PDRectangle crop = page.getCropBox();
		left = crop.getLowerLeftX();
		bottom = crop.getLowerLeftY();
		width = crop.getWidth();
		height = crop.getHeight();
		rotation = (page.getRotation() % 360 + 360) % 360 / 90;
	}

	public int getIndex()
	{
		return mIndex;
	}

	public double getPageWidth()
	{
		return width;
	}

	public double getPageHeight()
	{
		return height;
	}

	public Rect getCropBox()
	{
		return new Rect(left, bottom, left + width, bottom + height);
	}

	public int getRotation()
	{
		return rotation;
	}

	public int getNumAnnots()
	{
		return annots.size();
	}

	public Annot getAnnot(int index)
	{
		return annots.get(index);
	}

	public void annotPushBack(Annot annot)
	{
		annot.d.page = this;
		annots.add(annot);
	}

	/**
	 * Quads in page points of the text running from the character nearest (x1, y1) to the one
	 * nearest (x2, y2); none when no text is near. The stand-in's text-markup tools use it.
	 */
	public double[] getTextQuads(double x1, double y1, double x2, double y2)
	{
		PageText text = mDoc.text(mIndex);
		int from = text.nearest(x1, y1), to = text.nearest(x2, y2);
		if (from < 0 || to < 0)
			return new double[0];
		return text.quads(Math.min(from, to), Math.max(from, to) + 1);
	}
}
