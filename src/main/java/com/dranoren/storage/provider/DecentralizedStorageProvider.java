/*
 * Maps file names to MIME types through the platform's MimeTypeMap.
 */
package com.dranoren.storage.provider;

import android.webkit.MimeTypeMap;

public class DecentralizedStorageProvider {
    /**
     * The MIME type of a file from its extension; application/octet-stream when unknown.
     */
    public static String getTypeForName(String name) {
        // Only the text after the last dot counts, lowercased: "Photo.JPG" looks up "jpg",
        // "a.tar.gz" looks up "gz", and a name with no dot falls back at once.
        int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = name.substring(lastDot + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }
}
