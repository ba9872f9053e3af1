/*
 * Sends measure service warmup requests one after another. The requests come either from
 * 'requests' or from a local or cloud-storage request file with one request per line. start checks
 * that exactly one source is given and parses 'if_missing' and 'on_error'; execute runs exec on
 * the task executor. exec first loads the file into _requests, then posts each non-blank request
 * through invokeService and checks its JSON reply. logFailure uses on_error to decide whether a
 * bad reply is skipped or ends the task with failure, while if_missing covers both a missing file
 * and an empty request list.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Execute measure service warmup requests. Warmup requests can either be listed
 * explicitly using 'requests' parameter or specified in a local or remote
 * request file. All requests are sent sequentially.
 * 
 * Fail task will not fail if one or more requests fail. The response for each
 * individual request is validated and appropriate error reported. This
 * behavior being controlled using 'on_error' parameter, which defaults to 'warn'. 
 * 
 * Note: It is an error to specify both 'request_file' and 'requests' parameters,
 * do not specify both.
 * 
 */
public class ExecuteMeasureWarmup extends ServiceTask
{
  private String _service = null;
  private String _requestFilePath = null;
  private List<String> _requests = null;
  private String _key = null;
  private MissingFileAction _ifMissing = MissingFileAction.FAIL;
  private OnError _onError = OnError.WARN;

  private CloudStoreUtils _cloudStoreUtils = null;

  @Override
  public void start()
  {
    super.start();
    
    _service = getString("service");
    _requestFilePath = getString("request_file", null);
    Set<String> requests = getOptionalSet("requests");
    
    String param = getString("if_missing", null);
    if (null != param) {
      // The parameter text must match an enum constant name exactly, or valueOf throws
      // IllegalArgumentException.
      _ifMissing = MissingFileAction.valueOf(param);
    }

    param = getString("on_error", null);
    if (null != param) {
      _onError = OnError.valueOf(param);
    }

    _key = getString("key", null);

    // Counts the sources given: a non-empty path and a non-empty set each add one, so zero or two
    // sources both throw.
    int cnt = 0;
    if (!StringUtils.isEmpty(_requestFilePath)) {
      cnt++;
    }
    if (null != requests && !requests.isEmpty())
    {
      cnt++;
    }
    if (1 != cnt) {
      throw new IllegalArgumentException(
          "Exactly one of 'request_file' or 'requests' parameters must be defined");
    }

    // The set's iteration order becomes the order in which requests are sent.
    if (null != requests) {
      _requests = new ArrayList<String>();
      _requests.addAll(requests);
    }

    // Built here so readRequestFile can check for and download storage-service URLs.
    _cloudStoreUtils = getCloudStoreUtils(
        getString("s3_config", null), getString("gs_config", null));
  }

  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>() 
    {
      public ResponseAction call() throws Exception
      {
        if (exec())
        {
          return TaskOutput.success; 
        }
        return TaskOutput.fail;
      }
    });
  }

  private boolean exec() throws ServiceException, IOException, CloudStoreException
  {
    // Returns false only when the file is missing and if_missing is FAIL.
    if (!readRequestFile()) {
      return false;
    }

    // Reached with no requests when if_missing let a missing file pass or when the file had no
    // lines.
    if (null == _requests || _requests.isEmpty()) 
    {
      switch(_ifMissing)
      {
        case IGNORE:
          return true;
        case WARN:
          warn("No measure warmup requests to execute");
          return true;
        case FAIL:
          error("No measure warmup requests to execute");
          return false;
      }
    }

    int reqCnt = _requests.size();
    int num = 1;
    for (String warmupRequest : _requests)
    {
      // The counter advances before the blank check, so skipped blank lines still use a number.
      // Example: lines "a", "", "b" log 1 / 3, 2 / 3 and 3 / 3, but only two requests are sent.
      info("Issuing warmup request " + num + " / " + reqCnt);
      num++;
      if (null == warmupRequest || warmupRequest.trim().isEmpty()) {
        continue;
      }

      String strResponse = invokeService(_service, warmupRequest);

      try
      {
        if (StringUtils.isEmpty(strResponse)) 
        {
          if (logFailure("No response returned from warmup request"))
          {
            continue;
          }
          else
          {
            return false;
          }
        }

        // Malformed JSON, or a reply that is not a JSON object (getAsJsonObject then throws
        // IllegalStateException), ends up in the catch below as an unexpected response.
        JsonElement jsonObject = new JsonParser().parse(strResponse);
        if (null == jsonObject || null == jsonObject.getAsJsonObject())
        {
          if (logFailure("Unexpected warmup response: " + strResponse))
          {
            continue;
          }
          else
          {
            return false;
          }
        }

        JsonObject obj = jsonObject.getAsJsonObject();
        // An empty object {} counts as success; a non-empty object passes only if it has a
        // report_column member.
        if (!obj.entrySet().isEmpty()) 
        {
          // If response is not empty, it should be a valid report
          JsonElement repCol = obj.get("report_column");
          if (null != repCol) 
          {
            continue;
          }

          // If we reached here, the response returned by server is not what is expected
          if (logFailure("Unexpected warmup response: " + strResponse))
          {
            continue;
          }
          else
          {
            return false;
          }
        }
      }
      catch (Throwable e) 
      {
        // Only a FAIL setting ends the loop here; otherwise the loop moves on to the next request.
        if (!logFailure("Unexpected warmup response: " + strResponse))
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Returns true to keep going (silently for IGNORE, with a warning for WARN), or false after
   * logging an error for FAIL.
   */
  private boolean logFailure(String message) 
  {
    switch(_onError)
    {
      case IGNORE:
        return true;
      case WARN:
        warn(message);
        return true;
      case FAIL:
        error(message);
        return false;
    }

    return true;
  }

  private boolean readRequestFile() throws IOException, CloudStoreException
  {
    // requests were given explicitly, there is no file to read
    if (StringUtils.isEmpty(_requestFilePath))
    {
      return true;
    }

    // check if the file exists before downloading it
    boolean exists = false;
    // Storage-service URLs are checked through the cloud store client; other paths are checked on
    // the local file system.
    if (CloudStoreUtils.isStorageServiceURL(_requestFilePath))
    {
      exists = _cloudStoreUtils.fileExists(_requestFilePath);
    }
    else
    {
      exists = FileUtils.isExistingFile(_requestFilePath);
    }

    if (!exists)
    {
      switch(_ifMissing)
      {
      case IGNORE:
        return true;
      case WARN:
        warn("Request file '" + _requestFilePath + "' does not exist");
        return true;
      case FAIL:
        error("Request file '" + _requestFilePath + "' does not exist");
        return false;
      }
    }

    File f = null;
    File tempFile = null;
    BufferedReader reader = null;

    try
    {
      if (CloudStoreUtils.isStorageServiceURL(_requestFilePath))
      {
        // A remote file is downloaded into a temp file, which the finally block deletes.
        tempFile = FileUtils.createTempFile();
        _cloudStoreUtils.downloadFile(_requestFilePath, tempFile);
        f = tempFile;
      }
      else
        f = new File(_requestFilePath);

      // Read request file
      _requests = new ArrayList<String>();

      reader = new BufferedReader(new FileReader(f));
      String line = null;
      while (null != (line = FileUtils.readNextLine(reader)))
      {
        _requests.add(line);
      }
      reader.close();
      // Set to null so finally does not close it a second time; finally still closes it when
      // reading throws.
      reader = null;

      return true;
    }
    finally
    {
      if (null != reader)
        try { reader.close(); } catch(IOException e) {};

      if (null != tempFile)
        tempFile.delete();
    }
  }
}
