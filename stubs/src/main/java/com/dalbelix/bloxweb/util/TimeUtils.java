// Replacement for the maker's utility library (TimeUtils), written from the project's calls.
package com.dalbelix.bloxweb.util;

import java.util.StringJoiner;

public class TimeUtils {
  /** A duration in milliseconds as e.g. "1h 2m 3s 4ms" (zero parts left out; "0ms" for 0). */
  public static String formatDuration(long millis) {
    long[] sizes = {3600000, 60000, 1000, 1};
    String[] units = {"h", "m", "s", "ms"};
    StringJoiner out = new StringJoiner(" ", millis < 0 ? "-" : "", "");
    long rest = Math.abs(millis);
    for (int i = 0; i < sizes.length; i++) {
      if (rest / sizes[i] > 0) {
        out.add(rest / sizes[i] + units[i]);
      }
      rest %= sizes[i];
    }
    return millis == 0 ? "0ms" : out.toString();
  }
}
