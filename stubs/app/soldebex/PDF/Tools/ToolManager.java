/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the viewer's tools, which get the
 * touches on the PDFViewCtrl before it pans. setTool takes the reader's modes: 1 pan, 3 line,
 * 4 arrow, 5 rectangle, 6 ellipse, 7 freehand (FreehandCreate), 8 note, 12 free text,
 * 17 underline, 18 highlight, 19 squiggly, 20 strikeout. In pan mode a tap on an annotation offers
 * its colour (a note: its text) and a tap elsewhere shows or hides the tool bars. In a tool mode a
 * drag on a page adds that kind of annotation (the text markups cover the text dragged over), a
 * tap in note mode adds a note, a tap in free-text mode asks for the text. New annotations take
 * colour, fill, opacity and thickness from the preferences com_soldebex_pdfnet_pdfviewctrl_prefs_file.
 */
package soldebex.PDF.Tools;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Markup;
import soldebex.PDF.Annots.Popup;
import soldebex.PDF.ColorPt;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;

public class ToolManager implements View.OnTouchListener
{
	public interface Tool
	{
		int getMode();
	}

	public interface ToolChangedListener
	{
		void toolChanged(Tool newTool, Tool oldTool);
	}

	public interface ToolsListener
	{
		/** type 0: stroke colour */
		void showReaderColorPickerDialog(int type, Annot annot, int annotPage);

		void showNoteDialog(Annot annot, Popup p);

		/** annot null: the dialog creates the free text; point in content pixels (view pixel plus scroll) */
		void showFreeTextDialog(Annot annot, float textSize, int textColor, int fillColor, RectF rect, PointF point,
				float opacity, int pageNum, int annotPageNum);

		void toggleToolbarsVisibility();
	}

	private static final int PAN = 1, LINE = 3, ARROW = 4, RECTANGLE = 5, ELLIPSE = 6, FREEHAND = 7, NOTE = 8,
			FREE_TEXT = 12, UNDERLINE = 17, HIGHLIGHT = 18, SQUIGGLY = 19, STRIKEOUT = 20;

	private static final String PREFS = "com_soldebex_pdfnet_pdfviewctrl_prefs_file";

	/** A tool that is only its mode. */
	private static class ModeTool extends soldebex.PDF.Tools.Tool
	{
		private final int mMode;

		ModeTool(PDFViewCtrl ctrl, int mode)
		{
			super(ctrl);
			mMode = mode;
		}

		@Override
		public int getMode()
		{
			return mMode;
		}
	}

	private final PDFViewCtrl mCtrl;
	private final int mTouchSlop;
	private ToolChangedListener mToolChangedListener;
	private ToolsListener mToolsListener;
	private Tool mTool;
	private soldebex.PDF.Tools.Tool mMenuTool;
	private float mDownX, mDownY;
	private int mDownPage;
	private boolean mDragging, mMultiTouch;

	public ToolManager(PDFViewCtrl ctrl)
	{
		mCtrl = ctrl;
		mTouchSlop = ViewConfiguration.get(ctrl.getContext()).getScaledTouchSlop();
		mTool = new ModeTool(ctrl, PAN);
	}

	public void setToolChangedListener(ToolChangedListener listener)
	{
		mToolChangedListener = listener;
	}

	public void setToolsListener(ToolsListener listener)
	{
		mToolsListener = listener;
	}

	/** Picks the tool of a mode; the change is reported once the view shows a document. */
	public void setTool(int mode)
	{
		Tool old = mTool;
		mTool = mode == FREEHAND ? new FreehandCreate(mCtrl) : new ModeTool(mCtrl, mode);
		if (mCtrl.getDoc() != null && mToolChangedListener != null)
			mToolChangedListener.toolChanged(mTool, old);
	}

	/** The project shows its own tool bars; nothing to do here. */
	public void showTextToolsBar()
	{
	}

	public void showDrawingToolsBar()
	{
	}

	/** Adds the freehand strokes as one ink annotation, then back to pan. */
	public void saveDrawing()
	{
		if (mTool instanceof FreehandCreate)
		{
			FreehandCreate freehand = (FreehandCreate) mTool;
			Annot ink = freehand.createInk(prefs().getFloat("annotation_creation_thickness", 1));
			if (ink != null)
				add(freehand.getPage(), style(ink, FREEHAND));
		}
		setTool(PAN);
	}

