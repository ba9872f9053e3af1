/*
 * Row validator that checks each field against a comma-separated type list, matched by position to
 * the column order of the file set's header validator rather than to the file's own header.
 * fromProtocol normalizes the names to string, boolean, int or float. validate() builds a map from
 * file column to type position once per file, then parses each non-empty value with the check for
 * its type. Mismatches are logged under FIELD_TYPE, by default at ERROR severity.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;
import com.pdx.batch.proto.BatchEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateFieldDataTypes implements RowValidator {
    private String[] _typeNames = new String[0];
    private Severity _severity = Severity.ERROR;
    /**
     * Maps a file column position to a position in the ordered column names, or to -1 when that
     * column is not listed; null until built, and reset by prepareToRun() and cleanup().
     */
    private Map<Integer, Integer> _typeIndexMap = null;

    static ValidateFieldDataTypes fromProtocol(BatchEngine.ValidateFieldDataTypes v) {
        ValidateFieldDataTypes result = new ValidateFieldDataTypes();
        result._typeNames = StringUtils.split(v.getTypes(), ',');

        if (v.hasSeverity())
            result._severity = Severity.fromInteger(v.getSeverity().getNumber());

        for (int i = 0; i < result._typeNames.length; i++)
            result._typeNames[i] = validateTypeName(result._typeNames[i]);

        return result;
    }

    /**
     * translate type names that have length constraints, e.g. "string(32)"
     * into general "string"
     */
    private static String validateTypeName(String name) {
        if (name.isEmpty())
            return name;

        if (name.equals("alphanumeric") ||
                name.equals("text") ||
                name.startsWith("string")) {
            return "string";
        }

        if (name.equals("boolean"))
            return "boolean";

        // Any prefix match counts, so names like int(10) or integer map to int.
        if (name.startsWith("int"))
            return "int";

        if (name.startsWith("float"))
            return "float";

        throw new RuntimeException("Unsupported field data type '" + name + "'");
    }

    public void prepareToRun() {
        cleanup();
    }

    public void cleanup() {
        _typeIndexMap = null;
    }

    public boolean validate(ValidateFiles validateFiles,
                            String[] columns,
                            int row)
    throws ValidationException {
        buildTypeIndexMap(validateFiles);

        for (int i = 0; i < columns.length; i++) {
            String type = getTypeForField(i);
            if (null == type)
                continue; // No type known for this field

            String value = columns[i];
            // An empty type name from the list, or an empty value, is not checked.
            if (type.isEmpty() || value.isEmpty())
                continue;

            boolean ret = false;
            if (type.equals("string"))
                ret = validateString(value);
            else if (type.equals("boolean"))
                ret = validateBoolean(value);
            else if (type.equals("int"))
                ret = validateInt(value);
            else if (type.equals("float"))
                ret = validateFloat(value);

            if (!ret) {
                // Fields are numbered from 1 in the message, so index 0 is reported as field 1.
                String err = "field " + (i + 1) + " with value '" + value + "'" +
                            " in file '" + validateFiles.getWorkingFileName() + "'" +
                            " on row " + row + " did not find a " + type + " type";
                if (!log(validateFiles, err))
                    return false;
            }
        }

        return true;
    }

    private void buildTypeIndexMap(ValidateFiles validateFiles) {
        if (null != _typeIndexMap)
            return; // Already built

        ValidateHeader validateHeader = validateFiles.getValidateHeader();
        // Without a header validator the map stays null, so every field has no type and is
        // skipped, and the build is tried again on the next row.
        if (null == validateHeader)
            return;

        _typeIndexMap = new HashMap<Integer, Integer>();
        List<String> header = validateFiles.getCsvReader().getHeader();

        for (int i = 0; i < header.size(); i++) {
            String str = header.get(i);
            // Example: ordered names [id, name] with types "int,string" and file header [name, id]
            // give {0: 1, 1: 0}, so field 0 is checked as string and field 1 as int.
            int idx = validateHeader.getOrderedColumnNames().indexOf(str);
            _typeIndexMap.put(i, idx);
        }
    }

    private String getTypeForField(int field) {
        int idx = -1;

        if (null != _typeIndexMap) {
            Integer i = _typeIndexMap.get(field);
            if (null != i)
                idx = i;
        }

        if ((idx >= 0) && (idx < _typeNames.length))
            return _typeNames[idx];

        return null;
    }

    private boolean validateString(String str) {
        return true;
    }

    private boolean validateBoolean(String str) {
        //
        // The matching false and true strings are platform specific,so try to
        // cover some of the common formats
        //
        str = str.toLowerCase();
        // The value is lowered first, so TRUE, False, Y or n all pass, as does any value starting
        // with t or f.
        return str.equals("y") || str.equals("n") || str.equals("0") || str.equals("1")
                || str.startsWith("t") || str.startsWith("f");
    }

    private boolean validateInt(String str) {
        try {
            // Only values within the int range pass, so 3.0 and 2147483648 fail.
            Integer.parseInt(str);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    private boolean validateFloat(String str) {
        try {
            // Float.parseFloat also accepts forms such as 1e3, NaN and Infinity.
            Float.parseFloat(str);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    private boolean log(ValidateFiles vf, String err)
    throws ValidationException {
        return vf.log("FIELD_TYPE", err, _severity);
    }
}
