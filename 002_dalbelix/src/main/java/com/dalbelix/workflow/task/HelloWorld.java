/*
 * Sample asynchronous task. start reads its attributes into fields, and execute then runs on the
 * task's executor: it sleeps, logs the main message and each extra message at the configured
 * level, and returns the wall-clock time as a scalar response named time_var.
 */
package com.dalbelix.workflow.task;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Example implementation of an asynchronous task.
 *
 */
public class HelloWorld extends AsyncTask.AbstractAsyncTask
{

    protected int sleep;

    protected String message;

    protected Set<String> messages;
    
    protected String level = null;

    public void start()
    {
        // The attribute is in seconds; multiplying by 1000 gives the milliseconds Thread.sleep
        // expects, so 3 becomes 3000.
        sleep = getInt("sleep") * 1000;
        message = getString("msg");
        messages = getOptionalSet("msgs");
	level = getString("level", "info").toLowerCase();
    }

    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>()
        {

            @Override
            public ResponseAction call() throws Exception
            {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {}

                // The time is taken after the sleep, so it marks when logging began rather than
                // when the task started.
                long time = System.currentTimeMillis();

                log(message);
                for (String msg: messages) {
                    log(msg);
                }

                return createScalarResponse("time_var", String.valueOf(time));
            }
            
        });
    }

    /**
     * Matching ignores case. A level other than error, warning, debug or info logs nothing at all.
     */
    void log(String message) {
        if (level.equalsIgnoreCase("error")) {
            error(message);
        } else if (level.equalsIgnoreCase("warning")) {
            warn(message);
        } else if (level.equalsIgnoreCase("debug")) {
            debug(message);
        } else if (level.equalsIgnoreCase("info")) {
            info(message);
        }
    }
}
