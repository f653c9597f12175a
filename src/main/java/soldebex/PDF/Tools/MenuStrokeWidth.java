/*
 * Shows a quick menu of five stroke thicknesses in points under a toolbar button and saves the
 * picked one as the default creation thickness. Unlike the opacity menu, it does not touch any
 * existing annotation. The click handler lowercases the entry type, logs it, strips "pt" and
 * stores the remaining number. The anchor is computed the same way as in the opacity menu, and the
 * value goes to the same preferences file.
 */
package soldebex.PDF.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.soldebex.pdf.tools.R;

import java.util.LinkedList;

import soldebex.PDF.PDFViewCtrl;

public class MenuStrokeWidth extends Tool {

    private FreehandCreate mFreehandCreate;

    public MenuStrokeWidth(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    public void show(View imageButton) {

        Log.i("MenuStrokeWidth", "show");

        //quick menu
        mMenuTitles = new LinkedList<MenuEntry>();
        // Each entry pairs a type key such as "0.5pt", which the click handler parses, with a
        // display label built from the tools_misc_thickness string and the bare number.
        mMenuTitles.add(new MenuEntry("0.5pt", mPDFView.getResources().getString(R.string.tools_misc_thickness, "0.5")));
        mMenuTitles.add(new MenuEntry("1pt", mPDFView.getResources().getString(R.string.tools_misc_thickness, "1")));
        mMenuTitles.add(new MenuEntry("3pt", mPDFView.getResources().getString(R.string.tools_misc_thickness, "3")));
        mMenuTitles.add(new MenuEntry("7pt", mPDFView.getResources().getString(R.string.tools_misc_thickness, "7")));
        mMenuTitles.add(new MenuEntry("12pt", mPDFView.getResources().getString(R.string.tools_misc_thickness, "12")));

        Rect visibleRect = new Rect();
        imageButton.getLocalVisibleRect(visibleRect);
        int location[] = new int[2];
        imageButton.getLocationInWindow(location);
        // Same anchoring as the opacity menu: window x/y, widened by the visible width, with the
        // bottom at the window y plus the visible bottom plus 10.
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

        Log.i("MenuStrokeWidth", "onQuickMenuClicked - menu_id " + menu_id);


        // Lowercasing lets a type such as "12PT" match too. The if chain below only logs; it
        // neither filters nor changes the value.
        String type = menu_type.toLowerCase();

        if(type.equals("0.5pt")) {
            Log.i("MenuStrokeWidth","0.5pt");
        } else if(type.equals("1pt")) {
            Log.i("MenuStrokeWidth","1pt");
        } else if(type.equals("3pt")) {
            Log.i("MenuStrokeWidth","3pt");
        } else if(type.equals("7pt")) {
            Log.i("MenuStrokeWidth","7pt");
        } else if(type.equals("12pt")) {
            Log.i("MenuStrokeWidth","12pt");
        }

        // For "0.5pt", the replace leaves "0.5" and the stored thickness is 0.5f. A type with no
        // number left throws NumberFormatException, and nothing is saved.
        float thickness = Float.valueOf(type.replace("pt",""));

        // Because of commit(), the thickness is written synchronously under
        // annotation_creation_thickness.
        SharedPreferences settings = mPDFView.getContext().getSharedPreferences("com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("annotation_creation_thickness", thickness);
        editor.commit();


    }




}
