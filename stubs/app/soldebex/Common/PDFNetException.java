/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the checked exception its document
 * calls throw when a file can't be opened, read or written.
 */
package soldebex.Common;

public class PDFNetException extends Exception
{
	public PDFNetException(String message)
	{
		super(message);
	}
}
