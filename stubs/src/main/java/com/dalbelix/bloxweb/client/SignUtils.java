// Replacement for the maker's web-client library (SignUtils), written from the project's calls.
package com.dalbelix.bloxweb.client;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class SignUtils {
  /** Reads an RSA key in PKCS#8 PEM form ("-----BEGIN PRIVATE KEY-----"). */
  public static PrivateKey readPrivateKeyFromPEM(Reader reader) throws IOException, GeneralSecurityException {
    try (Reader r = reader) {
      String base64 = CharStreams.toString(r).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      return KeyFactory.getInstance("RSA").generatePrivate(
          new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
  }
}
