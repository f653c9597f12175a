/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a PDF object as far as the reader
 * looks into one, a dictionary whose entries are objects, or a stream with content (the
 * stand-in's annotation appearance, read by ElementReader).
 */
package soldebex.SDF;

import java.util.Map;

public class Obj
{
	private final Map<String, Obj> mEntries;
	private final Object mContent;

	public Obj(Map<String, Obj> entries, Object content)
	{
		mEntries = entries;
		mContent = content;
	}

	/** The entry under key, or null. */
	public Obj findObj(String key)
	{
		return mEntries == null ? null : mEntries.get(key);
	}

	public Object getContent()
	{
		return mContent;
	}
}
