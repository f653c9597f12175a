/*
 * Stand-in for the PDF viewer SDK, which can't be had here: an entry of a tool's quick menu. Its
 * type is what onQuickMenuClicked receives; its text is what the menu shows (the type if none).
 */
package soldebex.PDF.Tools;

public class MenuEntry
{
	final String mType;
	final String mText;

	public MenuEntry(String type)
	{
		this(type, type);
	}

	public MenuEntry(String type, String text)
	{
		mType = type;
		mText = text;
	}
}
