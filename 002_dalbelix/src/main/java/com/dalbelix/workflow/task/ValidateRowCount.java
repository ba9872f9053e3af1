/*
 * Checks a file's row count against a numeric comparison read from a protocol message, and reports
 * a mismatch through the file validator's log at the configured severity, ERROR by default.
 */
package com.dalbelix.workflow.task;

import com.pdx.batch.proto.BatchEngine;

public class ValidateRowCount {
	private Comparison _comparison = null;
	private Severity _severity = Severity.ERROR;

	static ValidateRowCount fromProtocol(BatchEngine.ValidateRowCount proto) {
		ValidateRowCount ret = new ValidateRowCount();
		ret._comparison = Comparison.fromProtocol(proto.getComparison());
		// The comparison is forced to be numeric so the count is compared as a number, not as
		// text.
		ret._comparison.setType(ColumnFilter.Type.NUMERIC, null);
		
		if (proto.hasSeverity()) {
			ret._severity = Severity.fromInteger(proto.getSeverity().getNumber());
		}
		
		return ret;
	}
	
	boolean validate(ValidateFiles vf, int rowCount) throws ValidationException {
		if (!_comparison.matchesValue("" + rowCount)) {
			// The log call's result decides the outcome, so a low severity can let a mismatch
			// pass.
			return vf.log(
				"ROW_COUNT", 
				"file '" + vf.getWorkingFileName() + "' expected row count " +
				_comparison.description() + " rows but was " + rowCount,
				_severity
			);
		}

		return true;
	}
}
