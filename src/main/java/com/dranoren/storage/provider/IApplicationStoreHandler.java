/*
 * Callbacks a store handler receives for I/O errors and for files saved or loaded.
 */
package com.dranoren.storage.provider;

import java.io.File;
import java.io.IOException;

public interface IApplicationStoreHandler {
    void onIOError(IOException e);

    void onFileSaved(File file);

    void onFileLoaded(File file);
}
