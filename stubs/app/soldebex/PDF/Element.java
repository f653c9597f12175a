/*
 * Stand-in for the PDF viewer SDK, which can't be had here: one element of an appearance stream.
 * The stand-in's free-text appearance holds one text element per line, with its box in page
 * points.
 */
package soldebex.PDF;

public class Element
{
	public static final int e_text = 3;

	private final int mType;
	private final Rect mBBox;

	Element(int type, Rect bbox)
	{
		mType = type;
		mBBox = bbox;
	}

	/** A copy, so that callers may change it. */
	public Rect getBBox()
	{
		return new Rect(mBBox.x1, mBBox.y1, mBBox.x2, mBBox.y2);
	}

	public int getType()
	{
		return mType;
	}
}
