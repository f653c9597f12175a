/*
 * Edits the text of a note annotation. When a popup is set, its contents fill the input field and
 * Save writes the new text back to that popup. Otherwise Save wraps the annotation as a Markup,
 * sets its contents, regenerates its appearance and asks the reader to redraw the annotation's
 * page. The caller sets the reader view and the annotation or popup before showing the dialog.
 * Document writes happen under docLock(true), which is released in a finally block.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Markup;
import soldebex.PDF.Annots.Popup;

public class ReaderNoteDialog extends DialogFragment 
{
	//Связь с PDFViewControl
	private ReaderViewControl mReaderViewControl;

	//Параметры (настройки) попдапа для редактирования аннотации
	private Annot mAnnot;
	/**
	 * A non-null popup selects the popup path for both filling the field and saving; mAnnot is
	 * used only when this is null.
	 */
	private Popup mPopup;
	
	//Параметры для отладки
	private Properties mProps;

	//-----------------------------------------------------------------------------------------------------
	//Public fuctions
	//-----------------------------------------------------------------------------------------------------
	public ReaderNoteDialog()
	{
		//Параметры для отладки
		mProps = new Properties();
		// A missing or unreadable file is only logged and leaves mProps empty, so construction
		// never fails on it.
		try 
		{	    			
			File sdcard = Environment.getExternalStorageDirectory();
			File mergedConfig = new File(sdcard, "mergedConfig.properties");	    			
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				mProps.load(fis);
			} finally {
				fis.close();
			}
		} 
		catch (FileNotFoundException e1) 
		{
			Log.e(getClass().toString(),"FileNotFound");
			e1.printStackTrace();
		} 
		catch (IOException e1)
		{
			Log.e(getClass().toString(),"IOException");
			e1.printStackTrace();
		}
	}
	
	public void setReaderViewControl(ReaderViewControl readerViewControl)
	{
		mReaderViewControl = readerViewControl;
	}

	public void setAnnot(Annot annot)
	{
		mAnnot = annot;
	}

	public void setPopup(Popup p)
	{
		mPopup = p;
	}

	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
	    // Recreated by the system (after a rotation) without its annotation and reader: it closes.
	    if (mReaderViewControl == null)
	    	dismiss();
	    LayoutInflater layoutInflater = 
	      (LayoutInflater)getActivity()
	        .getApplicationContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View view = layoutInflater.inflate(R.layout.reader_note_dialog, null);
	 
	    //Создаем диалог 
	    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setView(view);
	    final Dialog dialog = builder.create();
	    
	    //Заполняем поля
	    if(mPopup!=null)
	    {
		    EditText editText = (EditText)view.findViewById(R.id.reader_note_imput_text);
		    try 
		    {
				editText.setText(mPopup.getContents());
			} 
		    catch (PDFNetException e) 
		    {
				e.printStackTrace();
			}
	    }
	    
	    //reader_note_button_cancel
	    Button cancelButton = (Button)view.findViewById(R.id.reader_note_button_cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() 
	       {
	        	@Override
	        	public void onClick(View v) 
	        	{            
	        		dialog.dismiss();
	        	}
	    });
	    
	    //reader_note_button_save
	    Button saveButton = (Button)view.findViewById(R.id.reader_note_button_save);
	    saveButton.setOnClickListener(new View.OnClickListener() 
	       {
	        	@Override
	        	public void onClick(View v) 
	        	{            
	    	        Log.i("ReaderNoteDialog","saveButton "); 
	        		// The dialog is closed first; the captured view still holds the input field,
	        		// so its text can be read afterwards.
	        		dialog.dismiss();
	        		
	        		EditText editText = (EditText)view.findViewById(R.id.reader_note_imput_text);
	        		// Concatenating with "" turns the Editable into a String. Empty text is saved
	        		// as is, because there is no check for it.
	        		String str = ""+editText.getText();
	        		
	        		if(mPopup!=null)
	        		{
			    	    Log.i("ReaderNoteDialog","saveButton - mPopup "+mPopup); 
		        		try
			        	{
	        				// The popup path only sets the contents. On failure it returns
	        				// quietly, with finally still unlocking, and this path asks for no
	        				// redraw.
	        				mReaderViewControl.docLock(true);
	        				mPopup.setContents(str);
			        	}
		        		catch(Exception e)
		        		{
		        			return;
		        		}
		        		finally
		        		{
		        			mReaderViewControl.docUnlock();
		        		}		        			
	        		}
	        		else
	        		{
			    	    Log.i("ReaderNoteDialog","saveButton - mPopup "+mPopup); 
		        		
		        		try
			        	{		        			
		        			// The Markup wrapper over the stored annotation provides the
		        			// setContents call used below.
		        			Markup m = new Markup(mAnnot);
		        			mReaderViewControl.docLock(true);

		        			m.setContents(str);
			                
	        	        	//Обновление аннотации и перерисовка
		        	        Log.i("ReaderNoteDialog","saveButton - mAnnot "+mAnnot); 			        	        
							Log.i("ReaderNoteDialog","saveButton - mAnnot.getPage().getIndex() "+mAnnot.getPage().getIndex());

		        			// Regenerates the appearance stream so the new contents are drawn
		        			// before the reader is told to update.
		        			mAnnot.refreshAppearance();
		        			// The page index comes from the annotation's own page, so the redraw
		        			// targets the page where the annotation lives.
		        			mReaderViewControl.update(mAnnot,mAnnot.getPage().getIndex());
			        	}
		        		catch(Exception e)
		        		{
		        		}
		        		finally
		        		{
		        			mReaderViewControl.docUnlock();
		        		}
		        		// Called after the lock is released, and only on the Markup path.
		        		mReaderViewControl.waitForRendering();
	        		}
	        	}
	    });
	    
    	return dialog;
    }
}
