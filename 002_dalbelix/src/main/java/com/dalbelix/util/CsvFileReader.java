package com.dalbelix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CsvFileReader
{

    private StringBuilder _builder = new StringBuilder(1024);
    private BufferedReader _reader = null;
    private String[] _fields = null;
    private char _delim = ',';
    private boolean _atEnd = false;
    private int _fieldCount = 0;

    private List<String> _header = new ArrayList<String>();

    private String _filePath = null;

    public CsvFileReader(String filePath, char delim) throws IOException
    {
        _filePath = filePath;
        _reader = new BufferedReader(new FileReader(filePath));
        _delim = delim;
        readHeader();
    }

    public CsvFileReader(InputStream in, String filePath, char delim) throws IOException
    {
        _filePath = filePath;
        _reader = new BufferedReader(new InputStreamReader(in));
        _delim = delim;
        readHeader();
    }

    public String getFilePath() { return _filePath; }

    public String getFileName()
    {
        return new File(_filePath).getName();
    }

    public char getDelim()
    {
        return _delim;
    }

    public List<String> getHeader()
    {
        return _header;
    }

    public int getFieldCount()
    {
        return _fieldCount;
    }

    /**
     * Returns the same shared array on every call, so callers must copy a row before reading the
     * next one. The row width is fixed by the header: extra fields are dropped and missing
     * trailing fields stay null. getFieldCount() gives how many fields the line really had.
     */
    public String[] nextLine() throws IOException
    {
        if (atEnd()) return null;

        // Clears the previous row so a shorter line does not keep stale values.
        for (int i = 0; i < _fields.length; i++)
            _fields[i] = null;
        int field = 0;
        _builder.setLength(0);

        while (true) {
            int c = _reader.read();
            // The reader is closed and released here, so atEnd() reports true from now on.
            if (c == -1) {
                _atEnd = true;
                String last = _builder.toString();
                if (field < _fields.length)
                    _fields[field] = last;
                _builder.setLength(0);
                _reader.close();
                _reader = null;
                // A file ending in a newline leaves nothing after it, so this yields null rather
                // than an empty row. A last row ending in an empty field after a delimiter is kept.
                if (last.isEmpty() && field == 0)
                    return null;
                _fieldCount = field + 1;
                return _fields;
            }
            if (c == _delim) {
                if (field < _fields.length)
                    _fields[field] = _builder.toString();
                field++;
                _builder.setLength(0);
                continue;
            }
            if (c == '\n') {
                if (field < _fields.length)
                    _fields[field] = _builder.toString();
                _builder.setLength(0);
                _fieldCount = field + 1;
                return _fields;
            }
            _builder.append((char) c);
        }
    }

    public boolean atEnd()
    {
        if (_atEnd) return true;
        if (null == _reader) return true;
        return false;
    }

    public void close() throws IOException
    {
        if (null != _reader)
            _reader.close();
        _reader = null;
    }

    /**
     * Splits the first line into header names and sizes the row buffer to match.
     */
    private void readHeader() throws IOException
    {
        _builder.setLength(0);

        while (true) {
            int c = _reader.read();

            // If the input ends before the first newline, _fields is never allocated, but atEnd()
            // is true, so nextLine() returns null before touching it. A header line without a
            // newline still keeps its last field.
            if (c == -1) {
                if (_builder.length() > 0 || !_header.isEmpty())
                    _header.add(_builder.toString());
                _atEnd = true;
                return;
            }

            if (c == _delim) {
                _header.add(_builder.toString());
                _builder.setLength(0);
                continue;
            }

            if (c == '\n') {
                _header.add(_builder.toString());
                _builder.setLength(0);
                _fields = new String[_header.size()];
                return;
            }

            _builder.append((char) c);
        }
    }

}
