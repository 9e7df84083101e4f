/*
 * Supplies anonymous credentials to the AWS SDK and builds the S3 client the storage classes
 * share. The client is pinned to us-west-2, and its endpoint host is looked up through
 * SharedPrefs.server from the default us-west-2 host.
 */
package com.dranoren.dstorage;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dranoren.dlt.SharedPrefs;

/**
 * Fixed credentials for the app's S3 buckets. No key material is configured, so requests go out
 * unsigned (anonymous), as to a public bucket.
 */
public class AwsStaticCredentials implements AWSCredentialsProvider {
    // Kept for the settings of the S3 client built below.
    private final Context context;

    public AwsStaticCredentials(Context context) {
        // The application context is kept so that this provider, held by long-lived clients, does
        // not pin an Activity.
        this.context = context.getApplicationContext();
    }

    public AWSCredentialsProvider provider() {
        return this;
    }

    @Override
    public AWSCredentials getCredentials() {
        // A fresh anonymous credential on each call, which leaves refresh nothing to reload.
        return new AnonymousAWSCredentials();
    }

    @Override
    public void refresh() {
    }

    /**
     * The S3 client of the storage classes; the one place their S3 endpoint is chosen.
     */
    public static AmazonS3Client s3Client(AWSCredentialsProvider provider) {
        AmazonS3Client client = new AmazonS3Client(provider, Region.getRegion(Regions.US_WEST_2));
        // The provider must be an AwsStaticCredentials, since its context is read through this
        // cast.
        client.setEndpoint(SharedPrefs.server(((AwsStaticCredentials) provider).context, "s3.us-west-2.amazonaws.com"));
        return client;
    }
}
