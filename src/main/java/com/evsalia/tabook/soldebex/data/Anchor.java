package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.view.View;

import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import org.json.JSONObject;

/*
* class represents jump targets into the document
*/
public class Anchor extends AbstractEnrichment  {

	//set the target page
	private int targetPage;
	
	//set the target issue
	private int targetIssue;
	
	//get the id of the target page
	public int getTargetPage() {
		return targetPage;
	}
	
	//get the id of the targe issue
	public int getTargetIssue(){
		return targetIssue;
	}
	
	//construct the anchor entity
	public Anchor(Integer id,JSONObject jsonEnrichment,JSONObject action, Publication parent) {
		// Base fields are parsed first; the target fields below come from the action object.
		super(id,jsonEnrichment,action,parent);
		
		// Page and issue arrive as numeric strings. Non-numeric text throws NumberFormatException
		// during construction.
		this.targetPage = Integer.parseInt((String) getValue("page",action));
		this.targetIssue = Integer.parseInt((String) getValue("issue_id",action));
		
	}
	
	//execute the action, in this case just call the reader control to notify the jump activity
	@Override 
	public View execute(Context context, View fromLayer, ReaderViewControl readerControl, View pressedEnrichmentButton){
		//call readerControl
		readerControl.notifyPublicationJumpListeners(this);
		// No view is produced here. The jump is done by the listeners registered on readerControl,
		// which must not be null.
		return null; 
	}

}
