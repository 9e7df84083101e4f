/*
 * Uploads a local file as one S3 object on AsyncTask's background thread. It counts bytes sent
 * through the request's progress listener and hands progress fractions and a success flag to
 * callbacks on the main thread.
 */
package com.dranoren.updates;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.dranoren.dstorage.AwsStaticCredentials;

import java.io.File;
import java.util.function.Function;

/**
 * Uploads one file as an S3 object. Progress (0..1) and whether it was stored are handed over on
 * the main thread.
 */
public class AwsPublicUploader extends AsyncTask<Void, Float, Boolean> {
    private static final String TAG = "AwsPublicUploader";

    private final String bucket;
    private final String key;
    private final AWSCredentialsProvider provider;
    private final Function<Float, Void> progress;
    private final File file;
    private final Function<Boolean, Void> done;

    public AwsPublicUploader(String bucket, String key, AWSCredentialsProvider provider, Function<Float, Void> progress,
                             File file, Function<Boolean, Void> done) {
        this.bucket = bucket;
        this.key = key;
        this.provider = provider;
        this.progress = progress;
        this.file = file;
        this.done = done;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            long total = file.length();
            // A one-element array, because the listener lambda can only capture effectively final
            // locals but must add to the count.
            long[] sent = {0};
            PutObjectRequest request = new PutObjectRequest(bucket, key, file);
            request.setGeneralProgressListener(event -> {
                sent[0] += event.getBytesTransferred();
                // Reset events publish nothing, though their byte count is still added. E.g. 512
                // of 2048 bytes sent publishes 0.25, and an empty file publishes nothing.
                if (total > 0 && event.getEventCode() != ProgressEvent.RESET_EVENT_CODE) publishProgress((float) sent[0] / total);
            });
            // putObject blocks until the object is stored or throws; any exception, including one
            // from creating the client, makes the result false.
            AwsStaticCredentials.s3Client(provider).putObject(request);
            return true;
        } catch (Exception e) {
            Log.e(TAG, String.format("Unable to upload %s to %s/%s.", file, bucket, key), e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        // Only the first value of each batch is passed on, and only when a progress callback was
        // given.
        if (progress != null) progress.apply(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        done.apply(uploaded);
    }
}