	/** Drops the freehand strokes, then back to pan. */
	public void removeDrawing()
	{
		setTool(PAN);
	}

	public void undoDrawing()
	{
		if (mTool instanceof FreehandCreate)
			((FreehandCreate) mTool).undo();
		mCtrl.invalidate();
	}

	public void redoDrawing()
	{
		if (mTool instanceof FreehandCreate)
			((FreehandCreate) mTool).redo();
		mCtrl.invalidate();
	}

	public void setOpacity(View anchor)
	{
		MenuOpacity menu = new MenuOpacity(mCtrl);
		dissmisPopUps();
		mMenuTool = menu;
		menu.show(anchor);
	}

	public void setStrokeWidth(View anchor)
	{
		MenuStrokeWidth menu = new MenuStrokeWidth(mCtrl);
		dissmisPopUps();
		mMenuTool = menu;
		menu.show(anchor);
	}

	public void previousPage()
	{
		turnPage(-1);
	}

	public void nextPage()
	{
		turnPage(1);
	}

	/** one page on, or one spread in the facing modes */
	private void turnPage(int direction)
	{
		int mode = mCtrl.getPagePresentationMode();
		mCtrl.setCurrentPage(mCtrl.getCurrentPage() + direction * (mode == 5 || mode == 6 ? 2 : 1));
	}

	public void dissmisPopUps()
	{
		if (mMenuTool != null)
			mMenuTool.dismissMenu();
		mMenuTool = null;
	}

