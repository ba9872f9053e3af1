/*
 * Row validator that compares each row's field count, as reported by the CSV reader, with a fixed
 * count or, when none is configured, with the header width, logging mismatches under FIELD_COUNT
 * at ERROR severity by default.
 */
package com.dalbelix.workflow.task;

import com.pdx.batch.proto.BatchEngine;

public class ValidateFieldCount implements RowValidator {
    /**
     * -1 means the protocol message carried no count.
     */
    private int _count = -1;
    private Severity _severity = Severity.ERROR;

    static ValidateFieldCount fromProtocol(BatchEngine.ValidateFieldCount v) {
        ValidateFieldCount result = new ValidateFieldCount();

        if (v.hasCount())
            result._count = v.getCount();

        if (v.hasSeverity())
            result._severity = Severity.fromInteger(v.getSeverity().getNumber());

        return result;
    }

    public void prepareToRun() {
    }

    public void cleanup() {
    }

    public boolean validate(ValidateFiles validateFiles, String[] columns, int row)
    throws ValidationException {
        // With no count given, each file's header width is used.
        int count = _count;
        if (count < 0)
            count = validateFiles.getCsvReader().getHeader().size();

        int found = validateFiles.getCsvReader().getFieldCount();
        if (found != count) {
            String err = "file '" + validateFiles.getWorkingFileName() + "' " +
                         "expected " + count + " fields but found " + found +
                         " on row " + row;
            // Example: a 5-column header and a 4-field row log "expected 5 fields but found 4",
            // and the result of the log call becomes the row result.
            return log(validateFiles, err);
        }

        return true;
    }

    private boolean log(ValidateFiles vf, String err)
    throws ValidationException {
        return vf.log("FIELD_COUNT", err, _severity);
    }
}
