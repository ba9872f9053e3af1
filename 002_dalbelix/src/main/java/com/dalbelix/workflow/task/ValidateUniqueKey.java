/*
 * Finds rows whose key, built from named columns, has already appeared in the file, using a Bloom
 * filter instead of storing every key. The filter can report a key as seen when it was not, at
 * about the rate it was built with. prepareToRun and cleanup clear the state, so the next
 * validated row rebuilds the column positions and starts a fresh filter.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;
import com.pdx.batch.proto.BatchEngine;
import com.skjegstad.utils.BloomFilter;

import java.util.List;

public class ValidateUniqueKey implements RowValidator {
	private String[] _columnNames = new String[] {};
	private Severity _severity = Severity.ERROR;
	private int[] _columnIndices = null;
	private String _delim = ",";
	private BloomFilter<String> _bloomFilter = null;
	
	static ValidateUniqueKey fromProtocol(BatchEngine.ValidateUniqueKey proto) {
		ValidateUniqueKey ret = new ValidateUniqueKey();
		ret._columnNames = StringUtils.split(proto.getCols(), ',');
		if (proto.hasSeverity()) {
			ret._severity = Severity.fromInteger(proto.getSeverity().getNumber());
		}
		return ret;
	}
	
	@Override
	public void prepareToRun() {
		cleanup();
	}
	
	@Override
	public void cleanup() {
		_bloomFilter = null;
		_columnIndices = null;
	}
	
	@Override
	public boolean validate(ValidateFiles vf, String[] fields, int rowNum)
		throws ValidationException 
	{
		// Set up on the first row, because the header and delimiter come from the CSV reader being
		// validated.
		if (null == _columnIndices) {
			init(vf);
		}
		// The key fields are joined with the file's delimiter. With columns a,b holding "1" and
		// "2" and delimiter ",", the key is "1,2".
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int index : _columnIndices) {
			if (index >= fields.length) {
				throw new ValidationException(
					"row " + rowNum + " in file '" + vf.getWorkingFileName() + 
					"' doesn't have enough fields for unique key check");
			}
			if (!first) {
				sb.append(_delim);
			}
			first = false;
			sb.append(fields[index]);
		}
		
		String fieldVal = sb.toString();
		if (_bloomFilter.contains(fieldVal)) {
			if (!log(vf, "file '" + vf.getWorkingFileName() + "' found duplicate key '" +
				fieldVal + "' on row " + rowNum)
			) {
				return false;
			}
		}
		// Keys are added even after a duplicate, which leaves the filter unchanged for that key.
		_bloomFilter.add(fieldVal);
		
		return true;
	}
	
	private void init(ValidateFiles vf) throws ValidationException {
		_delim = "" + vf.getCsvReader().getDelim();
		// Sized for 100000000 keys with a false-positive probability of 1e-7.
		_bloomFilter = new BloomFilter<String>(1e-7, 100000000);		
		
		List<String> header = vf.getCsvReader().getHeader();
		_columnIndices = new int[_columnNames.length];
		for (int i = 0; i < _columnNames.length; i++) {
			String columnName = _columnNames[i];
			// Column names must match header entries exactly; a missing one stops validation with
			// an exception.
			int index = header.indexOf(columnName);
			if (index < 0) {
				throw new ValidationException(
					"unique key validation did not find column '" + columnName +
					"' in file '" + vf.getWorkingFileName() + "'"
				);
			}
			_columnIndices[i] = index;
		}
	}

	private boolean log(ValidateFiles vf, String message)
		throws ValidationException
	{
		return vf.log("UNIQUE_KEY", message, _severity);
	}
}
