/*
 * States a document link row records for its download progress.
 */
package com.evsalia.tabook.persistence;

public enum DownloadState {

	NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED;

}
