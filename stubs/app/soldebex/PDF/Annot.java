/*
 * Stand-in for the PDF viewer SDK, which can't be had here: an annotation as the reader's tools
 * create it, kept in memory on its Page: type, rectangle, colours, opacity, border width,
 * contents, flags (1 = hidden) and the points of a line, the strokes of ink and the quads of a
 * text markup. Markup, FreeText and Popup made from an Annot act on that same annotation.
 * PDFDoc.fdfExtract and fdfMerge carry annotations to and from XFDF through toXfdf and fromXfdf.
 */
package soldebex.PDF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;

public class Annot
{
	// annotation types, numbered in the order of the PDF specification's table
	public static final int e_Text = 0;
	public static final int e_FreeText = 2;
	public static final int e_Line = 3;
	public static final int e_Square = 4;
	public static final int e_Circle = 5;
	public static final int e_Highlight = 8;
	public static final int e_Underline = 9;
	public static final int e_Squiggly = 10;
	public static final int e_StrikeOut = 11;
	public static final int e_Ink = 14;

	/** XFDF element name of each type, by type number. */
	private static final List<String> XFDF_NAMES = Arrays.asList("text", null, "freetext", "line", "square",
			"circle", null, null, "highlight", "underline", "squiggly", "strikeout", null, null, "ink");

	/** What an annotation is, shared by every wrapper made from it. */
	protected static final class Data
	{
		public int type;
		public Rect rect;
		public Page page;
		public double[] color, interiorColor, textColor = { 0, 0, 0 };
		public double opacity = 1, width = 1, fontSize = 12;
		public String contents = "";
		public int flags;
		public boolean endArrow;
		/** line: x1,y1,x2,y2; ink: one array of x,y pairs a stroke; text markup: quads of 8. */
		public double[][] paths;
		/** elements of the normal appearance, null until refreshAppearance */
		public List<Element> appearance;
	}

	public static class BorderStyle
	{
		double mWidth;

		BorderStyle(double width)
		{
			mWidth = width;
		}

		public void setWidth(double width)
		{
			mWidth = width;
		}
	}

	protected final Data d;

	/** A new annotation of a type, with its rectangle and points; the stand-in's tools make them. */
	public Annot(int type, Rect rect, double[]... paths)
	{
		d = new Data();
		d.type = type;
		d.rect = rect.normalized();
		d.paths = paths;
	}

	/** Another view of the same annotation. */
	protected Annot(Annot annot)
	{
		d = annot.d;
	}

	/** components 0..1 of a colour, or null for numComps 0 (no colour) */
	protected static double[] components(ColorPt color, int numComps)
	{
		return numComps == 0 ? null : Arrays.copyOf(color.c, 3);
	}

	public int getType() throws PDFNetException
	{
		return d.type;
	}

	public void setFlag(int flag, boolean value)
	{
		d.flags = value ? d.flags | 1 << flag : d.flags & ~(1 << flag);
	}

	public boolean getFlag(int flag)
	{
		return (d.flags & 1 << flag) != 0;
	}

	/** The stroke colour; the background of a free text. */
	public void setColor(ColorPt color, int numComps)
	{
		d.color = components(color, numComps);
	}

	/** Every type this stand-in holds is a markup annotation. */
	public boolean isMarkup()
	{
		return true;
	}

	/** Builds the normal appearance: for a free text, a text element for each non-blank line. */
	public void refreshAppearance() throws PDFNetException
	{
		d.appearance = new ArrayList<Element>();
		if (d.type != e_FreeText)
			return;
		double x = d.rect.x1 + 2, top = d.rect.y2 - 2;
		for (String line : d.contents.split("\n", -1))
		{
			// an average glyph is about half the font size wide
			if (line.trim().length() > 0)
				d.appearance.add(new Element(Element.e_text, new Rect(x, top - d.fontSize, x + line.length() * d.fontSize / 2, top)));
			top -= d.fontSize * 1.2;
		}
	}

	public Rect getRect()
	{
		return new Rect(d.rect.x1, d.rect.y1, d.rect.x2, d.rect.y2);
	}

	public void resize(Rect rect)
	{
		d.rect = rect.normalized();
	}

	public Page getPage()
	{
		return d.page;
	}

	/** The annotation dictionary: AP, the appearance dictionary, whose N holds the normal appearance. */
	public Obj getSDFObj()
	{
		Map<String, Obj> dict = new HashMap<String, Obj>();
		if (d.appearance != null)
			dict.put("AP", new Obj(Collections.singletonMap("N", new Obj(null, d.appearance)), null));
		return new Obj(dict, null);
	}

	public BorderStyle getBorderStyle()
	{
		return new BorderStyle(d.width);
	}

	public void setBorderStyle(BorderStyle style)
	{
		d.width = style.mWidth;
	}

	public void setContents(String contents)
	{
		d.contents = contents;
	}

	public String getContents() throws PDFNetException
	{
		return d.contents;
	}

