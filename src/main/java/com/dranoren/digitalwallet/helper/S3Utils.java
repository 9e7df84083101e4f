/*
 * Wraps S3 transfers: uploads and downloads go through AwsPublicUploader and AwsPublicDownloader
 * with credentials from AwsStaticCredentials, and listing uses an AmazonS3Client on a new thread.
 * Each method reports only through its callback. Failure is given as false for uploads and as null
 * for downloads and listings.
 */
package com.dranoren.digitalwallet.helper;

import android.content.Context;
import android.util.Log;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dranoren.dlt.SharedPrefs;
import com.dranoren.dstorage.AwsStaticCredentials;
import com.dranoren.updates.AwsPublicDownloader;
import com.dranoren.updates.AwsPublicUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class S3Utils {
  private final String TAG = "S3Utils";
  private final Context context;

  public S3Utils(Context context) {
    this.context = context;
  }

  public void uploadFileToS3(File file, String bucket, String key, Function<Boolean, Void> cb) {
    // A null file fails at once with false, and no credentials or network work are created.
    if(file != null) {
      try {
        AwsStaticCredentials awsStaticCredentials = new AwsStaticCredentials(context);
        Log.d(TAG, "KEY ===> " + key);
        // The progress lambda discards updates. Exceptions thrown while building or starting the
        // uploader are caught below and reported as false.
        new AwsPublicUploader(bucket, key, awsStaticCredentials.provider(),
                p -> null, file, uploaded -> {
          Log.d(TAG, "File uploaded successfully.");
          // The completion argument is not inspected: reaching this callback always reports true.
          // cb must be non-null on every path, since it is called unconditionally.
          cb.apply(true);
          return null;
        }).execute();
      } catch (Exception exc) {
        exc.printStackTrace();
        cb.apply(false);
      }
    } else {
      Log.e(TAG, "File output target was null");
      cb.apply(false);
    }
  }

  public void downloadFileFromS3(File file, String bucket, String key, Function<File, Void> outputFile) {
    try {
      AwsStaticCredentials awsStaticCredentials = new AwsStaticCredentials(context);
      Log.d(TAG, "KEY ====> " + key);

      new AwsPublicDownloader(bucket, key, awsStaticCredentials.provider(),
              p -> null, file, obj -> {
        // A download counts only when the returned File exists on disk; anything else is reported
        // as null.
        if(obj != null && obj.exists()) {
          Log.d(TAG, "File successfully downloaded");
          outputFile.apply(obj);
        } else {
          Log.d(TAG, "File not downloaded");
          outputFile.apply(null);
        }
        return null;
      }).execute();
    } catch (Exception e) {
      Log.e(TAG, "Unable to get file from AWS", e);
      outputFile.apply(null);
    }
  }

  public void listFilesInBucket(String bucket, String prefix, Function<List<String>, Void> cb) {
    // The listing runs on a plain new thread, so cb is called off the main thread and must post
    // any UI work itself.
    new Thread(() -> {
      List<String> returnObject = new ArrayList<>();
      try {
        AwsStaticCredentials awsStaticCredentials = new AwsStaticCredentials(context);
        AmazonS3Client sS3Client = new AmazonS3Client(awsStaticCredentials.provider());
        // The region is fixed to us-west-2. The endpoint comes from SharedPrefs.server, with the
        // us-west-2 S3 host given as its default.
        sS3Client.setRegion(Region.getRegion(Regions.US_WEST_2));
        sS3Client.setEndpoint(SharedPrefs.server(context, "s3.us-west-2.amazonaws.com"));
        // A single listObjectsV2 call returns at most one page of keys, up to 1000, and no further
        // pages are requested.
        ListObjectsV2Result objects = sS3Client.listObjectsV2(bucket, prefix);
        for (S3ObjectSummary objectSummary : objects.getObjectSummaries()) {
          String key = objectSummary.getKey();
          // Keeps the text after the last '/', so "transactions/ab12" becomes "ab12". A key
          // without '/' is kept whole because lastIndexOf gives -1.
          String filename = key.substring(key.lastIndexOf("/") + 1);
          returnObject.add(filename);
        }
        cb.apply(returnObject);
      } catch (Exception exc) {
        exc.printStackTrace();
        // Failure gives null, while a prefix with no objects gives an empty list.
        cb.apply(null);
      }
    }).start();
  }
}
