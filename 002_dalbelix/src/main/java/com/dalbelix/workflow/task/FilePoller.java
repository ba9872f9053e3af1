/*
 * Waits, if a start time of day is set, until that time, then checks a set of local glob or
 * storage-service patterns on a fixed interval until something matches or a deadline passes.
 * start() reads every parameter and turns start_time, end_time and timeout into an optional start
 * Date and a millisecond budget. execute() has to come after it and returns a future that only the
 * timer tasks complete. A one-shot Timer waits for the start time and then starts the repeating
 * poll Timer. Each poll calls checkForFiles and completes the future with the matches, with the
 * result on_timeout picks, or with failure on any exception.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

/**
 * Polls the filesystem until some set of files appears.
 *
 */
public class FilePoller extends AsyncTask.AbstractAsyncTask
{
    /**
     * Each entry is a glob path or a storage-service URL; checkForFiles picks the lookup by
     * whether CloudStoreUtils recognises it as a URL.
     */
    private Set<String> _patterns;
    private String _startTimeParam = null;
    /**
     * Absolute instant of the first poll, or null to poll at once; start() also sets it to null
     * when the computed instant is already past.
     */
    private Date _startTime = null;
    private Duration _pollInterval = null;
    private Duration _timeout = null;
    /**
     * Milliseconds from the first poll to the give-up point, where 0 means a single poll; taken
     * from end_time when one is given, else from timeout.
     */
    private long _timeout_ms = 0;
    private String _endTimeParam = null;
    private Date _endTime = null;
    private MissingFileAction _onTimeout = MissingFileAction.FAIL;
    /**
     * When true, a start time of day earlier than now moves to tomorrow; when false, such a time
     * is dropped and polling begins immediately.
     */
    private boolean _advanceStartTime = true;
    private boolean _matchAllPatterns = false;

    private CompletableFuture<ResponseAction> _future;
    private String _patternList = "";
    /**
     * Maps each pattern to every path it has matched on any poll so far. It is only filled when
     * _matchAllPatterns is set, so a pattern that matched once still counts after its file is
     * gone.
     */
    private Map<String, Set<String>> _matchedPatterns = null;
    private CloudStoreUtils _cloudStoreUtils = null;

    public FilePoller()
    {
    }


