/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a rectangle in page points, given by
 * two corners.
 */
package soldebex.PDF;

import soldebex.Common.PDFNetException;

public class Rect
{
	double x1, y1, x2, y2;

	public Rect() throws PDFNetException
	{
	}

	public Rect(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/** The same rectangle with x1 <= x2 and y1 <= y2. */
	Rect normalized()
	{
		return new Rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	boolean contains(double x, double y, double tolerance)
	{
		Rect r = normalized();
		return x >= r.x1 - tolerance && x <= r.x2 + tolerance && y >= r.y1 - tolerance && y <= r.y2 + tolerance;
	}

	public double getX1() { return x1; }

	public double getY1() { return y1; }

	public double getX2() { return x2; }

	public double getY2() { return y2; }

	public void setX1(double x) { x1 = x; }

	public void setY1(double y) { y1 = y; }

	public void setX2(double x) { x2 = x; }

	public void setY2(double y) { y2 = y; }
}
