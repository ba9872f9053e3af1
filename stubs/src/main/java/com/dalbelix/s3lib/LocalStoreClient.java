// Replacement for the maker's cloud-store library: the shared body of S3Client and GCSClient.
// An object store on a local directory: <scheme>://<bucket>/<key> is the file
// <store_root>/<scheme>/<bucket>/<key>, store_root being read from lb-web-client.config.
// Keys are plain strings; a "directory" is only a key prefix ending in '/', as in a real store.
// Encryption key names and KeyProviders are accepted and ignored: objects are stored in clear.
package com.dalbelix.s3lib;

import com.amazonaws.services.s3.Headers;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.config.Config;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

abstract class LocalStoreClient implements CloudStoreClient {
  private final String scheme;
  private final File root;
  private final ListeningExecutorService executor;
  private final ExecutorService internal;

  LocalStoreClient(String scheme, ListeningExecutorService executor, ExecutorService internal) {
    this.scheme = scheme;
    this.executor = executor;
    this.internal = internal;
    File config = ClientConfigUtils.getDefaultConfigFile();
    if (config == null) {
      throw new IllegalStateException("No lb-web-client.config found (set LB_WEB_CLIENT_CONFIG or "
          + "LB_WORKFLOW_HOME): its store_root key names the local object-store directory");
    }
    Config c = new Config(config);
    if (!c.contains("store_root")) {
      throw new IllegalStateException(config + " does not set store_root (the local object-store directory)");
    }
    File r = new File(c.getStringError("store_root"));
    this.root = new File(r.isAbsolute() ? r : new File(config.getAbsoluteFile().getParentFile(), r.getPath()), scheme);
  }

  public void shutdown() {
    executor.shutdown();
    internal.shutdown();
  }

  private File bucketDir(String bucket) {
    return new File(root, bucket);
  }

  private File file(String bucket, String key) {
    return new File(bucketDir(bucket), key);
  }

  private File file(URI uri) {
    return file(Utils.getBucket(uri), Utils.getObjectKey(uri));
  }

  private static S3File s3File(String bucket, String key, File local) {
    S3File f = new S3File();
    f.setBucketName(bucket);
    f.setKey(key);
    f.setLocalFile(local);
    return f;
  }

  private static void put(File src, File dst) throws Exception {
    dst.getParentFile().mkdirs();
    Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public URI getUri(String bucket, String key) {
    try {
      return new URI(scheme, bucket, "/" + key, null, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public ListenableFuture<List<S3File>> listObjects(ListOptions o) {
    return executor.submit(() -> {
      String prefix = o.objectKey == null ? "" : o.objectKey;
      Path bucket = bucketDir(o.bucket).toPath();
      Path start = bucket.resolve(prefix.substring(0, prefix.lastIndexOf('/') + 1));
      TreeSet<String> keys = new TreeSet<>();
      if (Files.isDirectory(start)) {
        try (Stream<Path> s = Files.walk(start)) {
          for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
            String key = bucket.relativize(p).toString().replace(File.separatorChar, '/');
            if (key.startsWith(prefix)) {
              // One level only: deeper keys collapse into their "directory" prefix, ending in '/'.
              int slash = o.recursive ? -1 : key.indexOf('/', prefix.length());
              keys.add(slash < 0 ? key : key.substring(0, slash + 1));
            }
          }
        }
      }
      List<S3File> result = new ArrayList<>();
      for (String key : keys) {
        if (!(o.excludeDirs && key.endsWith("/"))) {
          result.add(s3File(o.bucket, key, file(o.bucket, key)));
        }
      }
      return result;
    });
  }

  public ListenableFuture<S3File> download(File dst, URI src) {
    return executor.submit(() -> {
      Files.copy(file(src).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return s3File(Utils.getBucket(src), Utils.getObjectKey(src), dst);
    });
  }

  public ListenableFuture<S3File> upload(File f, URI dst, String keyName) {
    return executor.submit(() -> {
      put(f, file(dst));
      return s3File(Utils.getBucket(dst), Utils.getObjectKey(dst), f);
    });
  }

  public ListenableFuture<List<S3File>> uploadDirectory(File dir, URI dst, String keyName) {
    return executor.submit(() -> {
      String bucket = Utils.getBucket(dst);
      String prefix = Utils.getObjectKey(dst);
      if (!prefix.isEmpty() && !prefix.endsWith("/")) {
        prefix += "/";
      }
      List<S3File> result = new ArrayList<>();
      try (Stream<Path> s = Files.walk(dir.toPath())) {
        for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          String key = prefix + dir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
          put(p.toFile(), file(bucket, key));
          result.add(s3File(bucket, key, p.toFile()));
        }
      }
      return result;
    });
  }

  public ListenableFuture<S3File> copy(CopyOptions o) {
    return executor.submit(() -> {
      File dst = file(o.destinationBucket, o.destinationKey);
      put(file(o.sourceBucket, o.sourceKey), dst);
      return s3File(o.destinationBucket, o.destinationKey, dst);
    });
  }

  public ListenableFuture<Void> delete(URI uri) {
    return executor.submit(() -> {
      Files.deleteIfExists(file(uri).toPath());
      return null;
    });
  }

  public ListenableFuture<ObjectMetadata> exists(URI uri) {
    return executor.submit(() -> {
      File f = file(uri);
      if (!f.isFile()) {
        return null;
      }
      ObjectMetadata m = new ObjectMetadata();
      m.setContentLength(f.length());
      m.setLastModified(new Date(f.lastModified()));
      m.setHeader(Headers.ETAG, com.google.common.io.Files.hash(f, Hashing.md5()).toString());
      return m;
    });
  }
}
