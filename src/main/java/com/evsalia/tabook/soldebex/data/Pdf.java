package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import java.io.File;

import org.json.JSONObject;

/*
* Class represents PDF fields on a publication page
*/
public class Pdf extends AbstractEnrichment {
	
	//name of the PDF asset
	private String filename;
	
	public Pdf(Integer id, JSONObject jsonEnrichment, JSONObject action, Publication parent) {
		super(id,jsonEnrichment,action,parent);
		this.filename = (String) getValue("pdf",action);	
	}
	
	//get the abolute filename of the PDF field
	public String getFilename() {
		// For example, filename report.pdf gives <publication dir>/pdf/report.pdf.
		return new File(parent_publication.getDirectory().getAbsolutePath(),"pdf/"+this.filename).getAbsolutePath();
	}
	
	
	public View execute(Context context, View fromLayer, ReaderViewControl readerControl, View pressedEnrichmentButton) {
		  
		//start the pdf viewer on the device and show the pdf
		Intent intent = new Intent(Intent.ACTION_VIEW); 
 
		// The file URI with type application/pdf lets any installed PDF viewer take it. If none is
		// installed, startActivity throws ActivityNotFoundException.
		intent.setDataAndType(Uri.fromFile(new File(getFilename())), "application/pdf");
		// NO_HISTORY keeps the viewer off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
 
		//start the intent to open the pdf viewer
        context.startActivity(intent);
        
		return null;
	}

	

}
