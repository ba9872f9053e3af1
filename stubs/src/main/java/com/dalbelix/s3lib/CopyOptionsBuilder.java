// Replacement for the maker's cloud-store library (CopyOptionsBuilder), written from the project's calls.
package com.dalbelix.s3lib;

public class CopyOptionsBuilder {
  private final CopyOptions o = new CopyOptions();

  public CopyOptionsBuilder setSourceBucketName(String bucket) {
    o.sourceBucket = bucket;
    return this;
  }

  public CopyOptionsBuilder setSourceKey(String key) {
    o.sourceKey = key;
    return this;
  }

  public CopyOptionsBuilder setDestinationBucketName(String bucket) {
    o.destinationBucket = bucket;
    return this;
  }

  public CopyOptionsBuilder setDestinationKey(String key) {
    o.destinationKey = key;
    return this;
  }

  public CopyOptions createCopyOptions() {
    return o;
  }
}
