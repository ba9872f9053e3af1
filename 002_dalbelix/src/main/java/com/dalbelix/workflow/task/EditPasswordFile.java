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
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Modify an existing password file used to authenticate DalbeLix users.
 * <p/>
 * The user names in the password file are matched against the regular
 * expressions in the 'users' config property list. For example,
 * with a pattern of "'jsmith.+'", any user starting with "jsmith" will be
 * matched. If the empty only flag is set, only add a new user password if one
 * is not already set.
 * <p><table>
 * <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 * <tr><td>src</td><td>Source file location, which can be a local path or
 * cloud storage service URL</td><td></td></tr>
 * <tr><td>dest</td><td>Destination file location, which can be a local path 
 * or cloud storage service URL</td><td></td></tr>
 * <tr><td>users</td><td>List of user name regular expressions to match
 * in the password file</td><td></td></tr>
 * <tr><td>new_password</td><td>New password</td><td></td></tr>
 * <tr><td>password_column</td><td>Password column name</td><td>PASSWORD</td></tr>
 * <tr><td>user_column</td><td>User column name</td><td>USER</td></tr>
 * <tr><td>empty_only</td><td>If <i>true</i>, only add a new user password if
 * one is not already set</td><td>false</td></tr>
 * <tr><td>delim</td><td>File delimiter</td><td>|</td></tr>
 * <tr><td>if_missing</td>
 *     <td>Action to take if source password file doesn't exist. One of:
 *     <ul>
 *       <li>IGNORE: Don't do anything and continue</li>
 *       <li>WARN: Log a warning and continue</li>
 *       <li>FAIL: Log an error and abort the job</li>
 *     </ul></td>
 *     <td>FAIL</td></tr>
 * <tr><td>s3_config</td>
 *     <td>Optional path to config file providing AWS access credentials. If
 *     not specified, credentials are retrieved from environment variables
 *     AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY.</td><td></td></tr>
 * <tr><td>key</td>
 *     <td>Amazon S3 server-side encryption key. If set, AES256 encryption
 *     is enabled on the password file when uploaded to AWS S3.</td><td></td></tr>
 * <tr><td>gs_config</td>
 *     <td>Optional path to Google Service Account PEM file. If not specified,
 *     Application Default Credentials (ADC) are used.</td><td></td></tr>
 * </table><p>
 *
 * <table>
 * <caption>Example .ini config</caption>
 * <tr><td>ClassName=com.dalbelix.workflow.task.EditPasswordFile</td></tr>
 * <tr><td>src=s3://mybucket/user/src/passwords</td></tr>
 * <tr><td>dest=app/passwords</td></tr>
 * <tr><td>key=AES256</td></tr>
 * <tr><td>users='jsmith.*' 'jdoe.*'</td></tr>
 * <tr><td>new_password=mypassword</td></tr>
 * </table>
 */
public class EditPasswordFile extends AsyncTask.AbstractAsyncTask
{
    private String _srcPath = null;
    private String _destPath = null;
    private Set<String> _userPatterns = null;
    private String _newPassword = null;
    private char _delim = '|';
    private String _passwordColumn = "PASSWORD";
    private String _userColumn = "USER";
    private MissingFileAction _ifMissing = MissingFileAction.FAIL;
    private String _key = null;
    private boolean _emptyOnly = false;
    private CloudStoreUtils _cloudStoreUtils = null;

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        _srcPath = this.getString("src");
        _destPath = this.getString("dest");
        _newPassword = this.getString("new_password");

        _passwordColumn = this.getString("password_column", "PASSWORD");
        _userColumn = this.getString("user_column", "USER");

        _emptyOnly = this.getBoolean("empty_only", false);

        String ifMissing = this.getString("if_missing", null);
        if (null != ifMissing)
        {
            _ifMissing = MissingFileAction.valueOf(ifMissing);
        }

        // May be null, in which case no user matches.
        _userPatterns = this.getOptionalSet("users");

