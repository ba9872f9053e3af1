/*
 * Checks a CSV file's header against column lists taken from a protocol message. fromProtocol
 * fills the column lists, the severity (default CRITICAL) and the extra-columns flag (default
 * off). ValidateFiles calls validate once it has opened the reader. Each missing or unexpected
 * column is reported through the task's log under the HEADER group at this header's severity, and
 * validate returns false as soon as the task's threshold is reached.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.CsvFileReader;
import com.dalbelix.util.StringUtils;
import com.pdx.batch.proto.BatchEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValidateHeader
{
    /**
     * The column names in the order given by the cols parameter.
     */
    private List<String>  _orderedColumnNames   = new ArrayList<>();

    /**
     * A set containing all the column names in the file.
     */
    private Set<String>   _columnNames       = new HashSet<>();
    /**
     * Optional column names subset
     */
    private Set<String>   _optionalColumns   = new HashSet<>();
    private Severity      _severity          = Severity.CRITICAL;
    private boolean       _extraColumnsAllowed = false;

    static ValidateHeader fromProtocol(BatchEngine.ValidateHeader header)
    {
        ValidateHeader newHeader = new ValidateHeader();
        // Duplicate names stay in the ordered list but appear only once in _columnNames.
        StringUtils.split(header.getCols(), ',', newHeader._orderedColumnNames);
        newHeader._columnNames.addAll(newHeader._orderedColumnNames);
        if(header.hasSeverity())
        {
            newHeader._severity = Severity.fromInteger(header.getSeverity().getNumber());
        }
        if(header.hasExtraColumnsAllowed())
        {
            newHeader._extraColumnsAllowed = header.getExtraColumnsAllowed();
        }
        if(header.hasOptionalCols())
        {
            StringUtils.split(header.getOptionalCols(), ',', newHeader._optionalColumns);
        }
        return newHeader;
    }

    /**
     * Returns the field itself, so changes made by a caller affect this header.
     */
    public List<String> getOrderedColumnNames()
    {
        return _orderedColumnNames;
    }

    boolean validate(ValidateFiles task)
        throws ValidationException
    {
        // An optional column missing from cols is a spec error. It throws instead of logging, and
        // exec turns that into a failed run.
        for(String col : _optionalColumns)
        {
            if(!_columnNames.contains(col))
            {
                throw new ValidationException(
                    "optional header column '"
                        + col
                        + "' must also be defined in the cols parameter");
            }
        }

        CsvFileReader csvReader = task.getCsvReader();
        String workingFile = task.getWorkingFileName();
        // For example, with cols "id,name,note" and optional "note", a header of id,name passes,
        // and a header of id,name,extra reports extra unless extra columns are allowed.
        List<String> headers = csvReader.getHeader();

        /*
         * Checks for missing required columns and, unless
         * _extraColumnsAllowed is set, for unexpected columns.
         */
        for(String col : _columnNames)
        {
            if (!_optionalColumns.contains(col) &&
                !headers.contains(col))
            {
                if(!log(task,
                    "file '"
                        + workingFile
                        + "' did not have expected column '"
                        + col + "'"))
                {
                    return false;
                }
            }
        }

        if (! _extraColumnsAllowed)
        {
            // Goes in header order, checking each column against cols, which includes the optional
            // ones.
            for(String col : headers)
            {
                if (!_columnNames.contains(col) &&
                    !log(task,
                        "file '"
                            + workingFile
                            + "' has unexpected column '"
                            + col
                            + "'"))
                {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean log(ValidateFiles task, String message)
        throws ValidationException
    {
        return task.log("HEADER", message, _severity);
    }
}
