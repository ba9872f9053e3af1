/*
 * Receives each line a child process writes, sorted by output or error stream.
 */
package com.dalbelix.util;

public interface ProcessMonitor
{
    void processOutput(String line);
    void processError(String line);
}
