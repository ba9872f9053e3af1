/*
 * Merges two delimited user files into one destination file, either local or at a cloud storage
 * URL. start reads the task properties, and execute runs exec on a background submit. exec first
 * checks that both sources exist, then reads each one through readUsers, downloading cloud files
 * to temporary copies. It requires both headers to match once ignored columns are dropped, then
 * writes the header followed by one row per user. Each row's password comes from the chosen source
 * or from a BCrypt hash of the default password. A cloud destination is written to a temporary
 * file, uploaded, then deleted.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.bloxweb.util.BCrypt;
import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Asynchronous task for merging two password files.
 * 
 * @workflow.property src1 The first source file (normally taken from the last
 *                     deployed app).
 * @workflow.property src2 The second source file (normally taken from the new
 *                     app).
 * @workflow.property dest The destination file.
 * @workflow.property password_source Which source to take passwords from for
 *                     existing users. Either SRC_1 or SRC_2 (SRC_1 is the
 *                     default).
 * @workflow.property user_master Which source to take the user list from.
 *                     Either SRC_1, or SRC_2, or BOTH.
 * @workflow.property default_password The default value to use as the initial
 *                     password for new users.
 * @workflow.property delim The delimiter used in the source and destination
 *                     files (defaults to '|').
 * @workflow.property password_column The name of the password column. Defaults
 *                     to 'PASSWORD'.
 * @workflow.property user_column The name of the username column. Defaults to
 *                     'USER'.
 * @workflow.property ignore_columns A set of column names to ignore.
 * @workflow.property if_missing What to do if either of the source files is
 *                     missing. Possible values are 'FAIL' (default), 'WARN', or
 *                     'IGNORE'.
 * @workflow.property s3_config The path to the config file with S3 keys.
 * @workflow.property gs_config The path to the config file with GS keys.
 * @workflow.property key The key used when uploading the destination file to
 *                     cloud storage.
 */
public class MergePasswordFiles extends AsyncTask.AbstractAsyncTask
{
  private String _srcPath1 = null;
  private String _srcPath2 = null;
  private String _destPath = null;
  private PasswordFileEnum _passwordSource = PasswordFileEnum.SRC_1;
  /**
   * If user_master is not set, isUserMaster is false for both sources, so no user is collected and
   * the output holds only the header line.
   */
  private PasswordFileEnum _userMaster = null;
  private String _defaultPassword = null;
  private char _delim = '|';
  private String _passwordColumn = "PASSWORD";
  private String _userColumn = "USER";
  private Set<String> _ignoreColumns = null;
  private MissingFileAction _ifMissing = MissingFileAction.FAIL;
  private String _key = null;
  private CloudStoreUtils _cloudStoreUtils = null;

  public void start()
  {
    _srcPath1 = getString("src1");
    _srcPath2 = getString("src2");
    _destPath = getString("dest");
    _defaultPassword = getString("default_password");
    _passwordColumn = getString("password_column", "PASSWORD");
    _userColumn = getString("user_column", "USER");
    _ignoreColumns = getOptionalSet("ignore_columns");
    // An empty set replaces null so readUsers can call contains without a null check.
    if (null == _ignoreColumns)
      _ignoreColumns = new HashSet<String>();
    
    String pws = getString("password_source", null);
    if (null != pws)
      _passwordSource = PasswordFileEnum.valueOf(pws);

    // BOTH is accepted for user_master, but each user's password can come from only one source.
    if (_passwordSource == PasswordFileEnum.BOTH)
      throw new IllegalArgumentException(
        "password_source must be SRC_1 or SRC_2");
    
    String um = getString("user_master", null);
    if (null != um)
      _userMaster = PasswordFileEnum.valueOf(um);
    
    String ifMissing = getString("if_missing", null);
    if (null != ifMissing)
      _ifMissing = MissingFileAction.valueOf(ifMissing);
    
    // Only the first character of delim is used; an empty value keeps '|'.
    String delim = getString("delim", "|");
    if (!StringUtils.isEmpty(delim))
      _delim = delim.charAt(0);

    _key = getString("key", null);
    _cloudStoreUtils = getCloudStoreUtils(
        getString("s3_config", null),
        getString("gs_config", null)
      );
  }

