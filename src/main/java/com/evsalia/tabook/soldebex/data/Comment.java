package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

/*
* Class represents a comment on the publication
*/
public class Comment extends AbstractEnrichment implements PopupEnrichment {
	//the text of the comment
	private String content;
	
	//get the content of the comment
	public String getContent() {
		return content;
	}
	
	//construct the comment
	public Comment(Integer id, JSONObject jsonEnrichment,JSONObject action, Publication parent) {
		super(id,jsonEnrichment,action,parent);
		this.content = (String) super.getValue("comment", action);
	}

	//fixed width of the comment popup
	public Integer getPopup_Width() {
		// The popup is always 640 x 480, whatever the content.
		return 640;
	}

	//fixed height of the comment popup
	public Integer getPopup_Height() {
		return 480;
	}
	
	/**
	 * A text view holds nothing that needs releasing.
	 */
	public void close(View view){
		
	}

	//the inline view is the same text view
	@Override
	public View getInlineView(Context context, ViewGroup.LayoutParams layoutParams) {
		return getView(context, layoutParams);
	}

	//get a TextView to display this comment
	@Override
	public View getView(Context context, ViewGroup.LayoutParams layoutParams) {
		// White background and 20 px padding on every side. The scrolling movement method lets
		// long text scroll inside the size caps.
		TextView view = new TextView(context);
		view.setBackgroundColor(Color.WHITE );
		view.setText(getContent());
		view.setPadding(20, 20, 20 , 20);
		view.setMovementMethod(ScrollingMovementMethod.getInstance());
		view.setVerticalScrollBarEnabled(true);
		// layoutParams must not be null; its width and height cap the text view.
		view.setMaxWidth(layoutParams.width);
		view.setMaxHeight(layoutParams.height);
		return view;
	} 

}
