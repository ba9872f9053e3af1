// Replacement for the maker's cloud-store library (ListOptions), built by ListOptionsBuilder.
package com.dalbelix.s3lib;

public class ListOptions {
  String bucket;
  String objectKey;
  boolean recursive;
  boolean excludeDirs;
}
