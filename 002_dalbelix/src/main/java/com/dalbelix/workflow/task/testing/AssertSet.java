/*
 * Workflow test task that compares two optional string sets read at start; it succeeds when both
 * are absent or both hold equal sets.
 */
package com.dalbelix.workflow.task.testing;

import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.SyncTask;

import java.util.Optional;
import java.util.Set;

public class AssertSet extends SyncTask.AbstractSyncTask {
	private Optional<Set<String>> expected = Optional.empty();
	private Optional<Set<String>> actual = Optional.empty();

	@Override
	public void start() {
		expected = getOptional("expected");
		actual = getOptional("actual");
	}

	@Override
	public ResponseAction executeSync() {
		// Optional equality compares the contained sets with Set.equals, so element order is
		// ignored and two absent values count as a match.
		if (actual.equals(expected)) {
			return success;
		}
		else {
			error("Expected '" + expected + "' but got '" + actual + "'.");
			return fail;
		}
	}

}
