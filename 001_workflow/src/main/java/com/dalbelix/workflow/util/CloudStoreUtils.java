package com.dalbelix.workflow.util;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.util.FinallyFutureCallback;
import com.dalbelix.bloxweb.util.IOUtils;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.s3lib.CloudStoreClient;
import com.dalbelix.s3lib.CopyOptions;
import com.dalbelix.s3lib.CopyOptionsBuilder;
import com.dalbelix.s3lib.ListOptions;
import com.dalbelix.s3lib.ListOptionsBuilder;
import com.dalbelix.s3lib.S3File;
import com.dalbelix.s3lib.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that handles both S3 and GCS paths. 
 * Wrapper over {@link com.dalbelix.s3lib.CloudStoreClient}.
 */
public class CloudStoreUtils {

  /**
   * One helper per scheme; getCloudStoreClient picks one by the URI scheme, "s3" or "gs".
   */
  private S3Utils         _s3Utils = null;
  private GCSUtils        _gsUtils = null;

  /**
   * Constructor
   *
   * @param s3Config
   *   Name S3 lb-web-client.config section with bucket name and access key
   *   information. If null or empty, the default section will be used
   *   (s3:default)
   *
   * @param gsConfig
   *   Name GS lb-web-client.config section with bucket name and access key
   *   information. If null or empty, the default section will be used
   *   (gs:default)
   *   
   * @param logger 
   *   For error reporting
   */
  public CloudStoreUtils(String s3Config, String gsConfig, Logger logger) {
    _s3Utils = new S3Utils(s3Config, logger);
    _gsUtils = new GCSUtils(gsConfig, logger);
  }

  /**
   * Constructor
   *   
   * @param s3Utils
   *   S3Utils object to use
   *
   * @param gsUtils
   *   GCSUtils object to use
   */
  public CloudStoreUtils(S3Utils s3Utils, GCSUtils gsUtils) {
    _s3Utils = s3Utils;
    _gsUtils = gsUtils;
  }

  /**
   * Shuts down both helpers. GCSUtils builds a new client on the next request after this.
   */
  public void cleanup() {
    _s3Utils.cleanup();
    _gsUtils.cleanup();
  }

  /**
   * Returns true if the file path is a cloud storage file path (S3 or GCS)
   *
   * @param path
   *
   * @return
   */
  public static boolean isStorageServiceURL(String path) {
    return Utils.isStorageServiceURL(path);
  }

  /**
   * Finds storage service files for a given storage service path which might
   * contain wildcards.
   *
   * @param path
   *   Path to cloud storage file, might include wildcards to denote a set of
   *   files to match.
   *
   * @return
   *   Matched files.
   *
   * @throws CloudStoreException
   */
  public Set<String> findMatchingServiceFiles(String path)
      throws CloudStoreException {
    try {
      URI fileUri = new URI(path);
      String bucket = Utils.getBucket(fileUri);
      String objectKey = Utils.getObjectKey(fileUri);
      String matcher = null;
      // A wildcard is honoured only in the last path segment. The parent becomes the listing
      // prefix and the name becomes the pattern. Example: "data/part-*.csv" lists "data/" and
      // matches "part-*.csv".
      if (StringUtils.isWildcard(objectKey)) {
        File serviceFile = new File(objectKey);
        String parent = serviceFile.getParent();
        if (!StringUtils.isEmpty(parent)) {
          objectKey = parent + "/";
        } else {
          // No parent directory, so the listing starts at the bucket root.
          objectKey = "";
        }
        matcher = serviceFile.getName();
      }

      // Only the level named by objectKey is listed, so a wildcard does not reach into deeper
      // keys.
      boolean recursive = false;

      CloudStoreClient client = getCloudStoreClient(fileUri);
      ListOptions lo =
          (new ListOptionsBuilder()).setBucket(bucket)
              .setObjectKey(objectKey).setRecursive(recursive)
              .setIncludeVersions(false).setExcludeDirs(false)
              .createListOptions();
      List<S3File> files = client.listObjects(lo).get();
      Set<String> fileUris = new HashSet<String>();
      String matchExpression = null;
      if (null != matcher) {
        // '?' must be replaced before '*', because the ".*?" produced for '*' contains a '?' that
        // would be rewritten again. Other characters are not escaped, so regex metacharacters keep
        // their regex meaning. String.matches requires the whole key to match.
        matchExpression =
            objectKey
                + matcher.replace("?", ".").replace("*", ".*?");
      }

      for (S3File file : files) {
        String fileKey = file.getKey();
        // Without a wildcard, every listed key under the prefix is returned, directory markers
        // included.
        if (null == matchExpression || fileKey.matches(matchExpression)) {
          fileUris.add(client.getUri(bucket, fileKey).toString());
        }
      }

      return fileUris;
    } catch (CloudStoreException e) {
      // Errors raised here are rethrown unchanged so they are not wrapped twice.
      throw e;
    } catch (Exception e) {
      throw new CloudStoreException("Error searching for storage service "
          + "files: " + e.getMessage(), e);
    }
  }

