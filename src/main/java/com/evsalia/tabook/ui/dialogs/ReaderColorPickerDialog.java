/*
 * Shows a palette of fixed colors in a dialog. On a tap it stores the chosen color as a default in
 * shared preferences and, when an annotation was handed in, recolors that annotation in the open
 * PDF document. Callers set the reader control, context, type, annotation and page through the
 * setters before showing the dialog. onCreateDialog picks the shape or fill layout by type and
 * wires each swatch to colorSelected. Each edit of the annotation happens between docLock and
 * docUnlock on the reader control and ends with refreshAppearance and update, so the page is
 * redrawn.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.FreeText;
import soldebex.PDF.Annots.Markup;
import soldebex.PDF.ColorPt;
import soldebex.PDF.Controls.SimpleColorPickerDialog;

/**
 * State comes only through the public setters, not through fragment arguments, so an instance the
 * system rebuilds with the no-argument constructor has every field at its default.
 */
public class ReaderColorPickerDialog extends DialogFragment {

    public SimpleColorPickerDialog.OnColorClickListener mListener;

    public View.OnClickListener mOnClickListener;

    /**
     * mType selects between these two, and any value other than TYPE_SIMPLE_SHAPE is treated as
     * fill, both when choosing the layout and in colorSelected.
     */
    public static final int TYPE_SIMPLE_SHAPE = 0;
    public static final int TYPE_FILL = 1;

    public int mType;
    /**
     * Holds the last picked color, an ARGB int, and is overwritten at the start of colorSelected.
     */
    public int mColor;

    /**
     * Supplies the context for the preferences and the document lock; colorSelected calls it with
     * no null check, so it must be set before any swatch is tapped.
     */
    public ReaderViewControl mReaderViewControl;

    /**
     * Used to resolve the swatch color resources at tap time, so it must be set before a tap.
     */
    public Context mContext;

    /**
     * The annotation to recolor; it may be null, in which case only the stored defaults change.
     */
    public Annot mAnnot;
    /**
     * Passed to update so the reader redraws the right page after the annotation changes.
     */
    public int mAnnotPageNum;

    // Loads the merged configuration from external storage
    public ReaderColorPickerDialog() {
        // Reads a properties file from the root of external storage into props; props is already
        // non-null here because field initializers run before the constructor body.
        try {
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root, "mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            try {
                // A missing file or a read error is only logged, and construction still completes.
                props.load(fis);
            } finally {
                // Closing in finally releases the stream even when load throws.
                fis.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(
                    this.getClass().getSimpleName(),
                    "FileNotFound");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(
                    this.getClass().getSimpleName(),
                    "IOException");
            e.printStackTrace();
        }
    }


    public void setContext(Context context) {
        mContext = context;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setReaderViewControl(ReaderViewControl readerViewControl) {
        mReaderViewControl = readerViewControl;
    }

    public void setAnnotation(Annot annot) {
        mAnnot = annot;
    }

    public void setAnnotationPage(int page) {
        mAnnotPageNum = page;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system (after a rotation) without its annotation, type and reader: it
        // closes, as the tool bars it belongs to do.
        if (mReaderViewControl == null)
            dismiss();

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;
        final Dialog dialog;

        // The shape layout has a brown swatch and the fill layout has a no-color swatch; the other
        // swatch ids and the close button must exist in both layouts, because findViewById results
        // are used with no null check.
        if (mType == TYPE_SIMPLE_SHAPE) {
            view = layoutInflater.inflate(R.layout.reader_color_picker_dialog_shape, null);
        } else {
            view = layoutInflater.inflate(R.layout.reader_color_picker_dialog_fill, null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // dialog is final so the close button's listener can dismiss it.
        dialog = builder.create();


        // This button only closes the dialog; nothing is stored or changed.
        Button cancel = (Button) view.findViewById(R.id.reader_color_picker_button);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Each swatch resolves its color resource when tapped and hands the resulting ARGB int to
        // colorSelected.
        ImageView btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_red);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorSelected(mContext.getResources().getColor(R.color.red));
            }
        });

        btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_orange);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorSelected(mContext.getResources().getColor(R.color.orange));
            }
        });

        btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_yellow);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorSelected(mContext.getResources().getColor(R.color.yellow));
            }
        });

        btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_green);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorSelected(mContext.getResources().getColor(R.color.green));
            }
        });

        btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_blue);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorSelected(mContext.getResources().getColor(R.color.blue));
            }
        });

        btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_violet);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorSelected(mContext.getResources().getColor(R.color.violet));
            }
        });

        btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_black);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorSelected(mContext.getResources().getColor(R.color.black));
            }
        });

        // The eighth swatch depends on the layout chosen above; the fill branch of colorSelected
        // treats a color int of exactly 0 as no fill.
        if (mType == TYPE_SIMPLE_SHAPE) {
            btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_brown);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    colorSelected(mContext.getResources().getColor(R.color.brown));
                }
            });
        } else {
            btn = (ImageView) view.findViewById(R.id.controls_simple_color_picker_dialog_btn_nocolor);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    colorSelected(mContext.getResources().getColor(R.color.transparent));
                }
            });
        }

        return dialog;
    }

    private Properties props = new Properties();
    /**
     * Stores the chosen color as the default and applies it to the current annotation.
     * @param color selected color
     */
    public void colorSelected(int color) {
        Log.i("ReaderColorPickerDialog", "mColor " + mColor);
        mColor = color;
        // mAnnotIsFreeText starts false and type is read only from a non-null annotation, so a
        // PDFNetException thrown by getType leaves it false.
        boolean mAnnotIsFreeText = false;
        int type = 0;
        try {
            if (mAnnot!=null){
                type = mAnnot.getType();
            }
            if (type == Annot.e_FreeText) {
                mAnnotIsFreeText = true;
            } else {
                mAnnotIsFreeText = false;
            }
        } catch (PDFNetException e) {
            e.printStackTrace();
        }

        if (mType == TYPE_SIMPLE_SHAPE) {
            Log.i("ReaderColorPickerDialog", "TYPE_SIMPLE_SHAPE");

            // commit writes synchronously on this thread.
            SharedPreferences settings = mReaderViewControl.getContext().getSharedPreferences(
                    "com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);

            // FreeText writes only the text color key; any other case writes the same color to
            // three creation keys, so new highlights, text markups and other new annotations all
            // pick it up.
            SharedPreferences.Editor editor = settings.edit();
            if (mAnnotIsFreeText) {
                editor.putInt("annotation_freetext_color", mColor);
            } else {
                editor.putInt("annotation_creation_highlight_color", mColor);
                editor.putInt("annotation_creation_text_markup_color", mColor);
                editor.putInt("annotation_creation_color", mColor);
            }
            // commit blocks until the preferences are written, so the defaults are saved before
            // the dialog closes.
            editor.commit();
            // The dialog closes before the document edit, which still runs on the fields already
            // set.
            dismiss();

            if (mAnnot != null) {

                // Channels are scaled to 0..1, for example 0xFF3366CC gives r = 51/255 = 0.2, g =
                // 102/255 = 0.4, b = 204/255 = 0.8 and a = 1.0.
                double r = Color.red(color) / 255.0;
                double g = Color.green(color) / 255.0;
                double b = Color.blue(color) / 255.0;
                double a = Color.alpha(color) / 255.0;

                if (mAnnotIsFreeText) {

                    try {
                        // The finally block releases this lock even when an exception is thrown.
                        mReaderViewControl.docLock(true);

                        ColorPt cp = new ColorPt(r, g, b);
                        if (mAnnotIsFreeText) {
                            FreeText freetext = new FreeText(mAnnot);
                            // The text color is set with three RGB components, so alpha is not
                            // applied to FreeText.
                            freetext.setTextColor(cp, 3);
                        } else {
                            mAnnot.setColor(cp, 3);
                            if (mAnnot.isMarkup()) {
                                Markup markup = new Markup(mAnnot);
                                markup.setOpacity(a);
                            }
                        }

                        // Update the annotation appearance to take into account any changes
                        // made.
                        mAnnot.refreshAppearance();

                        // Redraw the new annotation appearance
                        mReaderViewControl.update(mAnnot, mAnnotPageNum);

                    } catch (PDFNetException e) {
                        e.printStackTrace();
                    } finally {
                        mReaderViewControl.docUnlock();
                    }
                } else {
                    try {
                        mReaderViewControl.docLock(true);

                        ColorPt cp = new ColorPt(r, g, b);
                        // The stroke color takes only RGB; alpha reaches the annotation through
                        // the markup opacity, for example alpha 0x80 gives 128/255 ≈ 0.502.
                        mAnnot.setColor(cp, 3);

                        // Only markup annotations get an opacity; other types keep their current
                        // opacity.
                        if (mAnnot.isMarkup()) {
                            Markup markup = new Markup(mAnnot);
                            markup.setOpacity(a);
                        }

                        // Update the annotation appearance to take into account any changes
                        // made.
                        mAnnot.refreshAppearance();

                        // Redraw the new annotation appearance
                        mReaderViewControl.update(mAnnot, mAnnotPageNum);

                    } catch (Exception ex) {
                    } finally {
                        mReaderViewControl.docUnlock();
                    }
                }
            }
        } else {
            Log.i("ReaderColorPickerDialog", "TYPE_FILL");
            if (mAnnot == null) {
                // The tools bar's fill button has no annotation: only the fill of new ones is stored.
                mReaderViewControl.getContext().getSharedPreferences("com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE)
                        .edit().putInt("annotation_creation_fill_color", color).commit();
                // dismiss and return here, so the document lock below is never taken without an
                // annotation.
                dismiss();
                return;
            }
            try {
                mReaderViewControl.docLock(true);
                // Markup annotations other than FreeText get an interior color, and FreeText gets
                // its own color set. Any other annotation gets no color and no stored default, but
                // it is still refreshed and redrawn.
                if (mAnnot.isMarkup()&&!mAnnotIsFreeText) {
                    Markup markup = new Markup(mAnnot);
                    // Only an int of exactly 0, with all channels and alpha zero, takes this path
                    // and is passed with a component count of 0 instead of 3. A color such as
                    // 0x00FFFFFF is not 0, so it goes through the RGB path and its alpha is
                    // dropped.
                    if (color == 0) {
                        ColorPt cp = new ColorPt(0, 0, 0, 0);
                        markup.setInteriorColor(cp, 0);
                    } else {
                        double r = Color.red(color) / 255.0;
                        double g = Color.green(color) / 255.0;
                        double b = Color.blue(color) / 255.0;

                        ColorPt cp = new ColorPt(r, g, b);

                        markup.setInteriorColor(cp, 3);
                    }
                    SharedPreferences settings = mReaderViewControl.getContext().getSharedPreferences(
                            "com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // This write sits inside the try, so it is skipped when setInteriorColor
                    // throws and the stored default only changes after the annotation did.
                    editor.putInt("annotation_creation_fill_color", color);
                    editor.commit();
                }else if (mAnnotIsFreeText){
                    FreeText freetext = new FreeText(mAnnot);
                    // Same zero test as the markup branch, applied to the FreeText color.
                    if (color == 0) {
                        ColorPt cp = new ColorPt(0, 0, 0, 0);
                        freetext.setColor(cp, 0);
                    } else {
                        double r = Color.red(color) / 255.0;
                        double g = Color.green(color) / 255.0;
                        double b = Color.blue(color) / 255.0;

                        ColorPt cp = new ColorPt(r, g, b);

                        freetext.setColor(cp, 3);
                    }
                    SharedPreferences settings = mReaderViewControl.getContext().getSharedPreferences(
                            "com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // FreeText fill is kept under its own key, apart from the creation fill key
                    // used by the other branch.
                    editor.putInt("annotation_freetext_fill_color", color);
                    editor.commit();
                }

                // Update the annotation appearance to take into account any changes
                // made.
                mAnnot.refreshAppearance();

                // Redraw the new annotation appearance
                mReaderViewControl.update(mAnnot, mAnnotPageNum);

            } catch (Exception ex) {

            } finally {
                mReaderViewControl.docUnlock();
            }
            // Runs after the lock is released on every fill path that had an annotation, including
            // one where the edit threw.
            dismiss();
        }
    }


}
