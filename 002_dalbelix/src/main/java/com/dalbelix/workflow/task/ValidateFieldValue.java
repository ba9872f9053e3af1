/*
 * Row validator that checks one named column of each row with a configured comparison, logging
 * values it rejects under FIELD_VALUE at ERROR severity by default. On the first row of a file,
 * validate() hands the reader's delimiter and the configured type and format to the comparison and
 * finds the column's header position. prepareToRun() and cleanup() reset that position so the next
 * file is resolved afresh.
 */
package com.dalbelix.workflow.task;

import com.pdx.batch.proto.BatchEngine;

import java.util.List;

public class ValidateFieldValue implements RowValidator
{
  private String _columnName = null;
  private Severity _severity = Severity.ERROR;
  private Comparison _comparison = null;
  private ColumnFilter.Type _type = ColumnFilter.Type.STRING;
  private String _format = null;

  /**
   * -1 marks the column as not yet resolved for the current file and triggers the one-time
   * comparison setup.
   */
  private int _columnIdx = -1;

  static ValidateFieldValue fromProtocol(BatchEngine.ValidateFieldValue v)
  {
    ValidateFieldValue result = new ValidateFieldValue();

    result._columnName = v.getColumnName();
    result._comparison = Comparison.fromProtocol(v.getComparison());

    if (v.hasType())
      result._type = ColumnFilter.Type.fromInteger(v.getType().getNumber());

    if (v.hasFormat())
      result._format = v.getFormat();

    if (v.hasSeverity())
      result._severity = Severity.fromInteger(v.getSeverity().getNumber());

    return result;
  }

  public boolean validate(ValidateFiles validateFiles,
                          String[] columns,
                          int row)
    throws ValidationException
  {
    if (-1 == _columnIdx)
    {
      _comparison.setDelim(validateFiles.getCsvReader().getDelim());
      _comparison.setType(_type, _format);

      List<String> header = validateFiles.getCsvReader().getHeader();

      for (int i = 0; i < header.size(); i++)
      {
        // When a name repeats in the header, the first matching entry is used.
        if (header.get(i).equals(_columnName))
        {
          _columnIdx = i;
          break;
        }
      }

      if (_columnIdx < 0)
      {
        // A missing column aborts the file with a ValidationException instead of a logged row
        // error.
        throw new ValidationException("column header '" + _columnName +
                                      "' not found");
      }
    }

    if (!_comparison.matchesValue(columns[_columnIdx]))
    {
      if (!log(validateFiles,
               "file '" + validateFiles.getWorkingFileName() +
               "' found illegal value '" + columns[_columnIdx] +
               "' on row " + row + " for column '" + _columnName + "'"))
        return false;
    }

    return true;
  }

  public void prepareToRun()
  {
    _columnIdx = -1;
  }

  public void cleanup()
  {
    _columnIdx = -1;
  }

  private boolean log(ValidateFiles vf, String err)
    throws ValidationException
  {
    return vf.log("FIELD_VALUE", err, _severity);
  }

}
