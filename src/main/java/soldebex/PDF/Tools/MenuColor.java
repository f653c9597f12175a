/*
 * Opens a color picker and stores the picked color as a creation default in a private shared
 * preferences file; the picker callback does not change any existing annotation. A menuType of
 * "stroke" opens the picker with type 0 and writes the same color under four keys: free text,
 * highlight, text markup and general creation color. Any other string opens type 4 and writes only
 * the fill color key. Separately, a quick-menu click turns a percent label into an opacity,
 * applies it to the current annotation while the document lock is held, and saves it as the
 * creation opacity.
 */
package soldebex.PDF.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import soldebex.PDF.Annots.Markup;
import soldebex.PDF.Controls.SimpleColorPickerDialog;
import soldebex.PDF.PDFViewCtrl;

public class MenuColor extends Tool {

    private FreehandCreate mFreehandCreate;

    public MenuColor(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    public void show(String menuType) {
        Log.i("MenuOpacity","show " + menuType);
        int type = 0;
        // The match is exact and case-sensitive, so "Stroke" takes the fill branch, and a null
        // menuType throws NullPointerException here.
        if (menuType.equals("stroke")) {
            type = 0;
            SimpleColorPickerDialog di = new SimpleColorPickerDialog(mPDFView.getContext(), type);
            di.setOnColorClickListener(new SimpleColorPickerDialog.OnColorClickListener() {
                @Override
                public void onColorClicked(int color) {
                    // This is the same file name the opacity and stroke width menus write to, so
                    // all three share one set of creation defaults.
                    SharedPreferences settings = mPDFView.getContext().getSharedPreferences("com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("annotation_freetext_color", color);
                    editor.putInt("annotation_creation_highlight_color", color);
                    editor.putInt("annotation_creation_text_markup_color", color);
                    editor.putInt("annotation_creation_color", color);
                    // commit() writes synchronously on the calling thread, so the keys are stored
                    // before the listener returns.
                    editor.commit();
                }
            });
            di.show();

        } else {
            type = 4;
            SimpleColorPickerDialog di = new SimpleColorPickerDialog(mPDFView.getContext(), type);
            di.setOnColorClickListener(new SimpleColorPickerDialog.OnColorClickListener() {
                @Override
                public void onColorClicked(int color) {
                    SharedPreferences settings = mPDFView.getContext().getSharedPreferences("com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Only the fill key changes here, so the stroke-related colors keep their
                    // earlier values.
                    editor.putInt("annotation_creation_fill_color", color);
                    editor.commit();
                }
            });
            di.show();
        }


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

        // For a label of "75%", the opacity is 75 / 100 = 0.75. An empty label makes substring
        // throw StringIndexOutOfBoundsException, and a non-numeric one makes Float.valueOf throw
        // NumberFormatException, both before the lock is taken.
        try {
            mPDFView.docLock(true);
            // Opacity is set only through the Markup wrapper; other annotation kinds skip it but
            // still get their appearance rebuilt and redrawn.
            if (mAnnot.isMarkup()) {
                Markup m = new Markup(mAnnot);
                m.setOpacity(opacity);
            }
            mAnnot.refreshAppearance();
            mPDFView.update(mAnnot, mAnnotPageNum);

        } catch (Exception e) {

        } finally {
            // The finally block releases the lock even when setOpacity, refreshAppearance or
            // update throws, because the empty catch swallows those errors.
            mPDFView.docUnlock();
        }

        // This write comes after the try, so the opacity becomes the creation default even if
        // applying it to mAnnot failed.
        SharedPreferences settings = mPDFView.getContext().getSharedPreferences("com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("annotation_creation_opacity", opacity);
        editor.commit();

    }

}
