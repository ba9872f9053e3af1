// Replacement for the maker's cloud-store library (CopyOptions), built by CopyOptionsBuilder.
package com.dalbelix.s3lib;

public class CopyOptions {
  String sourceBucket;
  String sourceKey;
  String destinationBucket;
  String destinationKey;
}
