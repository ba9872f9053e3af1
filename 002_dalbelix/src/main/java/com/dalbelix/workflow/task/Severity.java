/*
 * Orders severity levels from IGNORE to CRITICAL and maps integer ids 0 through 4 onto them,
 * rejecting any other id.
 */
package com.dalbelix.workflow.task;

public enum Severity {
	IGNORE, INFO, WARN, ERROR, CRITICAL;
	
	static Severity fromInteger(int i) {
		switch (i) {
		case 0:
			return IGNORE;
		case 1:
			return INFO;
		case 2:
			return WARN;
		case 3:
			return ERROR;
		case 4:
			return CRITICAL;
		default:
			throw new IllegalArgumentException("Unsupported Severity id '" + i + "'");
		}
	}
}
