/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a colour of up to four components,
 * each 0..1. The caller says how many components count (0 means no colour).
 */
package soldebex.PDF;

public class ColorPt
{
	final double[] c;

	public ColorPt(double r, double g, double b)
	{
		this(r, g, b, 0);
	}

	public ColorPt(double c0, double c1, double c2, double c3)
	{
		c = new double[] { c0, c1, c2, c3 };
	}
}