        // Only the first character is used, and an empty value keeps '|'.
        String delim = this.getString("delim", "|");
        if (!StringUtils.isEmpty(delim))
        {
            _delim = delim.charAt(0);
        }
        _key = this.getString("key", null);
        _cloudStoreUtils =
            this.getCloudStoreUtils(this.getString("s3_config", null),
                                    this.getString("gs_config", null));
    }

    /**
     * {@inheritDoc}
     */
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>() {
                public ResponseAction call()
                throws Exception
                {
                    if (exec())
                    {
                        return success;
                    }
                    return fail;
                }
            });
    }

    // ===== Internals

    private boolean exec()
        throws ServiceException, IOException, CloudStoreException,
               InterruptedException, ExecutionException
    {
        // A missing source fails the task only with FAIL. IGNORE and WARN skip the edit.
        if (!checkMissingFile())
        {
            return MissingFileAction.FAIL != _ifMissing;
        }

        File sourceFile = null;
        boolean deleteSourceFile = false;
        File destFile = null;
        boolean deleteDestFile = false;

        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            info("Updating passwords from '" + _srcPath + "' to '" +
                      _destPath + "'");

            // Get or create the source file
            if (CloudStoreUtils.isStorageServiceURL(_srcPath))
            {
                // A storage source is downloaded to a temp file, which is removed in finally.
                sourceFile = FileUtils.createTempFile();
                _cloudStoreUtils.downloadFile(_srcPath, sourceFile);
                deleteSourceFile = true;
            }
            else
            {
                sourceFile = new File(_srcPath);
            }

            // Get or create the destination file
            if (CloudStoreUtils.isStorageServiceURL(_destPath))
            {
                // A storage destination is written to a temp file and uploaded after the writer is
                // closed.
                destFile = FileUtils.createTempFile();
                deleteDestFile = true;
            }
            else
            {
                destFile = new File(_destPath);
                File parent = destFile.getParentFile();
                // Creates missing parent directories so FileWriter can create the file.
                if (null != parent && !parent.exists())
                {
                    parent.mkdirs();
                }
            }

            // Use a temporary copy of source if its identical to destination
            if (sourceFile.getAbsolutePath().equals(destFile.getAbsolutePath()))
            {
                String path = sourceFile.getAbsolutePath();
                sourceFile = FileUtils.createTempFile();
                FileUtils.copyFile(path, sourceFile.getAbsolutePath());
                deleteSourceFile = true;
            }

            writer = new BufferedWriter(new FileWriter(destFile));
            reader = new BufferedReader(new FileReader(sourceFile));
            String line, updatedLine;
            String[] columnNames = null;
            int passwordIndex = -1;
            int userIndex = -1;
            boolean headerLine = true;
            int lineNum = 0;
            boolean matchedUser = false;
            // Hashed once per run with one salt, so every updated row gets the same hash string.
            String newPasswordHash = BCrypt.hashpw(_newPassword, BCrypt.gensalt());
            
            // An empty source produces an empty destination plus the no-match warning.
            while (null != (line = FileUtils.readNextLine(reader)))
            {
                updatedLine = line;
                lineNum++;

                // The first line is the header. Column names must equal the configured names
                // exactly.
                if (headerLine)
                {
                    columnNames = StringUtils.split(line, _delim);
                    for (int i = 0; i < columnNames.length; ++i)
                    {
                        if (columnNames[i].equals(_passwordColumn))
                        {
                            passwordIndex = i;
                        }
                        if (columnNames[i].equals(_userColumn))
                        {
                            userIndex = i;
                        }
                    }
                    
                    // The user column is required. The password column is optional.
                    if (-1 == userIndex)
                    {
                        error("No user column found in '" + _srcPath +
                                  "' that matches '" + _userColumn + "'");
                        return false;
                    }
                    
                    writer.write(line);
                    if (-1 == passwordIndex)
                    {
                        // With no password column, the header gains one, and every data row below
                        // gets the new hash appended, matched or not.
                        writer.write(_delim + _passwordColumn);
                    }
                    writer.newLine();

                    headerLine = false;
                }
                else
                {
                    String[] tokens = StringUtils.split(line, _delim);
                    // Every row must split into as many fields as the header. On a mismatch the
                    // task fails, finally still closes readers and removes temp files, and nothing
                    // is uploaded.
                    if (tokens.length != columnNames.length)
                    {
                        // lineNum counts the header as line 1, so the first data row is line 2.
                        error("Line " + lineNum + " of '" + _srcPath +
                                  "' has the wrong number of fields (found " +
                                  tokens.length +
                                  " but expected " + columnNames.length + ")");
                        return false;
                    }

                    String userName = StringUtils.trimQuotes(tokens[userIndex]);
                    
                    // Only matching rows are rebuilt. Other rows are written unchanged.
                    if (matchesUser(userName))
                    {
                        matchedUser = true;
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < tokens.length; ++i)
                        {
                            if (i > 0)
                            {
                                builder.append(_delim);
                            }

                            // With empty_only, a non-empty existing password is kept. Otherwise it
                            // is replaced by the new hash.
                            if (i == passwordIndex)
                            {
                                String oldValue = StringUtils.trimQuotes(tokens[passwordIndex]);
                                if (_emptyOnly && !oldValue.isEmpty())
                                {
                                    builder.append(oldValue);
                                }
                                else
                                {
                                    builder.append(newPasswordHash);
                                }
                            }                            
                            else
                            {
                                // Rebuilt rows lose the surrounding quotes on every field.
                                builder.append(StringUtils.trimQuotes(tokens[i]));
                            }
                        }
                        updatedLine = builder.toString();
                    }
                    
                    writer.write(updatedLine);
                    if (-1 == passwordIndex)
                    {
                        writer.write(_delim + newPasswordHash);
                    }
                    writer.newLine();
                }
            }
            
            if (!matchedUser)
            {
                warn("No users in file '" + _srcPath + "' matched patterns");
            }

            // Closing flushes the buffer before upload. Setting the fields to null stops finally
            // from closing them again.
            writer.close();
            writer = null;
            reader.close();
            reader = null;

            // Upload the file to the storage service
            if (CloudStoreUtils.isStorageServiceURL(_destPath))
            {
                // get() waits for the upload, so finally does not delete the temp file while it is
                // still being read.
                _cloudStoreUtils.upload(destFile, _destPath, _key).get();
            }
        }
        finally
        {
            if (null != reader)
            {
                try { reader.close(); } catch (IOException e) {}
            }
            if (null != writer)
            {
                try { writer.close(); } catch (IOException e) {}
            }
            if (deleteSourceFile)
            {
                sourceFile.delete();
            }
            if (deleteDestFile)
            {
                destFile.delete();
            }
        }

        return true;
    }

    private boolean checkMissingFile()
        throws CloudStoreException
    {
        boolean missingFile = false;
        if (CloudStoreUtils.isStorageServiceURL(_srcPath))
        {
            missingFile = !_cloudStoreUtils.fileExists(_srcPath);
        }
        else
        {
            missingFile = !FileUtils.isExistingFile(_srcPath);
        }

        if (missingFile)
        {
            switch (_ifMissing)
            {
                case IGNORE:
                    break;
                case WARN:
                    warn("Source file '" + _srcPath + "' does not exist");
                    break;
                case FAIL:
                    error("Source file '" + _srcPath + "' does not exist");
                    break;
            }
        }

        return !missingFile;
    }
    
    /**
     * Null patterns match nobody. A user matches if any one pattern matches.
     */
    private boolean matchesUser(String userName)
    {
        if (null == _userPatterns)
        {
            return false;
        }
        
        for (String userPattern : _userPatterns)
        {
            if (StringUtils.matches(userName, userPattern))
            {
                return true;
            }
        }
        
        return false;
    }
}