	/** For a line: whether it ends in an open arrow head. */
	public void setEndArrow(boolean arrow)
	{
		d.endArrow = arrow;
	}

	org.w3c.dom.Element toXfdf(Document xfdf, int pageIndex)
	{
		org.w3c.dom.Element e = xfdf.createElement(XFDF_NAMES.get(d.type));
		e.setAttribute("page", String.valueOf(pageIndex));
		e.setAttribute("rect", join(",", d.rect.x1, d.rect.y1, d.rect.x2, d.rect.y2));
		if (d.color != null)
			e.setAttribute("color", hex(d.color));
		if (d.interiorColor != null)
			e.setAttribute("interior-color", hex(d.interiorColor));
		if (d.type == e_FreeText)
		{
			e.setAttribute("text-color", hex(d.textColor));
			e.setAttribute("font-size", String.valueOf(d.fontSize));
		}
		e.setAttribute("opacity", String.valueOf(d.opacity));
		e.setAttribute("width", String.valueOf(d.width));
		e.setAttribute("flags", String.valueOf(d.flags));
		if (d.type == e_Line)
		{
			e.setAttribute("start", join(",", d.paths[0][0], d.paths[0][1]));
			e.setAttribute("end", join(",", d.paths[0][2], d.paths[0][3]));
			if (d.endArrow)
				e.setAttribute("tail", "OpenArrow");
		}
		else if (d.type >= e_Highlight && d.type <= e_StrikeOut)
			e.setAttribute("coords", join(",", d.paths[0]));
		else if (d.type == e_Ink)
		{
			org.w3c.dom.Element inklist = xfdf.createElement("inklist");
			for (double[] stroke : d.paths)
			{
				StringBuilder points = new StringBuilder();
				for (int i = 0; i + 1 < stroke.length; i += 2)
					points.append(i == 0 ? "" : ";").append(join(",", stroke[i], stroke[i + 1]));
				inklist.appendChild(xfdf.createElement("gesture")).setTextContent(points.toString());
			}
			e.appendChild(inklist);
		}
		e.appendChild(xfdf.createElement("contents")).setTextContent(d.contents);
		return e;
	}

	/** The annotation an XFDF element describes, or null for a type this stand-in doesn't hold. */
	static Annot fromXfdf(org.w3c.dom.Element e)
	{
		int type = XFDF_NAMES.indexOf(e.getTagName());
		if (type < 0)
			return null;
		double[] r = numbers(e.getAttribute("rect"));
		double[][] paths = new double[0][];
		if (type == e_Line)
		{
			double[] start = numbers(e.getAttribute("start")), end = numbers(e.getAttribute("end"));
			paths = new double[][] { { start[0], start[1], end[0], end[1] } };
		}
		else if (type >= e_Highlight && type <= e_StrikeOut)
			paths = new double[][] { numbers(e.getAttribute("coords")) };
		else if (type == e_Ink)
		{
			NodeList gestures = e.getElementsByTagName("gesture");
			paths = new double[gestures.getLength()][];
			for (int i = 0; i < paths.length; i++)
				paths[i] = numbers(gestures.item(i).getTextContent());
		}
		Annot a = new Annot(type, new Rect(r[0], r[1], r[2], r[3]), paths);
		a.d.color = color(e.getAttribute("color"));
		a.d.interiorColor = color(e.getAttribute("interior-color"));
		if (type == e_FreeText)
		{
			a.d.textColor = color(e.getAttribute("text-color"));
			a.d.fontSize = Double.parseDouble(e.getAttribute("font-size"));
		}
		a.d.opacity = Double.parseDouble(e.getAttribute("opacity"));
		a.d.width = Double.parseDouble(e.getAttribute("width"));
		a.d.flags = Integer.parseInt(e.getAttribute("flags"));
		a.d.endArrow = e.getAttribute("tail").equals("OpenArrow");
		NodeList contents = e.getElementsByTagName("contents");
		a.d.contents = contents.getLength() > 0 ? contents.item(0).getTextContent() : "";
		return a;
	}

	private static String join(String separator, double... values)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			s.append(i == 0 ? "" : separator).append(values[i]);
		return s.toString();
	}

	/** the numbers in a list separated by commas and semicolons */
	private static double[] numbers(String list)
	{
		if (list.trim().isEmpty())
			return new double[0];
		String[] parts = list.trim().split("[,;]");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Double.parseDouble(parts[i].trim());
		return values;
	}

	private static String hex(double[] rgb)
	{
		return String.format("#%02X%02X%02X", Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255));
	}

	private static double[] color(String hex)
	{
		if (hex.isEmpty())
			return null;
		int rgb = Integer.parseInt(hex.substring(1), 16);
		return new double[] { (rgb >> 16 & 0xFF) / 255.0, (rgb >> 8 & 0xFF) / 255.0, (rgb & 0xFF) / 255.0 };
	}
}
