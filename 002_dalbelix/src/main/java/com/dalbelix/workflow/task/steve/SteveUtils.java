package com.dalbelix.workflow.task.steve;

import com.dalbelix.bloxweb.Encoding;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.client.SignUtils;
import com.dalbelix.bloxweb.client.TCPTransport;
import com.dalbelix.bloxweb.client.Transports;
import com.dalbelix.steve.client.SteveClient;
import com.dalbelix.steve.client.SteveClientInterface;
import com.dalbelix.steve.common.Conversions;
import com.dalbelix.steve.protocol.Frontend;

import java.io.FileReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SteveUtils
{

  /**
   * Get a client for the given server, user name and key file. Clients are
   * cached per combination of these. An empty user name indicates sandbox.
   * @param serverUrl server URL
   * @param user user name
   * @param keyFile key file
   * @return client
   * @throws URISyntaxException in case of a malformed server URL
   */
  public static synchronized SteveClientInterface getSteveClient(String serverUrl, String user,
      String keyFile) throws URISyntaxException
  {
    // The whole method is synchronized because the cache is a plain HashMap and the check and the
    // put must not interleave. Otherwise two callers could each build a client with its own thread
    // pool. Server s, user u and key file k give the key "s|u|k".
    String key = serverUrl + "|" + user + "|" + keyFile;
    if (!_cache.containsKey(key))
    {
      _cache.put(key, createSteveClient(serverUrl, user, keyFile));
    }
    return _cache.get(key);
  }

  /**
   * Convert a list of metadata from the command line. Metadata list has to be
   * convert into frontend protobufs.
   *
   * @param commandLineMetadata strings
   * @return frontend protobufs
   */
  public static Iterable<Frontend.Param> convertCommandLineMetadata(Collection<String>
    commandLineMetadata)
  {
    List<Frontend.Param> metadata = new ArrayList<Frontend.Param>();

    // A null collection yields an empty list.
    if (commandLineMetadata != null)
    {
      for (String entry : commandLineMetadata)
      {
        // Each entry must contain '='; without one, indexOf gives -1 and substring throws. The
        // split is at the first '=', so "a=b=c" yields name "a" and value "b=c".
        metadata.add(Conversions.createFrontendParam(entry.substring(0, entry.indexOf('=')), entry.substring(entry
            .indexOf('=')+1)));
      }
    }
    return metadata;

  }

  /**
   * Create a protobuf client that can send signed requests using the given user name and signing
   * key. Empty user name indicates this is a sandbox user and requests are not signed.
   * @param serviceUrl service url
   * @param username user name to be used in signing
   * @param keyFile file with the PEM encoded private key for signing
   * @return new client
   * @throws URISyntaxException incase of a bad service URL
   */
  private static ProtobufServiceClient createProtobufClient(String serviceUrl,
      String username, String keyFile) throws URISyntaxException
  {
    ServiceConnector connector = ServiceConnector.create(new URI(serviceUrl).toString());

    // An empty user name means sandbox, which uses the plain transport and sends unsigned
    // requests.
    if ("".equals(username)) {
      connector.setTransport(ClientConfigUtils.getTCPTransport());
    }
    else {
      try {
        // Any failure while reading or parsing the key is rethrown as a RuntimeException that
        // names the key file.
        PrivateKey key = SignUtils.readPrivateKeyFromPEM(new FileReader(keyFile));
        TCPTransport tc = Transports.tcp();
        tc.getHttpClient().setMaxConnectionsPerAddress(20);
        connector.setTransport(Transports.sign(tc, username, key));
      }
      catch (Exception e) {
        throw new RuntimeException("Could not load key file from " + keyFile + ": " + e.getMessage());
      }
    }
    connector.setEncoding(Encoding.JSON);
    connector.setGZIP(true);
    return connector.createProtobufClient();
  }

  /**
   * Create a steve client that can send signed requests using the given user name and signing
   * key. Empty user name indicates this is a sandbox user and requests are not signed.
   * @param serviceUrl service url
   * @param username user name to be used in signing
   * @param keyFile file with the PEM encoded private key for signing
   * @return new client
   * @throws URISyntaxException incase of a bad service URL
   */
  private static SteveClientInterface createSteveClient(String serviceUrl,
      String username, String keyFile) throws URISyntaxException
  {
    // The cache never drops a client, so each distinct combination keeps its own pool of 25
    // scheduled threads.
    return new SteveClient(createProtobufClient(serviceUrl, username, keyFile),
        Executors.newScheduledThreadPool(25));
  }

  //Cache for clients. Key is serviceUrl + username + keyfile
  private static Map<String, SteveClientInterface> _cache = new HashMap<String, SteveClientInterface>();
}
