/*
 * Builds folders of different kinds under the app's external files directory and makes sure each
 * exists before returning it. Each public getter forms a path such as
 * Publications/title/issue/customer and passes it to getDirectory. getDirectory checks that
 * external storage is mounted and creates any missing parent folders, throwing IOException when
 * either step fails. Callers therefore get an existing directory or an exception.
 */
package com.evsalia.tabook.persistence;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FolderStructureHelper {

	private static FolderStructureHelper instance;

	private FolderStructureHelper() {

	}

	public static FolderStructureHelper getInstance() {
		if (instance == null) {
			return new FolderStructureHelper();
		}
		return instance;
	}

	public boolean isSdCardAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean createFolderIfNotExists(File folder) {
		// mkdirs returns false when the folder already exists, so isDirectory turns that case into
		// success; a plain file at the path gives false.
		return folder.mkdirs() || folder.isDirectory();
	}

	public File getThumbnailDirectory(Context context, String issue_id) throws IOException {
		// For issue_id 42 this gives the external files directory followed by Thumbnails/42.
		File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Thumbnails/" + issue_id + "/");
		return getDirectory(directory);
	}

	public File getPublicationsDirectory(Context context, String title_id, String issue_id) throws IOException {
		File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Publications/" + title_id + "/" + issue_id + "/");
		return getDirectory(directory);
	}

	public File getXfdfDirectory(Context context, String title_id, String issue_id, String customerId) throws IOException {
		// The customer folder sits inside the issue's publications folder, so building it also
		// creates that publications folder.
		File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Publications/" + title_id + "/" + issue_id + "/" + customerId + "/");
		return getDirectory(directory);
	}

	public File getBannersDirectory(Context context, int bannerId) throws IOException {
		File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Banners/" + bannerId + "/");
		return getDirectory(directory);
	}

	public File getBannerRootDirectory(Context context) throws IOException {
		File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Banners/");
		return getDirectory(directory);
	}
	
	public File getMiscDirectory(Context context) throws IOException {
		File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Misc/");
		return getDirectory(directory);
	}

	private File getDirectory(File directory) throws IOException {
		// The mount check runs first, so no folder is created while external storage is not
		// mounted.
		if (isSdCardAvailable() && createFolderIfNotExists(directory)) {
			return directory;
		} else {
			throw new IOException();
		}
	}
}
