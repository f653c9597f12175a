/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the freehand tool (mode 7). Drags
 * draw strokes on the page where the first one began; strokes can be undone and redone, and are
 * turned into one ink annotation when the drawing is saved.
 */
package soldebex.PDF.Tools;

import java.util.Arrays;
import java.util.LinkedList;

import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Rect;

public class FreehandCreate extends Tool
{
	/** strokes in page points, x,y pairs */
	private final LinkedList<double[]> mStrokes = new LinkedList<double[]>();
	private final LinkedList<double[]> mUndone = new LinkedList<double[]>();
	private int mPage = -1;
	private double[] mStroke;

	public FreehandCreate(PDFViewCtrl ctrl)
	{
		super(ctrl);
	}

	@Override
	public int getMode()
	{
		return 7;
	}

	/** Starts a stroke at a view pixel over the page. */
	void startStroke(int page, float x, float y)
	{
		if (mStrokes.isEmpty())
			mPage = page;
		mStroke = new double[0];
		addPoint(x, y);
	}

	void addPoint(float x, float y)
	{
		if (mStroke == null)
			return;
		double[] pt = mPDFView.convScreenPtToPagePt(x, y, mPage);
		mStroke = Arrays.copyOf(mStroke, mStroke.length + 2);
		mStroke[mStroke.length - 2] = pt[0];
		mStroke[mStroke.length - 1] = pt[1];
	}

	/** Keeps the stroke if it was drawn (drag), drops it if it was a tap. */
	void endStroke(boolean drawn)
	{
		if (mStroke != null && drawn)
		{
			mStrokes.add(mStroke);
			mUndone.clear();
		}
		mStroke = null;
	}

	void undo()
	{
		if (!mStrokes.isEmpty())
			mUndone.push(mStrokes.removeLast());
	}

	void redo()
	{
		if (!mUndone.isEmpty())
			mStrokes.add(mUndone.pop());
	}

	int getPage()
	{
		return mPage;
	}

	/** The strokes as an ink annotation of the given stroke width, or null when there are none. */
	Annot createInk(double width)
	{
		if (mStrokes.isEmpty())
			return null;
		double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
		for (double[] s : mStrokes)
			for (int i = 0; i + 1 < s.length; i += 2)
			{
				x1 = Math.min(x1, s[i]);
				x2 = Math.max(x2, s[i]);
				y1 = Math.min(y1, s[i + 1]);
				y2 = Math.max(y2, s[i + 1]);
			}
		return new Annot(Annot.e_Ink, new Rect(x1 - width / 2, y1 - width / 2, x2 + width / 2, y2 + width / 2), mStrokes.toArray(new double[0][]));
	}
}