    @Override
    public void start()
    {
        _patterns = getOptionalSet("patterns");
        _patternList = StringUtils.concat(_patterns, ", ");
        _matchAllPatterns = getBoolean("match_all_patterns", false);
        _matchedPatterns = new HashMap<String, Set<String>>();
        _advanceStartTime = getBoolean("advance_start_time", true);

        // valueOf throws IllegalArgumentException for a name that is not a MissingFileAction
        // constant, so a bad on_timeout fails start().
        String onTimeout = getString("on_timeout", null);
        if (null != onTimeout)
        {
            _onTimeout = MissingFileAction.valueOf(onTimeout);
        }

        // There is no default, so poll_interval has to be given; its msec() becomes the Timer
        // period.
        _pollInterval = getTypedValue("poll_interval", Duration.class);

        // With the "0s" default and no end_time, the poller checks just once.
        _timeout = getTypedValue("timeout", "0s", Duration.class);

        _cloudStoreUtils =
            getCloudStoreUtils(getString("s3_config", null),
                               getString("gs_config", null));

        _startTimeParam = getString("start_time", null);
        if (!StringUtils.isEmpty(_startTimeParam))
        {
            GregorianCalendar calendar = new GregorianCalendar();
            Date now = calendar.getTime();

            String startFormat = getString("start_format", "HH:mm:ss");
            SimpleDateFormat format = new SimpleDateFormat(startFormat);

            try
            {
                // A time-only format yields only the time fields; the date is taken from the
                // calendar below.
                _startTime = format.parse(_startTimeParam);
            }
            catch (ParseException ex)
            {
                throw fail("start_time must be in '" + startFormat + "' " +
                           "format");
            }

            // Example with advancing on: start 08:30:00 at now 09:15:10 gives 8 < 9, so the
            // calendar moves one day and polling starts tomorrow at 08:30:00.
            if (scheduleForTomorrow(_startTime, now))
            {
                calendar.add(Calendar.DATE, 1);
            }

            calendar.set(Calendar.HOUR_OF_DAY, _startTime.getHours());
            calendar.set(Calendar.MINUTE, _startTime.getMinutes());
            calendar.set(Calendar.SECOND, _startTime.getSeconds());
            _startTime = calendar.getTime();

            // With advancing off, a time earlier today stays in the past; clearing it makes
            // execute() poll at once instead of scheduling a past instant.
            if (_startTime.before(now))
            {
                _startTime = null;
            }
        }

        _endTimeParam = getString("end_time", null);
        if (!StringUtils.isEmpty(_endTimeParam))
        {
            String endFormat = getString("end_format", "HH:mm:ss");
            SimpleDateFormat format = new SimpleDateFormat(endFormat);

            try
            {
                 _endTime = format.parse(_endTimeParam);
            }
            catch (ParseException ex)
            {
                throw fail("end_time must be in '" + endFormat + "' " +
                           "format");
            }

            // A format without a date, such as the default, parses onto the epoch date. That time
            // of day is taken on the day polling starts.
            if (_endTime.getYear() == 70 && _endTime.getMonth() == 0 && _endTime.getDate() == 1)
            {
                // Uses today's date when there is no start time. Example: start 22:00 and end
                // 06:00 share the start day, so the end is before the start and _timeout_ms is
                // clamped to 0.
                GregorianCalendar calendar = new GregorianCalendar();
                if (null != _startTime)
                {
                    calendar.setTime(_startTime);
                }
                calendar.set(Calendar.HOUR_OF_DAY, _endTime.getHours());
                calendar.set(Calendar.MINUTE, _endTime.getMinutes());
                calendar.set(Calendar.SECOND, _endTime.getSeconds());
                _endTime = calendar.getTime();
            }

            // Milliseconds from the first poll to the end instant, clamped at 0 so an instant
            // already passed gives one poll.
            _timeout_ms = _endTime.getTime() -
                (null == _startTime ? System.currentTimeMillis() : _startTime.getTime());
            if (_timeout_ms < 0)
            {
                _timeout_ms = 0;
            }
        }
        else
        {
            // Reached only without end_time, so end_time takes precedence when both are given.
            _timeout_ms = _timeout.msec();
        }
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        // A new future is made per call; the timer tasks complete it, never this method.
        _future = new CompletableFuture<ResponseAction>();

        // A null start time covers both "not configured" and "already past".
        if (null == _startTime)
        {
            startPollingTimer();
        }
        else
        {
            startInitialTimer();
        }

        return _future;
    }

    private void startInitialTimer()
    {
        final Timer timer = new Timer();

        TimerTask task = new TimerTask()
        {
            public void run()
            {
                // This is a one-shot Timer: cancelling lets its thread end after this run, and
                // polling uses a separate Timer.
                timer.cancel();

                try
                {
                    startPollingTimer();
                }
                catch (Throwable ex)
                {
                    error("Failed to start polling timer: " + ex.getMessage());
                    // Completing with failure here keeps the future from staying open when polling
                    // cannot begin.
                    _future.complete(TaskOutput.fail);
                }
            }
        };

        info("Waiting for start time '" + _startTimeParam + "' to arrive");
        timer.schedule(task, _startTime);
    }

