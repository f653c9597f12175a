/*
 * Shows a quick menu of four opacity levels anchored under a toolbar button. When one is picked,
 * it applies that opacity to the current annotation and saves it as the default creation opacity.
 * show fills mMenuTitles and passes them to showMenu with an anchor in window coordinates. The
 * chosen label reaches onQuickMenuClicked as menu_type, where its last character is dropped and
 * the number is divided by 100.
 */
package soldebex.PDF.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.LinkedList;

import soldebex.PDF.Annots.Markup;
import soldebex.PDF.PDFViewCtrl;

public class MenuOpacity extends Tool {

    private FreehandCreate mFreehandCreate;

    public MenuOpacity(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    /**
     * Shows a quick menu of four opacity steps placed at imageButton. For example, a window
     * position of (100, 40) with a visible rect right of 48 and bottom of 48 gives RectF(100, 40,
     * 148, 98).
     */
    public void show(View imageButton) {
        Log.i("MenuOpacity","show");

        //quick menu
        mMenuTitles = new LinkedList<MenuEntry>();
        // Each label must be a number followed by exactly one character, because the click handler
        // parses it directly; "25%" gives 0.25.
        mMenuTitles.add(new MenuEntry("25%"));
        mMenuTitles.add(new MenuEntry("50%"));
        mMenuTitles.add(new MenuEntry("75%"));
        mMenuTitles.add(new MenuEntry("100%"));

        Rect visibleRect = new Rect();
        imageButton.getLocalVisibleRect(visibleRect);

        int location[] = new int[2];
        imageButton.getLocationInWindow(location);

        // visibleRect is in the button's own coordinates, so its right and bottom act as the
        // visible width and height only when the button is not clipped on its left or top.
        RectF anchor = new RectF(location[0], location[1], location[0] + visibleRect.right, location[1] + visibleRect.bottom + 10);
        showMenu(mMenuTitles, anchor);
    }


    @Override
    public int getMode() {
        return 0;
    }


    @Override
    protected void onQuickMenuClicked(int menu_id, String menu_type) {
        super.onQuickMenuClicked(menu_id, menu_type);

        Log.i("MenuOpacity", "onQuickMenuClicked - menu_id " + menu_id);

        // strip the trailing '%' and convert to a 0..1 value
        float opacity = Float.valueOf(menu_type.substring(0, menu_type.length() - 1)) / 100;

        // Requires mAnnot and mAnnotPageNum to be set before the click. A null mAnnot throws
        // inside the try, and the exception is swallowed after the lock is released.
        try {
            mPDFView.docLock(true);
            if (mAnnot.isMarkup()) {
                Markup m = new Markup(mAnnot);
                m.setOpacity(opacity);
            }
            mAnnot.refreshAppearance();
            mPDFView.update(mAnnot, mAnnotPageNum);

        } catch (Exception e) {

        } finally {
            mPDFView.docUnlock();
        }

        // The opacity is stored even when applying it to the annotation failed.
        SharedPreferences settings = mPDFView.getContext().getSharedPreferences("com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("annotation_creation_opacity", opacity);
        editor.commit();

    }

}
