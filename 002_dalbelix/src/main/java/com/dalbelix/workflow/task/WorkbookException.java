/*
 * Checked exception for workbook failures, with a message and an optional cause.
 */
package com.dalbelix.workflow.task;

public class WorkbookException extends Exception
{  
    public WorkbookException(String msg)
    {
        super(msg);
    }

    public WorkbookException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
