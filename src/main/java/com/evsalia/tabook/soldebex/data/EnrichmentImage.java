/*
 * Holds one gallery image's file together with its title and description, and exposes only the
 * file through a getter.
 */
package com.evsalia.tabook.soldebex.data;

import java.io.File;

public class EnrichmentImage {
	private File filename;
	private String description, title;
	
	public EnrichmentImage(File path, String description, String title){
		this.description = description;
		this.title = title;
		filename = path;
	}

	public File getFilename() {
		return filename;
	}
	
}