  public void downloadFile(String src, File dst) throws CloudStoreException {
    try {
      URI srcUri = new URI(src);
      CloudStoreClient client = getCloudStoreClient(srcUri);
      // Blocks until the download finishes; the transform only adapts the future's type.
      Futures.transform(client.download(dst, srcUri),
                        Functions.constant(dst)).get();
    } catch (CloudStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CloudStoreException("Error downloading storage service file: "
          + e.getMessage(), e);
    }
  }

  public void downloadFiles(Map<String, File> srcToFile)
      throws CloudStoreException {
    // A null or empty map is a no-op.
    if (null == srcToFile || srcToFile.isEmpty()) {
      return;
    }
    try {
      List<ListenableFuture<File>> downloadFutures =
          new ArrayList<ListenableFuture<File>>();
      for (Map.Entry<String, File> entry : srcToFile.entrySet()) {
        String src = entry.getKey();
        File dst = entry.getValue();
        // A malformed URI ends the loop; downloads already submitted are not waited for.
        URI srcUri = new URI(src);

        CloudStoreClient client = getCloudStoreClient(srcUri);
        downloadFutures.add(Futures.transform(client.download(dst, srcUri),
                                              Functions.constant(dst)));
      }
      // All downloads start before waiting. allAsList fails as soon as any one of them fails.
      Futures.allAsList(downloadFutures).get();
    } catch (CloudStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CloudStoreException("Error downloading storage service file: "
          + e.getMessage(), e);
    }
  }

  public void uploadFiles(Map<File, String> fileToDst)
      throws CloudStoreException {
    // A null key name falls back to the configured key name for each destination's scheme.
    uploadFiles(fileToDst, null);
  }

  public void uploadFiles(Map<File, String> fileToDst, String keyName)
      throws CloudStoreException {
    if (null == fileToDst || fileToDst.isEmpty()) {
      return;
    }
    try {
      List<ListenableFuture<S3File>> uploadFutures =
          new ArrayList<ListenableFuture<S3File>>();
      for (Map.Entry<File, String> entry : fileToDst.entrySet()) {
        File file = entry.getKey();
        URI dst = new URI(entry.getValue());
        String keyNameToUse = getKeyName(dst, keyName);
        CloudStoreClient client = getCloudStoreClient(dst);
        // Uploads are started concurrently and awaited together below.
        uploadFutures.add(client.upload(file, dst, keyNameToUse));
      }
      Futures.allAsList(uploadFutures).get();
    } catch (CloudStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CloudStoreException("Error uploading storage service file: "
          + e.getMessage(), e);
    }
  }

  public void copyFile(String src, String dst) throws CloudStoreException {
    try {
      URI srcUri = new URI(src);
      URI dstUri = new URI(dst);
      // A path without a scheme makes getScheme return null. The resulting NullPointerException is
      // wrapped below.
      if (!srcUri.getScheme().equals(dstUri.getScheme())) {
        throw new CloudStoreException("Only copies in the same storage "
            + "service are allowed.");
      }
      CopyOptions co =
          (new CopyOptionsBuilder()).setSourceBucketName(
              Utils.getBucket(srcUri))
              .setSourceKey(Utils.getObjectKey(srcUri))
              .setDestinationBucketName(Utils.getBucket(dstUri))
              .setDestinationKey(
                  Utils.getObjectKey(dstUri)).createCopyOptions();
      // Source and destination share a scheme, so the source's client serves both.
      CloudStoreClient client = getCloudStoreClient(srcUri);
      client.copy(co).get();
    } catch (CloudStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CloudStoreException("Error copying storage service file: "
          + e.getMessage(), e);
    }
  }

