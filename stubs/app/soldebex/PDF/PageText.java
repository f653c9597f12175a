/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the text of one page, extracted by
 * PDFBox's PDFTextStripper, with the box of each character in page points (null for the spaces
 * put between words and lines). Text search and the text-markup tools work on it.
 */
package soldebex.PDF;

import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PageText extends PDFTextStripper
{
	final StringBuilder text = new StringBuilder();
	private final ArrayList<float[]> mBoxes = new ArrayList<float[]>();
	private final float mLeft, mBottom;

	/** left and bottom: the page's crop box corner, which PDFBox's positions are relative to */
	PageText(PDDocument pdf, int page, float left, float bottom) throws IOException
	{
		mLeft = left;
		mBottom = bottom;
		setSortByPosition(true);
		setStartPage(page);
		setEndPage(page);
		try
		{
			writeText(pdf, new StringWriter());
		} catch (IOException e)
		{
			Log.w("PageText", "No text on page " + page, e);
		}
	}

	@Override
	protected void writeString(String string, List<TextPosition> positions)
	{
		if (text.length() > 0)
			add(' ', null);
		for (TextPosition p : positions)
		{
			Matrix m = p.getTextMatrix();
			float x = mLeft + m.getTranslateX(), y = mBottom + m.getTranslateY(), h = p.getHeightDir();
			float[] box = { x, y - h / 4, x + p.getWidthDirAdj(), y + h };
			for (char c : p.getUnicode().toCharArray())
				add(c, box);
		}
	}

	@Override
	protected void writeWordSeparator()
	{
	}

	@Override
	protected void writeLineSeparator()
	{
	}

	private void add(char c, float[] box)
	{
		text.append(c);
		mBoxes.add(box);
	}

	/** start and end of the first match at or after from, or of the last one ending by from when up */
	int[] find(Pattern pattern, int from, boolean up)
	{
		Matcher m = pattern.matcher(text);
		m.useTransparentBounds(true);
		m.useAnchoringBounds(false);
		from = Math.min(from, text.length());
		m.region(up ? 0 : from, up ? from : text.length());
		int[] hit = null;
		while ((hit == null || up) && m.find())
			if (m.end() > m.start())
				hit = new int[] { m.start(), m.end() };
		return hit;
	}

	/** index of the character nearest the point, if one is within 20 points, else -1 */
	int nearest(double x, double y)
	{
		int best = -1;
		double bestDistance = 20;
		for (int i = 0; i < mBoxes.size(); i++)
		{
			float[] b = mBoxes.get(i);
			if (b == null)
				continue;
			double distance = Math.hypot(Math.max(0, Math.max(b[0] - x, x - b[2])), Math.max(0, Math.max(b[1] - y, y - b[3])));
			if (distance <= bestDistance)
			{
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** Quads (8 numbers: the corners counter-clockwise from bottom left) of the characters from..to-1, one a line. */
	double[] quads(int from, int to)
	{
		ArrayList<float[]> lines = new ArrayList<float[]>();
		float[] line = null;
		for (int i = from; i < to; i++)
		{
			float[] b = mBoxes.get(i);
			if (b == null)
				continue;
			if (line != null && (b[0] < line[0] || Math.abs(b[1] - line[1]) > (line[3] - line[1]) / 2))
				line = null;
			if (line == null)
				lines.add(line = b.clone());
			line[0] = Math.min(line[0], b[0]);
			line[1] = Math.min(line[1], b[1]);
			line[2] = Math.max(line[2], b[2]);
			line[3] = Math.max(line[3], b[3]);
		}
		double[] quads = new double[lines.size() * 8];
		for (int i = 0; i < lines.size(); i++)
		{
			float[] l = lines.get(i);
			double[] q = { l[0], l[1], l[2], l[1], l[2], l[3], l[0], l[3] };
			System.arraycopy(q, 0, quads, i * 8, 8);
		}
		return quads;
	}
}
