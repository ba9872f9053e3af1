package com.dalbelix.workflow.task;

/**
 * <op>
 * <param name="value" type="string" optional="false">
 *  The value of the variable to set.
 * </param>
 * <returns>
 * <var name="var" type="string">
 *  The value of the variable being set.
 * </var>
 * </returns>
 * </op>
 */
public class SetVar extends SyncTask.AbstractSyncTask {

    private String value = null;

    public void start() {
        value = getString("value");
    }

    public ResponseAction executeSync() {
        // The result is always published under the output name "var".
        return createScalarResponse("var", value);
    }

}
