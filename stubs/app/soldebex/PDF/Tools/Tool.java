/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the base of the viewer's tools. A
 * tool may show a quick menu, a pop-up list of entries at an anchor; a click on an entry closes it
 * and calls onQuickMenuClicked with the entry's place and type.
 */
package soldebex.PDF.Tools;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.LinkedList;

import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;

public abstract class Tool implements ToolManager.Tool
{
	protected PDFViewCtrl mPDFView;
	/** the annotation the tool acts on, if any, and its page */
	protected Annot mAnnot;
	protected int mAnnotPageNum;
	protected LinkedList<MenuEntry> mMenuTitles;
	private PopupWindow mMenu;

	public Tool(PDFViewCtrl ctrl)
	{
		mPDFView = ctrl;
	}

	public abstract int getMode();

	protected void onQuickMenuClicked(int menu_id, String menu_type)
	{
		dismissMenu();
	}

	/** Shows the entries in a list below the anchor, given in window coordinates. */
	protected void showMenu(LinkedList<MenuEntry> entries, RectF anchor)
	{
		dismissMenu();
		LinearLayout list = new LinearLayout(mPDFView.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < entries.size(); i++)
		{
			final int id = i;
			final MenuEntry entry = entries.get(i);
			TextView item = new TextView(mPDFView.getContext());
			item.setText(entry.mText);
			item.setTextColor(Color.WHITE);
			item.setPadding(32, 16, 32, 16);
			item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onQuickMenuClicked(id, entry.mType);
				}
			});
			list.addView(item);
		}
		mMenu = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mMenu.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		mMenu.setOutsideTouchable(true);
		mMenu.showAtLocation(mPDFView, Gravity.LEFT | Gravity.TOP, (int) anchor.left, (int) anchor.bottom);
	}

	void dismissMenu()
	{
		if (mMenu != null)
			mMenu.dismiss();
		mMenu = null;
	}
}
