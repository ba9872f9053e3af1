/*
 * Row validator that requires values only in the columns named by a comma-separated list,
 * resolving those names to header positions on the first row of each file. The map is built lazily
 * in validate() and cleared by prepareToRun() and cleanup(), so each file's own header order is
 * used. Reports go under REQUIRED_COLUMN, by default at CRITICAL severity.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;
import com.pdx.batch.proto.BatchEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateColumnsRequiringValue implements RowValidator {
    private String[] _columnNames = new String[0];
    private Severity _severity = Severity.CRITICAL;
    /**
     * Keys are header positions and values are column names; null means not yet resolved for the
     * current file, and a name repeated in the list yields one entry.
     */
    private Map<Integer, String> _columnMap = null;

    static ValidateColumnsRequiringValue fromProtocol(BatchEngine.ValidateColumnsRequiringValue v) {
        ValidateColumnsRequiringValue result = new ValidateColumnsRequiringValue();
        result._columnNames = StringUtils.split(v.getCols(), ',');

        if (v.hasSeverity())
            result._severity = Severity.fromInteger(v.getSeverity().getNumber());

        return result;
    }

    public void prepareToRun() {
        cleanup();
    }

    public void cleanup() {
        _columnMap = null;
    }

    public boolean validate(ValidateFiles validateFiles,
                            String[] columns,
                            int row)
    throws ValidationException {
        if (null == _columnMap) {
            _columnMap = new HashMap<Integer, String>();
            List<String> header = validateFiles.getCsvReader().getHeader();

            for (String str : _columnNames) {
                // Example: the list "id,name" against header [name, x, id] gives {0: name, 2: id},
                // while a name absent from the header aborts the file with a ValidationException
                // rather than a row error.
                int idx = header.indexOf(str);
                if (idx < 0) {
                    throw new ValidationException("required column '" + str +
                            "' not found in header of file '" +
                            validateFiles.getWorkingFileName() + "'");
                }
                _columnMap.put(idx, str);
            }
        }

        for (Map.Entry<Integer, String> entry : _columnMap.entrySet()) {
            int col = entry.getKey();
            // A row shorter than the header has no field at this index; after logging, continue
            // skips the isEmpty check, which would index past the array.
            if (col >= columns.length) {
                if (!log(validateFiles,
                        "file '" + validateFiles.getWorkingFileName() +
                                "' has too few fields on row " + row))
                    return false;
                continue;
            }

            if (columns[col].isEmpty()) {
                if (!log(validateFiles,
                        "file '" + validateFiles.getWorkingFileName() +
                                "' is missing value for column '" + entry.getValue() +
                                "' on row " + row))
                    return false;
            }
        }

        return true;
    }

    private boolean log(ValidateFiles vf, String err)
    throws ValidationException {
        return vf.log("REQUIRED_COLUMN", err, _severity);
    }
}
