/*
 * Callback that receives a File when a remote call completes.
 */
package com.evsalia.tabook.Interface;

import java.io.File;

public interface FileCallbackListener {
    void onRemoteCallComplete(File file);
}
