// Replacement for the maker's cloud-store library (S3Client): s3:// objects in the local store.
package com.dalbelix.s3lib;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

public class S3Client extends LocalStoreClient {
  public S3Client(AWSCredentialsProvider credentials, ListeningExecutorService executor,
                  ListeningScheduledExecutorService internal, long chunkSize, KeyProvider keyProvider) {
    super("s3", executor, internal);
  }
}
