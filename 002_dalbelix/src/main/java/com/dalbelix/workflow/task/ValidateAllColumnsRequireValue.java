/*
 * Row validator that requires every field of a row to be non-empty, reporting under
 * REQUIRED_COLUMN with a configurable severity that defaults to CRITICAL.
 */
package com.dalbelix.workflow.task;

import com.pdx.batch.proto.BatchEngine;

import java.util.List;

public class ValidateAllColumnsRequireValue implements RowValidator
{
  private Severity _severity = Severity.CRITICAL;

  static ValidateAllColumnsRequireValue fromProtocol(
      BatchEngine.ValidateAllColumnsRequireValue v)
  {
    ValidateAllColumnsRequireValue result =
      new ValidateAllColumnsRequireValue();

    if (v.hasSeverity())
      result._severity = Severity.fromInteger(v.getSeverity().getNumber());

    return result;
  }

  public void prepareToRun()
  {
  }

  public void cleanup()
  {
  }

  public boolean validate(ValidateFiles validateFiles,
                          String[] columns,
                          int row)
    throws ValidationException
  {
    List<String> headerNames = validateFiles.getCsvReader().getHeader();

    // A field count that differs from the header width is reported first; if the log call returns
    // false the row stops here, otherwise the empty-field check still runs.
    if (headerNames.size() != validateFiles.getCsvReader().getFieldCount())
    {
      if (!log(validateFiles,
               "file '" + validateFiles.getWorkingFileName() +
               "' has too few fields on row " + row))
        return false;
    }

    for (int i = 0; i < columns.length; i++)
    {
      // A field missing from a short row is null and counts as empty.
      if (null == columns[i] || columns[i].isEmpty())
      {
        // The column name comes from the header entry at the same position as the empty field.
        String name = headerNames.get(i);

        if (!log(validateFiles,
                 "file '" + validateFiles.getWorkingFileName() +
                 "' is missing value for column '" + name +
                 "' on row " + row))
          return false;
      }
    }

    return true;
  }

  private boolean log(ValidateFiles vf, String err)
    throws ValidationException
  {
    // The boolean from the shared log decides whether validate moves on or returns false at once.
    return vf.log("REQUIRED_COLUMN", err, _severity);
  }
}
