/*
 * Holds the page range and name of one rubric, read from the string fields of a rubric JSON entry.
 */
package com.evsalia.tabook.soldebex.data;

import org.json.JSONObject;

public class Rubric extends PublicationEntity {

	public Rubric(JSONObject rubric) {
		// A missing or non-numeric page value makes parseInt throw, which ends the rest of the
		// publication parse.
		start_page = Integer.parseInt((String) super.getValue("start_page",
				rubric));
		end_page = Integer.parseInt((String) super.getValue("end_page", rubric));
		name = (String) super.getValue("rubric_name", rubric);
	}

	private int start_page;
	private int end_page;
	private String name;

	public int getStart_page() {
		return start_page;
	}

	public int getEnd_page() {
		return end_page;
	}

	public String getName() {
		return name;
	}

}
