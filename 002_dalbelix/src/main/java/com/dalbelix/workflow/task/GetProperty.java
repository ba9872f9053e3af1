/*
 * Loads a properties file, runs PropUtils.resolvePropertyReferences on it, and outputs the named
 * property as scalar "var", with "default" as fallback.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.PropUtils;

import java.util.Properties;

/**
 * A job step that gets the value of a property from a properties file.
 *
 */
public class GetProperty extends SyncTask.AbstractSyncTask
{
    private String _file = null;
    private String _name = null;
    private String _defaultValue = null;

    public void start()
    {
        _file = getString("file");
        _name = getString("name");
        _defaultValue = getString("default", null);
    }

    @Override
    public ResponseAction executeSync()
    {
        try
        {
            Properties props = PropUtils.fromFile(_file);
            // This pass runs over the whole set before the lookup, so the value read is the one
            // after resolution.
            PropUtils.resolvePropertyReferences(props);
            String value = props.getProperty(_name);

            if (null == value)
            {
                value = _defaultValue;
            }
            if (null == value)
            {
                error("No value for property '" + _name + "'");
                return fail;
            }

            return createScalarResponse("var", value);
        }
        catch (Exception ex)
        {
            // When a default exists, any exception from reading or resolving is hidden: the
            // default is returned and nothing is logged. Only without a default does the step
            // fail.
            if (null == _defaultValue)
            {
                error("Error reading properties file '" + _file + "': " + ex);
                return fail;
            }
            else
            {
                return createScalarResponse("var", _defaultValue);
            }
        }
    }
}
