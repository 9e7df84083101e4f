package com.dranoren.digitalwallet.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.stellar.sdk.Transaction;

/**
 * The class assists with specific file related services.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Reads the text file specified.
     * @param filename The path to the text file to read.
     * @return The file's contents or null if an error occurs.
     */
    public static String readFile(String filename) {
        try {
            Path filePath = Paths.get(filename);
            // The bytes are decoded with the platform default charset, while createAndWriteFile
            // writes UTF-8.
            return new String(Files.readAllBytes(filePath));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves a string to file.
     * @param context The context.
     * @param xdr The transaction envelope to save.
     * @param name The base file name.
     * @param progressHandler The handler to send errors on.
     * @param failureName The key to use to send to the progress handler if an error occurs.
     * @return The file or null if there was an error.
     */
    public static File createAndWriteFile(
            Context context,
            String xdr,
            String name,
            ProgressHandler progressHandler,
            String failureName
    ) {
        // The file goes into the app cache directory, which the system may purge.
        String directory = context.getApplicationContext().getCacheDir().getPath();
        String filePath = directory + File.separator + name;
        File file = new File(filePath);

        try {
            // An existing file with the same name is overwritten rather than appended to.
            if(file.exists() || file.createNewFile()) {
                // write the bytes in file
                FileOutputStream fos = new FileOutputStream(file);
                // If write throws, the stream is not closed before the catch returns null.
                fos.write(xdr.getBytes(StandardCharsets.UTF_8));
                fos.close();
            }
            else {
                Log.e(TAG, "Couldn't create file for xdr");
                progressHandler.onTaskFailure(failureName, new Throwable("Error saving transaction"));
                return null;
            }

        } catch (IOException e) {
            Log.e(TAG, "Error writing to file", e);
            progressHandler.onTaskFailure(failureName, new Throwable("Error saving transaction"));
            return null;
        }

        return file;

    }

    /**
     * Uses the state of the current transaction to create a temporary file and write it to disk.
     * @param context The context of the application.
     * @param transaction The transaction to save to file.
     * @param progressHandler The progress handler to send errors to.
     * @param failureName The family in which failures should be labeled with for respective callbacks.
     * @return Returns the file object that was saved.
     */
    public static File transactionToFile(Context context, Transaction transaction, ProgressHandler progressHandler, String failureName) {
        String xdr = transaction.toEnvelopeXdrBase64();
        // Naming the file by the transaction hash means saving the same transaction twice reuses
        // one file.
        String filename = transaction.hashHex();

        return createAndWriteFile(context, xdr, filename, progressHandler, failureName);
    }
}
