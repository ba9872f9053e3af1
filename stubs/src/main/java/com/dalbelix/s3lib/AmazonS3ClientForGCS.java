// Replacement for the maker's cloud-store library (AmazonS3ClientForGCS); the local store needs no S3 client.
package com.dalbelix.s3lib;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonS3ClientForGCS {
  public AmazonS3ClientForGCS(AWSCredentialsProvider credentials) {
  }
}
