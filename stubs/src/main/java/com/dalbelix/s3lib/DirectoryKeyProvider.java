// Replacement for the maker's cloud-store library (DirectoryKeyProvider); encryption keys are ignored by the local store.
package com.dalbelix.s3lib;

import java.io.File;

public class DirectoryKeyProvider implements KeyProvider {
  public DirectoryKeyProvider(File dir) {
  }
}
