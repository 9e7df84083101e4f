/*
 * Keeps one object of type T on disk as JSON, wrapped with creation and expiry times, under the
 * apiCache folder in the app's private files directory. cache writes a wrapper whose expiry is the
 * current time plus the given interval. getObject reads it back and returns null when the file is
 * missing, unreadable, malformed, empty or expired. Unreadable and expired files are deleted on
 * read, while malformed ones stay in place. The static clobberCache deletes a named cache file
 * without needing an instance.
 */
package com.dranoren.dlt;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ApiCache<T> {
    /**
     * Includes the full wrapper type, so log lines show which cache they come from.
     */
    private final String TAG;

    private final String fileName;
    private final Type collectionType;
    private final Context appContext;
    private static final String CACHE_DIR = "apiCache";
    private static final Gson gson = DidAuthApi.getGson();

    /**
     * The type token must describe the ApiCacheObject wrapper, not T, because Gson deserializes
     * the whole wrapper.
     */
    public ApiCache(Context c, String fileName, TypeToken<ApiCacheObject<T>> responseType) {
        this.fileName = fileName;
        this.appContext = c;
        this.collectionType = responseType.getType();
        this.TAG = String.format("ApiCache<%s>", this.collectionType);
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Returns File.delete's result, so it is false when the file did not exist or could not be
     * removed; the directory is created first, as in getObjectFile.
     */
    public static boolean clobberCache(Context context, String fileName) {
        File cacheDirectory = new File(context.getFilesDir(), CACHE_DIR);
        if (!cacheDirectory.exists()) {
            Log.d(ApiCache.class.getSimpleName(), "Auto-creating the cache directory at " + cacheDirectory);
            if (!cacheDirectory.mkdir()) {
                Log.w(ApiCache.class.getSimpleName(), "Unable to auto-create the cache directory.");
            }
        }
        return new File(cacheDirectory, fileName).delete();
    }

    /**
     * Creates the cache directory on demand with mkdir, which makes only the last level; a failure
     * is logged and the returned path may then be unwritable.
     */
    public File getObjectFile() {
        File cacheDirectory = new File(appContext.getFilesDir(), CACHE_DIR);
        if (!cacheDirectory.exists()) {
            Log.d(TAG, "Auto-creating the cache directory at " + cacheDirectory);
            if (!cacheDirectory.mkdir()) {
                Log.w(TAG, "Unable to auto-create the cache directory.");
            }
        }
        return new File(cacheDirectory, this.fileName);
    }

    /**
     * Example: an interval of 60000 at now 1000 stores the times 1000 and 61000. A write failure
     * is logged and not thrown.
     */
    public void cache(T object, long expirationIntervalMillis) {
        Log.i(TAG, String.format("Caching %s to file for %d millis.", object, expirationIntervalMillis));
        long now = System.currentTimeMillis();
        ApiCacheObject<T> cacheObject = new ApiCacheObject<>(now, now + expirationIntervalMillis, object);
        File cacheFile = this.getObjectFile();
        try {
            String objectJson = gson.toJson(cacheObject);
            Files.write(cacheFile.toPath(), objectJson.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            Log.e(TAG, "Error caching object to disk at " + cacheFile.getPath());
        }
    }

    public T getObject() {
        T result = null;
        File cacheFile = getObjectFile();
        if (cacheFile.exists()) {
            String objectJson = null;
            try {
                objectJson = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8);
            } catch (IOException ioe) {
                Log.e(TAG, "Error while reading from existing cached file; clobbering cache at " + cacheFile.getPath(), ioe);
                if (!cacheFile.delete()) {
                    Log.w(TAG, "Unable to delete the bad cache file at " + cacheFile.getPath());
                }
            }
            // Null here only after a failed read, since a successful read always yields a string.
            if (objectJson == null) {
                Log.d(TAG, "Cache file had no contents; returning before deserialization.");
            } else {
                try {
                    ApiCacheObject<T> wrapper = gson.fromJson(objectJson, collectionType);
                    // Gson returns null for empty or whitespace-only input, so an empty file lands
                    // here.
                    if (wrapper == null) {
                        Log.d(TAG, "Cache file at " + cacheFile.getPath() + " held no object; returning null.");
                    } else if (System.currentTimeMillis() > wrapper.getExpiresAt()) {
                        Log.i(TAG, String.format("Cached object at %s has expired; deleting now.", cacheFile.getPath()));
                        if (!cacheFile.delete()) {
                            Log.w(TAG, "Unable to delete expired object cache file at " + cacheFile.getPath());
                        }
                    } else {
                        result = wrapper.getObject();
                    }
                } catch (JsonSyntaxException jse) {
                    Log.e(TAG, String.format("Error parsing JSON %s from cached file at %s", objectJson, cacheFile.getPath()));
                }
            }
        } else {
            Log.d(TAG, "No cached object to return from missing file at " + cacheFile.getPath());
        }
        return result;
    }
}