	/** Takes the touches the current tool uses; in pan mode all but taps go on to the view. */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (mCtrl.getDoc() == null)
			return false;
		int mode = mTool.getMode();
		boolean takes = mode != PAN;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDragging = mMultiTouch = false;
			mDownPage = mCtrl.pageAt(x, y);
			if (mTool instanceof FreehandCreate && mDownPage > 0)
				((FreehandCreate) mTool).startStroke(mDownPage, x, y);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mMultiTouch = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop)
				mDragging = true;
			if (mTool instanceof FreehandCreate && !mMultiTouch)
				((FreehandCreate) mTool).addPoint(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (mTool instanceof FreehandCreate)
			{
				((FreehandCreate) mTool).endStroke(mDragging && !mMultiTouch);
				mCtrl.invalidate();
			} else if (!mMultiTouch && !mDragging)
			{
				onTap(mode, x, y);
				return true;
			} else if (!mMultiTouch && takes)
				onDrag(mode, x, y);
			break;
		}
		return takes;
	}

	private void onTap(int mode, float x, float y)
	{
		int page = mCtrl.pageAt(x, y);
		if (mToolsListener == null)
			return;
		if (mode == PAN)
		{
			Annot annot = page > 0 ? annotAt(page, x, y) : null;
			if (annot == null)
				mToolsListener.toggleToolbarsVisibility();
			else if (type(annot) == Annot.e_Text)
				mToolsListener.showNoteDialog(annot, new Popup(annot));
			else
				mToolsListener.showReaderColorPickerDialog(0, annot, page);
		} else if (page > 0 && mode == NOTE)
		{
			double[] pt = mCtrl.convScreenPtToPagePt(x, y, page);
			Annot note = style(new Annot(Annot.e_Text, new Rect(pt[0], pt[1] - 20, pt[0] + 20, pt[1])), NOTE);
			add(page, note);
			mToolsListener.showNoteDialog(note, new Popup(note));
		} else if (page > 0 && mode == FREE_TEXT)
		{
			SharedPreferences prefs = prefs();
			mToolsListener.showFreeTextDialog(null, 12, prefs.getInt("annotation_freetext_color", Color.BLACK),
					prefs.getInt("annotation_freetext_fill_color", 0), new RectF(),
					new PointF(x + mCtrl.getScrollX(), y + mCtrl.getScrollY()),
					prefs.getFloat("annotation_creation_opacity", 1), page, page);
		}
	}

	/** A drag from the down point to (x, y) in a shape or text-markup mode. */
	private void onDrag(int mode, float x, float y)
	{
		if (mDownPage < 1)
			return;
		double[] a = mCtrl.convScreenPtToPagePt(mDownX, mDownY, mDownPage);
		double[] b = mCtrl.convScreenPtToPagePt(x, y, mDownPage);
		Rect box = new Rect(a[0], a[1], b[0], b[1]);
		Annot annot;
		try
		{
			switch (mode)
			{
			case LINE:
			case ARROW:
				annot = new Annot(Annot.e_Line, box, new double[] { a[0], a[1], b[0], b[1] });
				annot.setEndArrow(mode == ARROW);
				break;
			case RECTANGLE:
				annot = new Annot(Annot.e_Square, box);
				break;
			case ELLIPSE:
				annot = new Annot(Annot.e_Circle, box);
				break;
			case UNDERLINE:
			case HIGHLIGHT:
			case SQUIGGLY:
			case STRIKEOUT:
				double[] quads = mCtrl.getDoc().getPage(mDownPage).getTextQuads(a[0], a[1], b[0], b[1]);
				if (quads.length == 0)
					return;
				int type = mode == UNDERLINE ? Annot.e_Underline : mode == HIGHLIGHT ? Annot.e_Highlight
						: mode == SQUIGGLY ? Annot.e_Squiggly : Annot.e_StrikeOut;
				annot = new Annot(type, bounds(quads), quads);
				break;
			default:
				return;
			}
		} catch (PDFNetException e)
		{
			Log.w("ToolManager", "No page " + mDownPage, e);
			return;
		}
		add(mDownPage, style(annot, mode));
	}

	private static Rect bounds(double[] quads)
	{
		Rect r = new Rect(quads[0], quads[1], quads[0], quads[1]);
		for (int i = 0; i + 1 < quads.length; i += 2)
		{
			r.setX1(Math.min(r.getX1(), quads[i]));
			r.setX2(Math.max(r.getX2(), quads[i]));
			r.setY1(Math.min(r.getY1(), quads[i + 1]));
			r.setY2(Math.max(r.getY2(), quads[i + 1]));
		}
		return r;
	}

	/** the topmost shown annotation under a view pixel of a page */
	private Annot annotAt(int page, float x, float y)
	{
		double[] pt = mCtrl.convScreenPtToPagePt(x, y, page);
		try
		{
			Page p = mCtrl.getDoc().getPage(page);
			for (int i = p.getNumAnnots() - 1; i >= 0; i--)
			{
				Annot a = p.getAnnot(i);
				Rect r = a.getRect();
				if (!a.getFlag(1) && pt[0] >= r.getX1() - 4 && pt[0] <= r.getX2() + 4 && pt[1] >= r.getY1() - 4 && pt[1] <= r.getY2() + 4)
					return a;
			}
		} catch (PDFNetException e)
		{
			Log.w("ToolManager", "No page " + page, e);
		}
		return null;
	}

	private static int type(Annot annot)
	{
		try
		{
			return annot.getType();
		} catch (PDFNetException e)
		{
			return -1;
		}
	}

	private SharedPreferences prefs()
	{
		return mCtrl.getContext().getSharedPreferences(PREFS, 0);
	}

	private static ColorPt color(int color)
	{
		return new ColorPt(Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0);
	}

	/** Colour, fill, opacity and thickness that the preferences give new annotations of a mode. */
	private Annot style(Annot annot, int mode)
	{
		SharedPreferences prefs = prefs();
		String colorKey = mode == HIGHLIGHT ? "annotation_creation_highlight_color"
				: mode >= UNDERLINE ? "annotation_creation_text_markup_color" : "annotation_creation_color";
		annot.setColor(color(prefs.getInt(colorKey, mode == HIGHLIGHT || mode == NOTE ? Color.YELLOW : Color.RED)), 3);
		Markup markup = new Markup(annot);
		markup.setOpacity(prefs.getFloat("annotation_creation_opacity", 1));
		if (mode == RECTANGLE || mode == ELLIPSE)
		{
			int fill = prefs.getInt("annotation_creation_fill_color", 0);
			markup.setInteriorColor(color(fill), fill == 0 ? 0 : 3);
		}
		Annot.BorderStyle border = annot.getBorderStyle();
		border.setWidth(prefs.getFloat("annotation_creation_thickness", 1));
		annot.setBorderStyle(border);
		return annot;
	}

	private void add(int page, Annot annot)
	{
		try
		{
			mCtrl.getDoc().getPage(page).annotPushBack(annot);
			mCtrl.update(annot, page);
		} catch (PDFNetException e)
		{
			Log.w("ToolManager", "No page " + page, e);
		}
	}
}