  /**
   * Uploads given file to file path given by 'uploadFilePath'.
   *
   * @param uploadFileStream
   *   File contents
   *
   * @param uploadFilePath
   *   Destination path (storage service URL or local file path)
   *
   * @param keyName
   *   Optional key name override
   *
   * @return
   *   Uploaded file object
   *
   * @throws CloudStoreException
   */
  public ListenableFuture<S3File>
  upload(InputStream uploadFileStream,
         String uploadFilePath,
         String keyName) throws CloudStoreException {
    try {
      // Non-service paths are written straight to the local file system.
      if (isStorageServiceURL(uploadFilePath)) {
        URI dst = new URI(uploadFilePath);
        String keyNameToUse = getKeyName(dst, keyName);

        // The stream is spooled to a temp file because the client uploads files, not streams.
        final File tmp =
            File.createTempFile("CloudStoreUtils-upload-", ".tmp");
        IOUtils.readFrom(uploadFileStream, tmp, false);

        CloudStoreClient client = getCloudStoreClient(dst);
        ListenableFuture<S3File> uploadFuture =
            client.upload(tmp, dst, keyNameToUse);
        // file is now deleted after upload is done
        Futures.addCallback(uploadFuture,
                            new FinallyFutureCallback<S3File>() {
                              @Override
                              public void onResult() {
                                try {
                                  tmp.delete();
                                } catch (Exception ioe) {
                                  // can't do anything here.
                                }
                              }
                            });
        return uploadFuture;
      } else {
        File uploadFile = null;
        if (uploadFilePath.startsWith("file://")) {
          uploadFile = new File(new URI(uploadFilePath));
        } else {
          uploadFile = new File(uploadFilePath);
        }
        uploadFile.getAbsoluteFile().getParentFile().mkdirs();
        IOUtils.readFrom(uploadFileStream, uploadFile, false);
        // The local result mirrors a cloud one: bucket is the absolute parent directory and key is
        // the file name.
        S3File result = new S3File();
        result.setLocalFile(uploadFile);
        result.setBucketName(uploadFile.getAbsoluteFile().getParentFile().getAbsolutePath());
        result.setKey(uploadFile.getName());
        // The write above already finished, so the future is complete on return.
        return Futures.immediateFuture(result);
      }
    } catch (Exception e) {
      throw new CloudStoreException("Error uploading file: " + e.getMessage(),
                                    e);
    }
  }

  /**
   * Downloads file associated with given file path.
   *
   * @param inputFilePath
   *   Path to input file
   *
   * @return
   *   InputStream - remember to close instream after it is no longer needed.
   *   Otherwise, file descriptors will be used up!
   *
   * @throws CloudStoreException
   */
  public ListenableFuture<InputStream> download(String inputFilePath)
      throws CloudStoreException {
    try {
      if (isStorageServiceURL(inputFilePath)) {
        URI src = new URI(inputFilePath);
        final File tmp =
            File.createTempFile("CloudStoreUtils-download", ".tmp");
        ListenableFuture<S3File> downloadFuture =
            getCloudStoreClient(src).download(tmp, src);
        // A failed download yields no stream, so its temp file is deleted here.
        Futures.addCallback(downloadFuture,
                            new FutureCallback<S3File>() {
                              @Override
                              public void onSuccess(S3File s3File) {
                              }

                              @Override
                              public void onFailure(Throwable t) {
                                tmp.delete();
                              }
                            });
        // The future completes once the download lands, then yields a new stream over the temp
        // file, which is deleted when the stream is closed.
        return Futures.transform(downloadFuture,
                                 new Function<S3File, InputStream>() {
                                   @Override
                                   public InputStream apply(S3File s3File) {
                                     try {
                                       return Files.newInputStream(
                                           tmp.toPath(),
                                           StandardOpenOption.READ,
                                           StandardOpenOption.DELETE_ON_CLOSE);
                                     } catch (Exception e) {
                                       // must be unchecked because of
                                       // interface
                                       throw new RuntimeException(
                                           "Error while opening downloaded "
                                               + "file: ", e);
                                     }
                                   }
                                 });
      } else {
        File inputFile = null;
        if (inputFilePath.startsWith("file://")) {
          inputFile = new File(new URI(inputFilePath));
        } else {
          inputFile = new File(inputFilePath);
        }
        // The local file is opened now, so a missing file surfaces as a CloudStoreException here
        // rather than through the future.
        return Futures.immediateFuture(Files.newInputStream(inputFile.toPath(),
                                                            StandardOpenOption.READ));
      }
    } catch (Exception e) {
      throw new CloudStoreException("Error downloading file: " + e.getMessage(),
                                    e);
    }
  }

