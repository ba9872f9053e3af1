// Replacement for the maker's utility library (BCrypt), handing on to jBCrypt.
package com.dalbelix.bloxweb.util;

public class BCrypt {
  public static String hashpw(String password, String salt) {
    return org.mindrot.jbcrypt.BCrypt.hashpw(password, salt);
  }

  public static String gensalt() {
    return org.mindrot.jbcrypt.BCrypt.gensalt();
  }
}
