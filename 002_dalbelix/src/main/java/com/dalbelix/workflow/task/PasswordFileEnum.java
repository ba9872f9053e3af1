/*
 * Declares three constants, SRC_1, SRC_2 and BOTH, with no other state.
 */
package com.dalbelix.workflow.task;

public enum PasswordFileEnum
{
	SRC_1,
	SRC_2,
	BOTH
}
