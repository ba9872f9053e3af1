/*
 * Runs an external command to completion and returns its exit code, optionally in a given working
 * directory and with extra environment entries. Every overload funnels into the String[] form,
 * whose first element is the command. Two InputDrainer threads read standard output and standard
 * error at the same time, so the child does not stall on a full pipe, and each complete line goes
 * to the optional ProcessMonitor. The calling thread blocks until the process exits and both
 * readers finish.
 */
package com.dalbelix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessUtils
{
    public static int runProcess(
        String cmd,
        List<String> args)
        throws IOException, InterruptedException
    {
        return runProcess(cmd, args, null, null, null);
    }

    /**
     * Array overloads copy args into a list and pass null for whatever they do not take:
     * environment, directory or monitor.
     */
    public static int runProcess(
        String cmd,
        String[] args)
        throws IOException, InterruptedException
    {
        List<String> arguments = new ArrayList<String>();
        for (String s : args)
        {
            arguments.add(s);
        }
        return runProcess(cmd, arguments, null, null, null);
    }

    public static int runProcess(
        String cmd,
        String[] args,
        Map<String,String> environ)
        throws IOException, InterruptedException
    {
        List<String> arguments = new ArrayList<String>();
        for (String s : args)
        {
            arguments.add(s);
        }
        return runProcess(cmd, arguments, environ, null, null);
    }

    public static int runProcess(
        String cmd,
        String[] args,
        Map<String,String> environ,
        ProcessMonitor lis)
        throws IOException, InterruptedException
    {
        List<String> arguments = new ArrayList<String>();
        for (String s : args)
        {
            arguments.add(s);
        }
        return runProcess(cmd, arguments, environ, null, lis);
    }

    /**
     * A one-element array is treated as a whole command line, e.g. {"tar -xf 'my file.tar'"}
     * becomes tar, -xf, my file.tar; with two or more elements each is passed as is. So a command
     * path containing spaces must come with at least one argument, or be quoted.
     */
    public static int runProcess(
        String[] args,
        Map<String,String> environ,
        File dir,
        ProcessMonitor lis)
        throws IOException, InterruptedException
    {
        ProcessBuilder pb =
            null;
        // If the command is provided as a single string, break it down
        // into individual arguments.
        if (args.length == 1)
        {
            List<String> la = StringUtils.splitAtWhitespace(args[0]);
            pb = new ProcessBuilder(la);
        }
        else
        {
            pb = new ProcessBuilder(args);
        }

        if (null != dir)
        {
            pb.directory(dir);
        }

        if (null != environ)
        {
            // pb.environment() starts as a copy of this JVM's environment, so entries are added or
            // replaced, never removed.
            pb.environment().putAll(environ);
        }

        Process proc = null;
        InputDrainer input = null;
        InputDrainer error = null;
        int ret = -1;
        try
        {
            proc = pb.start();
            final InputStream istream = proc.getInputStream();
            final InputStream estream = proc.getErrorStream();

            input = new InputDrainer(lis, istream);
            error = new InputDrainer(lis, estream, true);

            input.start();
            error.start();

            ret = proc.waitFor();
            // The drainers finish what the child wrote before its streams are closed below.
            input.join();
            error.join();
        }
        finally
        {
            try
            {
                if (null != input)
                {
                    // After join the drainers have normally finished; interrupting is attempted
                    // anyway, and any error is swallowed so the process cleanup below still runs.
                    input.interrupt();
                }
            }
            catch (Throwable t)
            {
            }
            finally
            {
                input = null;
            }

            try
            {
                if (null != error)
                {
                    error.interrupt();
                }
            }
            catch (Throwable t)
            {
            }
            finally
            {
                error = null;
            }

            if (null != proc)
            {
                // Ends a child still running when waiting was interrupted.
                proc.destroy();
                // Closing all three pipe streams releases their handles even when the drainers
                // stopped early.
                proc.getInputStream().close();
                proc.getOutputStream().close();
                proc.getErrorStream().close();
            }
            proc = null;
        }

        return ret;
    }

    /**
     * Prepends cmd to args, e.g. ("ls", ["-l"]) gives {"ls", "-l"}; with an empty list the lone
     * cmd string is split at whitespace.
     */
    public static int runProcess(
        String cmd,
        List<String> args,
        Map<String,String> environ,
        File dir,
        ProcessMonitor lis)
        throws IOException, InterruptedException
    {
        String[] arguments = new String[1 + args.size()];
        arguments[0] = cmd;
        for (int i = 0; i < args.size(); i++)
        {
            arguments[i+1] = args.get(i);
        }
        return runProcess(arguments, environ, dir, lis);
    }

    /**
     * Reads a process stream and passes it line by line to the monitor.
     */
    private static class InputDrainer extends Thread
    {
        private final InputStream _istream;

        /**
         * Holds the bytes of the current line; it is reset after each newline.
         */
        private final ByteArrayOutputStream _ostream;

        private final ProcessMonitor _monitor;
        /**
         * Decides whether lines go to processError instead of processOutput.
         */
        private final boolean _logAsError;

        public InputDrainer(ProcessMonitor monitor, InputStream istream)
        {
            _monitor = monitor;
            _istream = istream;
            _ostream = new ByteArrayOutputStream();
            _logAsError = false;
        }

        public InputDrainer(ProcessMonitor monitor, InputStream istream,
            boolean logAsError)
        {
            _monitor = monitor;
            _istream = istream;
            _ostream = new ByteArrayOutputStream();
            _logAsError = logAsError;
        }

        @Override
        public void run()
        {
            try
            {
                int t;
                // Reads one byte at a time. The string given to the monitor keeps its trailing
                // '\n' and is decoded with the platform default charset. Bytes after the last
                // newline are never passed on.
                while ((t = _istream.read()) != -1)
                {
                    _ostream.write(t);
                    if (t == '\n')
                    {
                        _ostream.flush();
                        if (null != _monitor)
                        {
                            if (_logAsError)
                            {
                                _monitor.processError(_ostream.toString());
                            }
                            else
                            {
                                _monitor.processOutput(_ostream.toString());
                            }
                        }
                        _ostream.reset();
                    }
                }
            }
            catch (Throwable t)
            {
                // Any read or monitor failure ends this thread with an unchecked exception;
                // runProcess does not see it, since join simply returns.
                throw new IllegalStateException(t);
            }
        }
    }
}