    private void startPollingTimer()
    {
        String timeDescription = "";
        if (null != _endTime)
        {
            timeDescription = " until '" + _endTimeParam + "' ";
        }
        else if (_timeout_ms == 0)
        {
            timeDescription = " one time ";
        }
        else if (_timeout_ms > 0)
        {
            timeDescription = " for " + (_timeout_ms / 1000) + " seconds ";
        }

        info("Polling " + timeDescription +
             "for files that match '" + _patternList + "'");

        // The deadline counts from when polling starts, not from start(). With timeout 0,
        // abortMsec equals the start moment, so the first run already meets currentTimeMillis() >=
        // abortMsec and ends after one check.
        final long abortMsec =
            _timeout_ms < 0 ? -1 : System.currentTimeMillis() + _timeout_ms;
        final Timer timer = new Timer();

        TimerTask task = new TimerTask()
        {
            public void run()
            {
                try
                {
                    // Timer runs its tasks one at a time on one thread, so this task never
                    // overlaps itself while it updates _matchedPatterns.
                    Set<String> matches = checkForFiles();

                    // A non-empty result ends polling even before the deadline.
                    if (!matches.isEmpty())
                    {
                        _future.complete(
                            createSetResponse(
                                Collections.singletonMap("matches", matches)));

                        timer.cancel();
                    }
                    else if (System.currentTimeMillis() >= abortMsec)
                    {
                       // IGNORE and WARN both complete normally with the empty match set; FAIL is
                       // the only case that marks the task failed.
                       switch (_onTimeout)
                       {
                           case FAIL:
                           {
                               error("Timeout happened before file was " +
                                     "found: " + _patternList);
                               _future.complete(TaskOutput.fail);
                               break;
                           }
                           case IGNORE:
                           {
                               _future.complete(
                                   createSetResponse(
                                       Collections.singletonMap(
                                           "matches", matches)));
                               break;
                           }
                           case WARN:
                           {
                               warn("Timeout happened before file was " +
                                    "found: " + _patternList);
                               _future.complete(
                                   createSetResponse(
                                       Collections.singletonMap(
                                           "matches", matches)));
                               break;
                           }
                       }

                       // Cancelling after the timeout stops later runs from touching the completed
                       // future.
                       timer.cancel();
                    }
               }
               catch (Throwable ex)
               {
                   // An error from a pattern lookup or the storage service ends polling with
                   // failure rather than retrying on the next tick.
                   error("File polling error: " + ex.getMessage());
                   _future.complete(TaskOutput.fail);
                   timer.cancel();
               }
            }
        };

        // The first run happens right away (delay 0), then once every poll_interval.
        timer.schedule(task, 0, _pollInterval.msec());
    }

    /**
     * Compares only the hour, minute and second fields and returns true when startTime is strictly
     * earlier in the day than now; equal times return false, and so does disabled advancing.
     */
    private boolean scheduleForTomorrow(Date startTime, Date now)
    {
        if (!_advanceStartTime)
        {
            return false;
        }

        if (startTime.getHours() == now.getHours())
        {
            if (startTime.getMinutes() == now.getMinutes())
            {
                return startTime.getSeconds() < now.getSeconds();
            }

            return startTime.getMinutes() < now.getMinutes();
        }

        return startTime.getHours() < now.getHours();
    }

    private Set<String> checkForFiles()
        throws Exception
    {
        // TreeSet keeps the returned paths sorted and drops duplicates matched by more than one
        // pattern.
        Set<String> matches = new TreeSet<String>();

        for (String pattern : _patterns)
        {
            // Each pattern's matches are gathered on their own for updateMatchedPatterns, then
            // added to the matches of the patterns before it.
            Set<String> patternMatches = new TreeSet<String>();

            if (CloudStoreUtils.isStorageServiceURL(pattern))
            {
                patternMatches.addAll(
                    _cloudStoreUtils.findMatchingServiceFiles(pattern));
            }
            else
            {
                for (File file : FileUtils.findMatchingFiles(pattern))
                {
                    patternMatches.add(file.getAbsolutePath());
                }
            }

            updateMatchedPatterns(pattern, patternMatches);
            matches.addAll(patternMatches);
        }

        // With match_all_patterns the result stays empty until each pattern has matched on this or
        // an earlier poll, then it is the union of all recorded paths. Example: patterns a*, b*;
        // poll 1 finds a1 only, so the map holds 1 of 2 patterns and the result is empty; poll 2
        // finds b1 and returns {a1, b1} even if a1 is gone by then.
        if (_matchAllPatterns)
        {
            Set<String> allMatches = new TreeSet<String>();

            // Keys only ever come from _patterns, so equal sizes mean every pattern has a recorded
            // match.
            if (_matchedPatterns.size() == _patterns.size())
            {
                for (Set<String> patternMatches : _matchedPatterns.values())
                {
                    allMatches.addAll(patternMatches);
                }
            }

            return allMatches;
        }

        return matches;
    }

    private void updateMatchedPatterns(String pattern,
                                       Set<String> matches)
    {
        // Skipping empty sets means a pattern gets a map entry only once it has matched something,
        // which the size check in checkForFiles relies on.
        if (!_matchAllPatterns || matches.isEmpty())
        {
            return;
        }

        if (!_matchedPatterns.containsKey(pattern))
        {
            _matchedPatterns.put(pattern, new TreeSet<String>());
        }

        _matchedPatterns.get(pattern).addAll(matches);
    }
}
