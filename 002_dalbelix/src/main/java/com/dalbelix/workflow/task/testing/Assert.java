/*
 * Workflow test task that succeeds only when the optional actual string is present and equals the
 * expected string.
 */
package com.dalbelix.workflow.task.testing;

import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.SyncTask;

import java.util.Optional;

public class Assert extends SyncTask.AbstractSyncTask {
	private String expected = null;
	private Optional<String> actual = Optional.empty();

	@Override
	public void start() {
		expected = getString("expected");
		actual = getOptionalString("actual");
	}

	@Override
	public ResponseAction executeSync() {
		// A missing actual fails even when expected is null; the error message shows it as empty
		// quotes.
		if (actual.isPresent() && actual.get().equals(expected)) {
			return success;
		}
		else {
			error("Expected '" + expected + "' but got '" + actual.orElse("") + "'.");
			return fail;
		}
	}

}
