// Replacement for the maker's cloud-store library (CloudStoreClient), written from the project's calls.
package com.dalbelix.s3lib;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.net.URI;
import java.util.List;

public interface CloudStoreClient {
  ListenableFuture<List<S3File>> listObjects(ListOptions options);

  URI getUri(String bucket, String key);

  ListenableFuture<S3File> download(File dst, URI src);

  ListenableFuture<S3File> upload(File file, URI dst, String keyName);

  ListenableFuture<S3File> copy(CopyOptions options);

  ListenableFuture<Void> delete(URI uri);

  ListenableFuture<List<S3File>> uploadDirectory(File dir, URI dst, String keyName);

  /** Yields null when the object does not exist. */
  ListenableFuture<ObjectMetadata> exists(URI uri);
}
