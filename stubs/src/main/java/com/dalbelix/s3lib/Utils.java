// Replacement for the maker's cloud-store library (Utils), written from the project's calls.
package com.dalbelix.s3lib;

import java.net.URI;

public class Utils {
  public static boolean isStorageServiceURL(String path) {
    return path.startsWith("s3://") || path.startsWith("gs://");
  }

  public static String getBucket(URI uri) {
    return uri.getAuthority();
  }

  public static String getObjectKey(URI uri) {
    String path = uri.getPath();
    return path.startsWith("/") ? path.substring(1) : path;
  }

  public static long getDefaultChunkSize() {
    return 8L * 1024 * 1024;
  }
}
