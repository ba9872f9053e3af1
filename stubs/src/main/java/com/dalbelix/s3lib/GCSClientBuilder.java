// Replacement for the maker's cloud-store library (GCSClientBuilder), written from the project's calls.
// Credentials, keys and the internal S3 client are accepted and ignored by the local store.
package com.dalbelix.s3lib;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.io.File;

public class GCSClientBuilder {
  private ListeningExecutorService apiExecutor;
  private ListeningScheduledExecutorService internalExecutor;

  public void setApiExecutor(ListeningExecutorService executor) {
    apiExecutor = executor;
  }

  public void setInternalExecutor(ListeningScheduledExecutorService executor) {
    internalExecutor = executor;
  }

  public void setKeyProvider(KeyProvider keyProvider) {
  }

  public void setInternalS3Client(AmazonS3ClientForGCS client) {
  }

  public void setCredentialFromFile(File credentials) {
  }

  public GCSClient createGCSClient() {
    return new GCSClient(apiExecutor, internalExecutor);
  }
}
