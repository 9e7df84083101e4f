/*
 * Streams one S3 object into a local file on AsyncTask's background thread, publishing progress as
 * a fraction and passing the target file to the done callback on the main thread. The same File is
 * returned either way, so failure is signalled only by the file's absence. A CancellationSignal, a
 * fresh one by default, stops the copy between reads.
 */
package com.dranoren.updates;

import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.S3Object;
import com.dranoren.dstorage.AwsStaticCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Downloads one S3 object to a file. Progress (0..1) and the result are handed over on the main
 * thread; the result is the target file, which does not exist when the download failed.
 */
public class AwsPublicDownloader extends AsyncTask<Void, Float, File> {
    private static final String TAG = "AwsPublicDownloader";

    private final String bucket;
    private final String key;
    private final AWSCredentialsProvider provider;
    private final Function<Float, Void> progress;
    private final File target;
    private final Function<File, Void> done;
    private final CancellationSignal signal;

    public AwsPublicDownloader(String bucket, String key, AWSCredentialsProvider provider, Function<Float, Void> progress,
                               File target, Function<File, Void> done) {
        // The fresh signal is held by no one else, so a task built this way cannot be cancelled
        // through it.
        this(bucket, key, provider, progress, target, done, new CancellationSignal());
    }

    public AwsPublicDownloader(String bucket, String key, AWSCredentialsProvider provider, Function<Float, Void> progress,
                               File target, Function<File, Void> done, CancellationSignal signal) {
        this.bucket = bucket;
        this.key = key;
        this.provider = provider;
        this.progress = progress;
        this.target = target;
        this.done = done;
        this.signal = signal;
    }

    @Override
    protected File doInBackground(Void... voids) {
        File parent = target.getParentFile();
        // A folder that can't be created is only logged; opening the output stream then fails, and
        // the catch below handles it.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "Unable to create folder " + parent);
        }
        // try-with-resources closes the output stream, the content stream and the object in
        // reverse order, whether the copy ends normally or throws.
        try (S3Object object = AwsStaticCredentials.s3Client(provider).getObject(bucket, key);
             InputStream in = object.getObjectContent();
             OutputStream out = new FileOutputStream(target)) {
            long total = object.getObjectMetadata().getContentLength(), read = 0;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // The signal is checked after each read, so a read that is blocked is not
                // interrupted; the thrown OperationCanceledException lands in the catch like any
                // other error.
                signal.throwIfCanceled();
                out.write(buffer, 0, n);
                read += n;
                // Skipped when the length is 0 or unknown; e.g. 4096 of 16384 bytes publishes
                // 0.25.
                if (total > 0) publishProgress((float) read / total);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Unable to download %s/%s.", bucket, key), e);
            // Removes the partial file so that the caller's existence check reads as a failure.
            if (target.exists() && !target.delete()) Log.w(TAG, "Unable to delete partial download " + target);
        }
        return target;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        // Only the first value of each batch is passed on, and only when a progress callback was
        // given.
        if (progress != null) progress.apply(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        done.apply(file);
    }
}
