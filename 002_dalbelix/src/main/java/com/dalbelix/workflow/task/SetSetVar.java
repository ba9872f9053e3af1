package com.dalbelix.workflow.task;

import java.util.Set;

/**
 * <op>
 * <param name="value" type="set<string>" optional="false">
 *  The value of the variable to set.
 * </param>
 * <returns>
 * <var name="var" type="Object">
 *  The value of the variable being set.
 * </var>
 * </returns>
 * </op>
 */
public class SetSetVar extends SyncTask.AbstractSyncTask {

    private Set<String> value = null;

    public void start() {
        // Read as optional, so a missing value does not fail in start. Whatever getOptionalSet
        // returns is passed on.
        value = getOptionalSet("value");
    }

    public ResponseAction executeSync() {
        return createSetResponse("var", value);
    }

}
