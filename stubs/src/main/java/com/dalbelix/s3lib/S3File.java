// Replacement for the maker's cloud-store library (S3File): one stored object and its local file.
package com.dalbelix.s3lib;

import java.io.File;

public class S3File {
  private String bucketName;
  private String key;
  private File localFile;

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public void setLocalFile(File localFile) {
    this.localFile = localFile;
  }
}