  /**
   * Uploads given file to file path given by 'uploadFilePath'.
   *
   * @param file
   *   File to upload
   *
   * @param uploadFilePath
   *   Storage service path
   *
   * @param keyName
   *   Optional key name override
   *
   * @return
   *   Uploaded file object
   *
   * @throws CloudStoreException
   */
  public ListenableFuture<S3File>
  upload(File file, String uploadFilePath, String keyName)
      throws CloudStoreException {
    try {
      URI dst = new URI(uploadFilePath);
      String keyNameToUse = getKeyName(dst, keyName);
      CloudStoreClient client = getCloudStoreClient(dst);
      ListenableFuture<S3File> uploadFuture =
          client.upload(file, dst, keyNameToUse);
      return uploadFuture;
    } catch (Exception e) {
      throw new CloudStoreException("Error uploading file: " + e.getMessage(),
                                    e);
    }
  }

  /**
   * Uploads a directory to the given cloud storage path.
   *
   * @param dir
   *    Directory to upload files from
   *
   * @param uploadPath
   *    Upload destination (storage service path)
   *
   * @param keyPrefix
   *    Optional key name override
   *
   * @return
   *
   * @throws CloudStoreException
   */
  public List<S3File>
  uploadDirectory(File dir, String uploadPath, String keyPrefix)
      throws CloudStoreException {
    try {
      URI dst = new URI(uploadPath);
      // A null or empty prefix falls back to the configured key name.
      String keyPrefixToUse = getKeyName(dst, keyPrefix);
      CloudStoreClient client = getCloudStoreClient(dst);
      ListenableFuture<List<S3File>> result =
          client.uploadDirectory(dir, dst, keyPrefixToUse);
      return result.get();
    } catch (Exception e) {
      throw new CloudStoreException("Error uploading directory: "
          + e.getMessage(), e);
    }
  }

  /**
   * Gets the etag stored by the storage service for the file referenced by
   * 'serviceFilePath'
   *
   * @param serviceFilePath
   *
   * @return
   *
   * @throws CloudStoreException
   */
  public String getMd5FromServiceFile(String serviceFilePath)
      throws CloudStoreException {
    ObjectMetadata metadata = getMetaData(serviceFilePath);
    String md5 = null;
    if (null != metadata) {
      // Null when the object does not exist.
      md5 = metadata.getETag();
    }
    return md5;
  }

  /**
   * Returns last modified time from the storage service for the file
   * associated with given file path.  Returns null if the file does not exist.
   *
   * @param serviceFilePath
   *          Path to storage service file
   *
   * @return
   *   Last modified time.
   *
   * @throws CloudStoreException
   */
  public Date getLastModifiedTime(String serviceFilePath) throws CloudStoreException {
    ObjectMetadata metadata = getMetaData(serviceFilePath);
    // Service file doesn't exist
    if (null == metadata) {
      return null;
    }
    return metadata.getLastModified();
  }

  /**
   * Returns metadata from storage service for the file associated with
   * given file path.  Returns null if the file does not exist.
   *
   * @param serviceFilePath
   *
   * @return
   *
   * @throws CloudStoreException
   */
  public ObjectMetadata getMetaData(String serviceFilePath)
      throws CloudStoreException {
    ObjectMetadata metadata = null;
    try {
      URI src = new URI(serviceFilePath);
      CloudStoreClient client = getCloudStoreClient(src);
      
      // A missing object yields null metadata rather than an error. fileExists and
      // getLastModifiedTime rely on that.
      metadata = client.exists(src).get();
    } catch (Exception e) {
      throw new CloudStoreException("Error getting file metadata from "
          + "storage service: " + e.getMessage(), e);
    }
    return metadata;
  }

