// Replacement for the maker's web-client library (Transports), written from the project's calls.
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.Futures;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class Transports {
  public static TCPTransport tcp() {
    return new TCPTransport(0, 0, 0);
  }

  /**
   * A transport that sends the user in X-Signature-User and, in X-Signature, the base64
   * SHA256withRSA signature of the request body (empty when there is none).
   */
  public static Transport sign(TCPTransport transport, String user, PrivateKey key) {
    return (method, uri, headers, body) -> {
      Map<String, String> signed = new HashMap<>(headers);
      try {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(body == null ? new byte[0] : body);
        signed.put("X-Signature-User", user);
        signed.put("X-Signature", Base64.getEncoder().encodeToString(s.sign()));
      } catch (GeneralSecurityException e) {
        return Futures.immediateFailedFuture(e);
      }
      return transport.send(method, uri, signed, body);
    };
  }
}
