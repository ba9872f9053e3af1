/*
 * Lists the file formats a task can read and maps an extension to one.
 */
package com.dalbelix.workflow.task;

public enum FileType
{
    AUTO,
    GZIP,
    TEXT;

    public static FileType fromExtension(String ext, FileType defaultType)
    {
        // Matching is exact and case-sensitive, dot included; a null default gives TEXT.
        if (ext.equals(".gz") || ext.equals(".gzip"))
        {
            return GZIP;
        }

        if (null != defaultType)
        {
            return defaultType;
        }

        return TEXT;
    }
}