  /**
   * Returns true if the file referenced by
   * 'serviceFilePath' exists in storage server, false otherwise.
   *
   * @param serviceFilePath
   *
   * @return
   *
   * @throws CloudStoreException
   */
  public boolean fileExists(String serviceFilePath) throws CloudStoreException {
    return (null == getMetaData(serviceFilePath)) ? false : true;
  }

  /**
   * Deletes file referenced by 'serviceFilePath'
   *
   * @param serviceFilePath
   *
   * @throws CloudStoreException
   */
  public void delete(String serviceFilePath) throws CloudStoreException {
    try {
      URI src = new URI(serviceFilePath);
      CloudStoreClient client = getCloudStoreClient(src);
      
      client.delete(src).get();
    } catch (Exception e) {
      throw new CloudStoreException("Error deleting storage service file: "
          + e.getMessage(), e);
    }
  }

  /**
   * Gets bucket name from storage service path
   *
   * @param path
   *
   * @return
   *
   * @throws CloudStoreException
   */
  public String getBucket(String path) throws CloudStoreException {
    try {
      URI fileUri = new URI(path);
      // Only URI syntax errors are wrapped here.
      return Utils.getBucket(fileUri);
    } catch (URISyntaxException use) {
      throw new CloudStoreException("Storage service path error: "
          + use.getMessage(), use);
    }
  }

  /**
   * Gets object key from storage service path.  That is, if path is
   * gs://bucket/keydir1/keydir2, then 'keydir1/keydir2' is the object key.
   *
   * @param path
   *
   * @return
   *
   * @throws CloudStoreException
   */
  public String getObjectKey(String path) throws CloudStoreException {
    try {
      URI fileUri = new URI(path);
      return Utils.getObjectKey(fileUri);
    } catch (URISyntaxException use) {
      throw new CloudStoreException("Storage service path error: "
          + use.getMessage(), use);
    }
  }

  /**
   * Recursively list files in a given path.
   *
   * @param prefixPath
   *
   * @return
   *
   * @throws CloudStoreException
   */
  public List<String> recursiveListFiles(String prefixPath)
      throws CloudStoreException {
    try {
      URI fileUri = new URI(prefixPath);
      String bucket = Utils.getBucket(fileUri);
      String objectKey = Utils.getObjectKey(fileUri);
      boolean recursive = true;

      CloudStoreClient client = getCloudStoreClient(fileUri);
      ListOptions lo =
          (new ListOptionsBuilder()).setBucket(bucket)
              .setObjectKey(objectKey).setRecursive(recursive)
              .setIncludeVersions(false).setExcludeDirs(false)
              .createListOptions();
      List<S3File> files = client.listObjects(lo).get();
      List<String> fileUris = new ArrayList<String>();

      for (S3File file : files) {
        String fileKey = file.getKey();
        // ignore directories
        if (!fileKey.endsWith("/")) {
          fileUris.add(client.getUri(bucket, fileKey).toString());
        }
      }

      return fileUris;
    } catch (CloudStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CloudStoreException("Error listing storage service files: "
          + e.getMessage(), e);
    }
  }

  private CloudStoreClient getCloudStoreClient(URI fileUri)
      throws CloudStoreException, IOException, GeneralSecurityException {
    // The scheme comparison is case-sensitive, so only lower-case "s3" and "gs" are accepted.
    if (fileUri.getScheme().equals("s3")) {
      return _s3Utils.getS3Client();
    } else if (fileUri.getScheme().equals("gs")) {
      return _gsUtils.getGCSClient();
    } else {
      throw new CloudStoreException("Invalid storage service path.");
    }
  }

  private String getKeyName(URI fileUri, String keyName)
      throws CloudStoreException {
    // An explicit key name always wins over the configured one.
    if (!StringUtils.isEmpty(keyName)) {
      return keyName;
    } else if (fileUri.getScheme().equals("s3")) {
      return _s3Utils.getKeyName();
    } else if (fileUri.getScheme().equals("gs")) {
      return _gsUtils.getKeyName();
    } else {
      throw new CloudStoreException("Invalid storage service path.");
    }
  }
}
