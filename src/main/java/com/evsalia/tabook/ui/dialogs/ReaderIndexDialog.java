/*
 * Shows the publication's articles and rubrics in one list. Tapping a row closes the dialog and
 * moves the reader to the page the list adapter maps that row to. The caller sets the publication
 * and the reader view before showing it. When the system recreates the dialog without them, both
 * are taken from the activity's reader view instead.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.data.Article;
import com.evsalia.tabook.soldebex.data.Publication;
import com.evsalia.tabook.soldebex.data.Rubric;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.ui.listadapter.ReaderIndexDialogListAdapter;

import java.util.LinkedList;

public class ReaderIndexDialog extends DialogFragment 
{
	//Связь с PDFViewControl
	private ReaderViewControl mReaderViewControl;
	/**
	 * Supplies the article and rubric lists, plus the single-page count and index start that the
	 * adapter needs to map rows to pages.
	 */
	private Publication mPublication;
	
	public void setPublication(Publication pub)
	{
		mPublication=pub;
	}

	public void setReaderViewControl(ReaderViewControl readerViewControl)
	{
		mReaderViewControl = readerViewControl;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	// Recreated by the system (after a rotation) without the setters: the reader's view holds both.
    	if (mReaderViewControl == null)
    	{
    		mReaderViewControl = (ReaderViewControl) getActivity().findViewById(R.id.readerView);
    		mPublication = mReaderViewControl.getPublication(false);
    	}
    	// Both lists are read before any view is built, so the publication must be set (or
    	// recovered above) by this point.
    	final LinkedList<Article> articles = mPublication.getArticles();
    	final LinkedList<Rubric> rubrics = mPublication.getRubrics();
    	
    	LayoutInflater layoutInflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View view = layoutInflater.inflate(R.layout.reader_index_dialog, null);

	    //Создаем диалог 
	    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setView(view);
	    final Dialog dialog = builder.create();
	    
	    //Заполняем поля
	    Button closeButton = (Button) view.findViewById(R.id.reader_index_dialog_button);
	    closeButton.setOnClickListener(new View.OnClickListener() 
	       {
	        	@Override
	        	public void onClick(View v) 
	        	{            
	        		dialog.dismiss();
	        	}
	    });
	    
	    ListView modeList = (ListView) view.findViewById(R.id.reader_index_dialog_list_view);
	    
        // The adapter gets the articles and rubrics together with the publication's single-page
        // count and index start. Its getPage(position) turns a tapped row into a page number, so
        // the row order and the page mapping both live in the adapter.
        final ReaderIndexDialogListAdapter listAdapter = new ReaderIndexDialogListAdapter(getActivity().getBaseContext(), articles, rubrics, mPublication.getSinglepage_count(), mPublication.getIndex_start());        
    	modeList.setAdapter(listAdapter);
    	modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    		{
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    			{
    				Log.i("ReaderIndexDialog","onItemClick");
    				// The dialog is dismissed before the page change, so the reader jumps with the
    				// list already closing.
    				dialog.dismiss();
    				
    				// Position is the row index in the adapter; whatever page getPage returns for
    				// it is passed on unchanged.
    				mReaderViewControl.setCurrentPage(listAdapter.getPage(position));
    			}
    		});
    	
        return dialog;
    }
}
