/*
 * Stand-in for the PDF viewer SDK, which can't be had here: its start-up calls. It holds no
 * licence and makes no key: initialize takes the raw resource and the key it is given, checks
 * nothing and generates nothing. PDF work is done by Apache PDFBox.
 */
package soldebex.PDF;

import android.content.Context;

public class PDFNet
{
	public static void initialize(Context context, int rawResId, String licenseKey)
	{
	}

	/** The stand-in's own version. */
	public static double getVersion()
	{
		return 1.0;
	}

	public static void setDefaultDiskCachingEnabled(boolean enabled)
	{
	}

	public static void setViewerCache(long maxBytes, boolean onDisk)
	{
	}
}
