// Replacement for the maker's utility library (IOUtils), written from the project's calls.
package com.dalbelix.bloxweb.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
  /** Copies in to dst (appending if append), then closes both. */
  public static void readFrom(InputStream in, File dst, boolean append) throws IOException {
    try (InputStream i = in; OutputStream out = new FileOutputStream(dst, append)) {
      byte[] buf = new byte[65536];
      for (int n; (n = i.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
  }
}
