/*
 * Outputs the environment variable named by "name" as scalar "var", falling back to "default".
 */
package com.dalbelix.workflow.task;

/**
 * A job step that gets the value of an environment variable.
 *
 */
public class GetEnv extends SyncTask.AbstractSyncTask
{
    private String _envVar = null;
    private String _defaultValue = null;

    public void start()
    {
        _envVar = getString("name");
        _defaultValue = getString("default", null);
    }

    @Override
    public ResponseAction executeSync()
    {
        // The default is used only when the variable is unset; a variable set to "" is returned as
        // is. With neither a value nor a default, the step fails.
        String value = System.getenv(_envVar);
        if (null == value)
        {
            value = _defaultValue;
        }
        if (null == value)
        {
            error("No value for environment variable '" + _envVar + "'");
            return fail;
        }

        return createScalarResponse("var", value);
    }
}
