/*
 * Stand-in for the PDF viewer SDK, which can't be had here: reads the elements of an appearance
 * stream (an Obj whose content is the stand-in's list of Elements) one after the other.
 */
package soldebex.PDF;

import java.util.Iterator;
import java.util.List;

import soldebex.SDF.Obj;

public class ElementReader
{
	private Iterator<?> mElements;

	public ElementReader()
	{
	}

	public void begin(Obj stream)
	{
		mElements = ((List<?>) stream.getContent()).iterator();
	}

	/** The next element, or null at the end. */
	public Element next()
	{
		return mElements != null && mElements.hasNext() ? (Element) mElements.next() : null;
	}
}
