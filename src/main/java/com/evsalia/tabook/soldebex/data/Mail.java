package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import java.io.File;

import org.json.JSONObject;

/*
* Class represents email fields on a publication page
*/
public class Mail extends AbstractEnrichment {
	//name of the attachment to this field
	private File mAttachment;
	
	//email address of the recipient
	private String mRecipient;
	
	
	public Mail(Integer id, JSONObject jsonEnrichment, JSONObject action, Publication parent) {
		super(id,jsonEnrichment,action,parent);
		// The attachment path is built from the action value under the publication directory. For
		// example, doc.pdf gives <publication dir>/attachment/doc.pdf.
		this.mAttachment = new File(parent_publication.getDirectory(), "attachment/"+getValue("attachment", action));
		this.mRecipient =  (String) getValue("email", action);
	}
	
	
	public File getAttachment(){
		return mAttachment;
	}
	
	public String getRecipient() {
		return mRecipient;
	}
	
	@Override
	public View execute(Context context, View fromLayer, ReaderViewControl readerControl, View pressedEnrichmentButton) {
		//build a send intent for the recipient, with the attachment if it exists
		Intent intent = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL takes an array of addresses. Subject and body start empty for the user to
		// fill.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getRecipient()});
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "");
		// A missing attachment file does not stop sending; the chooser opens without the stream
		// extra.
		if(getAttachment().exists())
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getAttachment()));
		
		//start the intent to open a emailcomponent
		context.startActivity(Intent.createChooser(intent, "Email senden ..."));
		return null;
	}
	
	

}
