package com.dalbelix.workflow.task;

/**
 * Per the docs below, prepareToRun readies the validator before rows are processed, and cleanup
 * runs once it is done.
 */
public interface RowValidator {
    /**
     * Validates the given row, which is the line number `lineNumber` of the file being validated
     * @return true if validation succeeded; 
     * false otherwise, e.g., if validation is gives a warning or TransportIgnore is hit
     * @throws ValidationException if validation failed
     */
    public boolean validate(ValidateFiles task, String[] row, int lineNumber) throws ValidationException;

    /**
     * Prepares the validator to start running, that is, to start processing rows.
     */
    public void prepareToRun();

    /**
     * Cleans up the validator when it's done.
     */
    public void cleanup();
}
