/*
 * Reads a manifest file into an ordered list of file-name and MD5 pairs. The only way to get an
 * instance is readFrom, whose private constructor stores the path and parses at once, so any
 * Manifest returned already holds its entries. Read errors and malformed lines both surface as
 * ManifestException. getParentDir gives the directory that contains the manifest file.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Manifest
{
  public static final char DELIMITER = '|';

  /**
   * Inner, non-static class, so entries are created only from inside a Manifest, by parse.
   */
  public class Entry
  {
    private String _fileName;
    private String _md5;

    Entry(String fileName, String md5)
    {
      _fileName = fileName;
      _md5 = md5;
    }

    public String getFileName()
    {
      return _fileName;
    }

    public String getMd5()
    {
      return _md5;
    }
  }

  private String _path = null;
  private List<Entry> _entries = new ArrayList<Entry>();

  public static Manifest readFrom(String manifestFile) throws ManifestException
  {
    return new Manifest(manifestFile);
  }

  public String getFilePath()
  {
    return _path;
  }

  public File getParentDir()
  {
    return new File(_path).getParentFile();
  }

  public List<Entry> getEntries()
  {
    return _entries;
  }

  private Manifest(String filePath) throws ManifestException
  {
    _path = filePath;

    parse(_path);
  }

  private void parse(String manifestFile) throws ManifestException
  {
    // Clearing first means a parse starts from an empty list even if entries were already present.
    _entries.clear();

    List<String> lines = null;
    try
    {
      lines = FileUtils.readLines(new File(manifestFile));
    }
    catch (Exception ex)
    {
      throw new ManifestException(
          "Error reading manifest file: " + ex.getMessage(), ex);
    }

    int lineNum = 0;
    // The first line is always treated as a header and discarded, whatever it contains; a file
    // with only that line gives no entries.
    boolean skippedHeader = false;
    for (String line : lines)
    {
      ++lineNum;

      if (!skippedHeader)
      {
        skippedHeader = true;
        continue;
      }

      String[] fields = StringUtils.split(line, DELIMITER);
      if (fields.length != 2)
      {
        throw new ManifestException(
            "Manifest did not file 2 fields on line " + lineNum);
      }

      _entries.add(new Entry(fields[0].trim(), fields[1].trim()));
    }
  }
}
