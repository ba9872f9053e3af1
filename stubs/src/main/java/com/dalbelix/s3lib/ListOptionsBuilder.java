// Replacement for the maker's cloud-store library (ListOptionsBuilder), written from the project's calls.
package com.dalbelix.s3lib;

public class ListOptionsBuilder {
  private final ListOptions o = new ListOptions();

  public ListOptionsBuilder setBucket(String bucket) {
    o.bucket = bucket;
    return this;
  }

  public ListOptionsBuilder setObjectKey(String key) {
    o.objectKey = key;
    return this;
  }

  public ListOptionsBuilder setRecursive(boolean recursive) {
    o.recursive = recursive;
    return this;
  }

  /** The local store keeps no versions. */
  public ListOptionsBuilder setIncludeVersions(boolean includeVersions) {
    return this;
  }

  public ListOptionsBuilder setExcludeDirs(boolean excludeDirs) {
    o.excludeDirs = excludeDirs;
    return this;
  }

  public ListOptions createListOptions() {
    return o;
  }
}
