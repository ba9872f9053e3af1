// Replacement for the maker's cloud-store library (GCSClient): gs:// objects in the local store.
package com.dalbelix.s3lib;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

public class GCSClient extends LocalStoreClient {
  GCSClient(ListeningExecutorService executor, ListeningScheduledExecutorService internal) {
    super("gs", executor, internal);
  }
}
