package com.dranoren.storage.provider;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.amazonaws.util.IOUtils;
import com.dranoren.dlt.ClearPackages;
import com.dranoren.dlt.CryptoKeysService;
import com.dranoren.dlt.Utils;
import com.dranoren.storage.DecentralizedStoreClient;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A generalized DecentralizedStorage backed class that saves
 * files to a secure location with a manifest as described by
 * a resource XML file deriving from XML paths from
 * {@link androidx.core.content.FileProvider}.
 */
public class ApplicationStore {
    private final String SHARE_TARGET = "com.dranoren.clearlife";
    private final String TAG = "DSFileProvider";

    private Context appContext;

    private DecentralizedStoreClient client;

    private String sharedDirectory;

    private String fileProviderName;

    private IApplicationStoreHandler handler;

    private IApplicationStoreHandler oldHandler = null;

    /**
     * Static and filled on the first call only, so a later call with a different XML resource
     * still gets the first file's paths.
     */
    private static Map<String, String> configuredPaths;

    public ApplicationStore(DecentralizedStoreClient client, String fileProviderName, String sharedDirectory,
                            IApplicationStoreHandler handler) {
        this.client = client;
        this.appContext = client.getAppContext();
        this.handler = handler;
        this.sharedDirectory = sharedDirectory;
        this.fileProviderName = fileProviderName;

        // make sure the directory exists
        File sharedDir = getLocalDirectory();
        // getLocalDirectory throws NullPointerException if getConfiguredFilePaths has not run
        // before this constructor.
        if (sharedDir != null && !sharedDir.exists()) {
            Log.i(TAG, "Creating new local directory for application store: " +
                    sharedDirectory);
            try {
                Files.createDirectories(sharedDir.toPath());
            } catch (IOException ie) {
                // Reports through the handler argument; the field holds the same object at this
                // point.
                handler.onIOError(ie);
            }
        }
    }

    public void replaceHandler(IApplicationStoreHandler handler) {
        // Only one level is kept; calling this twice without restoreHandler in between loses the
        // first handler.
        this.oldHandler = this.handler;
        this.handler = handler;
    }

    public void restoreHandler() {
        this.handler = oldHandler;
        this.oldHandler = null;
    }

    public void setViewModel(ProgressViewModel vm) {
        this.client.setViewModel(vm);
    }

    public ProgressViewModel getViewModel() {
        return this.client.getViewModel();
    }

    public static Map<String, String> getConfiguredFilePaths(Context context, int xmlResource)
            throws XmlPullParserException, IOException {
        if (configuredPaths != null) {
            return configuredPaths;
        }

        XmlResourceParser parser = context.getResources().getXml(xmlResource);
        configuredPaths = new HashMap<>();
        for (int eventType = parser.getEventType();
             eventType != XmlResourceParser.END_DOCUMENT;
             eventType = parser.next()) {

            // Only files-path entries are read. Each maps the entry's name attribute to its path
            // attribute, and a repeated name keeps its last path.
            if (eventType == XmlResourceParser.START_TAG && parser.getName().equals("files-path")) {
                configuredPaths.put(parser.getAttributeValue(null, "name"),
                        parser.getAttributeValue(null, "path"));
            }
        }
        parser.close();
        return configuredPaths;
    }

    /**
     * Saves a set of files from the
     * sharedDirectory at root of local application files directory.
     * @param files files to save to the application store
     * @return a HashMap with keys exactly mirroring the input Files, specifying a boolean
     * for whether the file was handed to the store.
     */
    @SafeVarargs
    public final Map<File, Boolean> save(Pair<String,File>... files) {
        Map<File, Boolean> results = new HashMap<>();
        for (Pair<String,File> p : files) {
            File f = p.second;
            // A missing file is reported as false and is never sent to the client.
            if (!f.exists()) {
                results.put(f, false);
            } else {
                // get the final URI for this file in the application store
                Uri fileUri = FileProvider.getUriForFile(appContext, fileProviderName, f);
                String targetPkg = ClearPackages.life.getVal();
                if (Utils.isHawaiianPhone()) {
                    targetPkg = ClearPackages.hawaiianlifeFull.getVal();
                } else if (!Utils.isClearDevice()) {
                    targetPkg = CryptoKeysService.getLifePackageName();
                }
                // grant the life package read access to the file
                appContext.grantUriPermission(targetPkg, fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The file name is used both as the storage key and as the display name, so two
                // files with the same name in different folders share one key.
                client.storeFile(f.getName(), f.getName(), fileUri,
                    (String key) -> { handler.onFileSaved(f); return null;}, null, null);
                // True means only that the file was handed to the client; the actual save is
                // reported later through onFileSaved.
                results.put(f, true);
            }
        }
        return results;
    }

    public File getFile(String key) {
        File localDir = getLocalDirectory();
        if (null != localDir) {
            return new File(localDir, key);
        } else {
            return null;
        }
    }

    /**
     * @return the local store directory containing the (hard) directories mirroring the decentralized storage
     */
    public File getLocalDirectory() {
        String localPath = configuredPaths.getOrDefault(sharedDirectory, null);
        if (localPath != null) {
            return new File(appContext.getFilesDir(), localPath);
        } else {
            return null;
        }
    }

    private File saveFile(String key, FileDescriptor fd) {
        File outputFile = new File(getLocalDirectory(), key);
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             FileInputStream fis = new FileInputStream(fd)) {
            // If an IOException occurs, the partly written file is removed and null is returned.
            IOUtils.copy(fis, fos);
        } catch (IOException ie) {
            handler.onIOError(ie);
            outputFile.delete();
            return null;
        }
        return outputFile;
    }

    public Map<String, Boolean> load(String... fileKeys) throws IOException {
        Map<String, Boolean> results = new HashMap<>();
        for (String key : fileKeys) {
           client.loadFile(key, (FileDescriptor fd) -> {
               File finalFile = saveFile(key, fd);
               if (finalFile != null) {
                   handler.onFileLoaded(finalFile);
               }
               return null;
           }, null, null);
           // True means only that the load was requested; the file arrives later through
           // onFileLoaded.
           results.put(key, true);
        }
        return results;
    }

}
