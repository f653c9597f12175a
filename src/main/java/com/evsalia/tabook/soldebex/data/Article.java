package com.evsalia.tabook.soldebex.data;

import java.util.LinkedList;

import org.json.JSONObject;

/*
* Class represents an article in a publication or rubric
*/
public class Article extends PublicationEntity{
	//name of the article
	private String name;
	//start page of the article
	private int start_page;
	//end page of the article
	private int end_page;
	
	//construct the article instance
	public Article(JSONObject article, LinkedList<Rubric> rubrics){
		// Page bounds arrive as numeric strings. A non-numeric value throws NumberFormatException
		// and the article is not built.
		this.start_page = Integer.parseInt((String) super.getValue("start_page",article));
		this.end_page = Integer.parseInt((String) super.getValue("end_page",article));
		this.name = (String) super.getValue("name",article);
	}

	//get the start page of the article
	public int getStart_page() {
		return start_page;
	}

	//get the end page of the article
	public int getEnd_page() {
		return end_page;
	}
	
	//get the name of the article
	public String getName(){
		return name;
	}
}