  @Override
  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>()
    {
      @Override
      public ResponseAction call() throws Exception
      {
        if (exec())
          return success;
        else
          return fail;
      }
    });
  }
  
  private boolean exec() throws ServiceException, IOException,
      CloudStoreException, InterruptedException, ExecutionException
  {
    // A missing source fails the task only with FAIL. WARN and IGNORE skip the merge.
    if (!checkMissingFiles())
      return MissingFileAction.FAIL != _ifMissing;

    File destFile = null;
    boolean isTmp = false;
    BufferedWriter bw = null;
    try
    {
      info("Merging password files '" + _srcPath1 + "' and '" + _srcPath2
        + "' into '" + _destPath + "'");

      if (CloudStoreUtils.isStorageServiceURL(_destPath))
      {
        // A cloud destination is built locally first; the finally block deletes this temporary
        // file on every exit, including header mismatches.
        destFile = FileUtils.createTempFile();
        isTmp = true;
      }
      else
      {
        destFile = new File(_destPath);
        File parentDir = destFile.getParentFile();
        if (null != parentDir && !parentDir.exists()) parentDir.mkdirs();
      }
      
      // allUsers is filled only by the sources that are user masters, while src1Users and
      // src2Users map every row of their file by user name.
      Set<String> allUsers = new HashSet<String>();
      List<String> src1Fields = new ArrayList<String>();
      List<String> src2Fields = new ArrayList<String>();
  
      Map<String, List<String>> src1Users = readUsers(_srcPath1,
        isUserMaster(PasswordFileEnum.SRC_1), allUsers, src1Fields);
  
      Map<String, List<String>> src2Users = readUsers(_srcPath2,
        isUserMaster(PasswordFileEnum.SRC_2), allUsers, src2Fields);
  
      // The headers compared have the ignored columns removed and must match name by name in the
      // same order.
      if (!checkHeaders(src1Fields, src2Fields))
      {
        error("Source file headers do not match");
        return false;
      }
  
      // Find password column index
      int passwordColumn = -1;
      // The index is into the filtered header, which lines up with the filtered row values. For
      // example, USER|SALT|PASSWORD with SALT ignored gives [USER, PASSWORD] and index 1. Without
      // a break, the last matching name wins.
      for (int i = 0; i < src1Fields.size(); ++i)
      {
        if (src1Fields.get(i).equals(_passwordColumn))
          passwordColumn = i;
      }
      
      if (-1 == passwordColumn)
      {
        error("No password column found that matches '" + _passwordColumn
            + "'");
        return false;
      }
  
      // One hash is made per run, so every user who gets the default shares the same hash string.
      String defaultPass = BCrypt.hashpw(_defaultPassword,
        BCrypt.gensalt());
  
      bw = new BufferedWriter(new FileWriter(destFile));
      
      for(int j=0; j<src1Fields.size(); ++j)
      {
        if(j>0)
          bw.write(_delim);
        bw.write(src1Fields.get(j));
      }
      bw.newLine();

      // Rows are written in HashSet iteration order, not in source file order.
      for (String user : allUsers)
      {
        List<String> src1 = src1Users.get(user);
        List<String> src2 = src2Users.get(user);

        // Example: with password_source SRC_2, a user found in both files takes src2's password,
        // and a user found only in src1 gets the default hash.
        String pass = defaultPass;
        if (null != src1 && (_passwordSource == PasswordFileEnum.SRC_1))
          pass = src1.get(passwordColumn);
        if (null != src2 && (_passwordSource == PasswordFileEnum.SRC_2))
          pass = src2.get(passwordColumn);

        // All columns other than the password come from the src1 row when the user has one; src2's
        // row is used only for users absent from src1.
        List<String> fields = src1;
        if (null == fields)
          fields = src2;

        if (null != fields)
        {
          for (int i = 0; i < fields.size(); ++i)
          {
            if (i > 0)
              bw.write(_delim);
            if (i == passwordColumn)
              bw.write(pass);
            else
              bw.write(fields.get(i));
          }
          bw.newLine();
        }
      }

      // The writer is closed before the upload so the file is complete. Setting it to null stops
      // the finally block from closing it a second time.
      bw.close();
      bw = null;

      if (CloudStoreUtils.isStorageServiceURL(_destPath))
      {
        // Blocking on get keeps the finally block from deleting the temporary file while the
        // upload may still be reading it; an upload failure comes back as ExecutionException.
        _cloudStoreUtils.upload(destFile, _destPath, _key).get();
      }
    }
    finally
    {
      if (null != bw)
      try
      {
        bw.close();
      }
      catch (IOException e)
      {
      }
      if (isTmp)
        destFile.delete();
    }

    return true;
  }

  private boolean isUserMaster(PasswordFileEnum pfe)
  {
    return (_userMaster == PasswordFileEnum.BOTH)
        || (_userMaster == pfe);
  }

  /**
   * Clears fields and refills it with the non-ignored header names. Returns a map from unquoted
   * user name to that user's non-ignored, unquoted values. An empty file leaves both empty, which
   * exec then reports as a missing password column.
   */
  private Map<String, List<String>> readUsers(String path,
                                              boolean isUserMaster, Set<String> allUsers,
                                              List<String> fields) throws IOException,
      CloudStoreException
  {
    fields.clear();

    BufferedReader br = null;
    File tmpFile = null;
    boolean isTmp = false;

    // Cloud sources are read from a temporary download that the finally block deletes.
    if (CloudStoreUtils.isStorageServiceURL(path))
    {
      tmpFile = FileUtils.createTempFile();
      _cloudStoreUtils.downloadFile(path, tmpFile);
      isTmp = true;
    }
    else
      tmpFile = new File(path);

    Map<String, List<String>> result = new HashMap<String, List<String>>();

    br = new BufferedReader(new FileReader(tmpFile));
    try
    {
      String line = null;
      String[] headerFields = null;
      boolean isFirst = true;
      int userColumn = -1;
      int lineNum = 0;
      Set<Integer> ignoreIndices = new HashSet<Integer>();
      while (null != (line = FileUtils.readNextLine(br)))
      {
        ++lineNum;
        if (isFirst)
        {
          headerFields = StringUtils.split(line, _delim);
          for (int i = 0; i < headerFields.length; ++i)
          {
            // The ignore check comes first, so if the user column is itself ignored, userColumn
            // stays -1 and the read fails.
            if (_ignoreColumns.contains(headerFields[i]))
              ignoreIndices.add(i);
            else
            {
            
              if (headerFields[i].equals(_userColumn))
              {
                userColumn = i;
              }
              
              fields.add(headerFields[i]);
            }
          }           
            
          // An unchecked exception, so it escapes exec and fails the submitted call rather than
          // returning false.
          if (-1 == userColumn)
          {
            throw new RuntimeException("No user column found in source "
              + "file '" + path + "' that matches '" + _userColumn
              + "'");
          }  
          
          isFirst = false;
          continue;
        }

        String[] currentFields = StringUtils.split(line, _delim);

        // The length is checked against the full header, before ignored columns are dropped.
        if (currentFields.length != headerFields.length)
        {
          throw new RuntimeException("Line " + lineNum + " of '" + path
            + "' has the wrong number of fields (found "
            + currentFields.length + " but expected " + headerFields.length
            + ")");
        }
      
        
        List<String> valFields = new ArrayList<String>();
        for (int i = 0; i < currentFields.length; ++i)
          if (!ignoreIndices.contains(i))
            valFields.add(trimQuotes(currentFields[i]));

        // The user name is taken from the raw row with the unfiltered index, not from valFields;
        // trimming quotes makes "alice" and alice the same key.
        String user = trimQuotes(currentFields[userColumn]);

        if (isUserMaster)
          allUsers.add(user);

        // If a user name appears on more than one line, the later line replaces the earlier one.
        result.put(user, valFields);
      }
    }
    finally
    {
      if (null != br)
      try
      {
        br.close();
      }
      catch (IOException e)
      {
      }
      if (isTmp)
        tmpFile.delete();
    }

    return result;
  }

  private String trimQuotes(String s)
  {
    return StringUtils.trimQuotes(s);
  }

  /**
   * Logs only the first difference, e.g. [USER, PASSWORD] against [USER, PASS] reports a mismatch
   * at 1.
   */
  private boolean checkHeaders(List<String> fields1, List<String> fields2)
  {
    if (fields1.size() != fields2.size())
    {
      error("header size mismatch (" + fields1.size() + " != "
          + fields2.size() + ")");
      return false;
    }

    for (int i = 0; i < fields1.size(); ++i)
    {
      if (!fields1.get(i).equals(fields2.get(i)))
      {
        error("header mismatch at " + i + " (" + fields1.get(i) + " != "
            + fields2.get(i) + ")");
        return false;
      }
    }

    return true;
  }

  /**
   * Stops at the first missing file, so src2 is not checked or logged when src1 is missing.
   */
  private boolean checkMissingFiles() throws CloudStoreException
  {
    if (!checkMissingFile(_srcPath1))
      return false;

    if (!checkMissingFile(_srcPath2))
      return false;

    return true;
  }

  /**
   * Whether anything is logged depends on _ifMissing, but the return value only says whether the
   * file exists; exec decides the task outcome.
   */
  private boolean checkMissingFile(String path) throws CloudStoreException
  {
    boolean exists = false;
    if (CloudStoreUtils.isStorageServiceURL(path))
      exists = _cloudStoreUtils.fileExists(path);
    else
      exists = FileUtils.isExistingFile(path);
    
    if(!exists)
    {
      switch (_ifMissing)
      {
        case FAIL:
          error("File '" + path + "' does not exist");
          break;
        case WARN:
          warn("File '" + path + "' does not exist");
          break;
        case IGNORE:
          break;
      }
    }

    return exists;
  }
}
