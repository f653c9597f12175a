/*
 * Shared JSON helpers for parsed entities: getValue returns a raw value or null, and getBoolean
 * reads flags stored as strings.
 */
package com.evsalia.tabook.soldebex.data;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PublicationEntity {

	protected Object getValue(String name, JSONObject json) {
		if (json.has(name)) {
			try {
				return json.get(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Expects a string: "1" gives true, other integer strings, an empty string or an absent key
	 * give false, and a non-numeric string throws NumberFormatException.
	 */
	protected boolean getBoolean(String name, JSONObject json) {
		String value = (String) getValue(name, json);
		Boolean ok = false;
		if (value != null && !value.isEmpty()) {
			ok = Integer.parseInt(value) == 1 ? true : false;
		}
		return ok;
	}

}
