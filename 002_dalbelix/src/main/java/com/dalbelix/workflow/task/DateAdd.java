package com.dalbelix.workflow.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Increment or decrement a date by a specified amount of time and output the
 * new value as a string.
 * <p/>
 * <table>
 * <caption>Configuration Properties</caption>
 * <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 * <tr><td>date</td><td>The input date as a string</td><td></td></tr>
 * <tr><td>format</td><td>The <a target="_blank" href="http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html">date format pattern</a> of the input
 * and output date strings</td><td></td></tr>
 * <tr><td>increment</td><td>The number of time units to increment the date (an
 * increment value of zero will return a string representation of the input
 * date)</td><td></td></tr>
 * <tr><td>resolution</td><td>The resolution of time units to apply to date
 * incrementation. One of: SECONDS, MINUTES, HOURS, DAYS, MONTHS, YEARS</td><td></td></tr>
 * </table>
 * <p/>
 * Outputs:
 * <table>
 * <caption>Task Output</caption>
 * <tr><th>Id</th><th>Type</th><th>Description</th></tr>
 * <tr><td>result</td><td>string</td><td>The incremented date
 * as a string.</td></tr>
 * </table>
 * <p/>
 * <table>
 * <caption>Example .ini config</caption>
 * <tr><td>ClassName=com.dalbelix.workflow.task.DateAdd</td></tr>
 * <tr><td>increment=1</td></tr>
 * <tr><td>resolution=DAYS</td></tr>
 * <tr><td>date=2013-03-15 12:00</td></tr>
 * <tr><td>format=yyyy-MM-dd HH:mm</td></tr>
 * </table>
 */
public class DateAdd extends SyncTask.AbstractSyncTask
{
    /**
     * Holds the parsed date. executeSync adds to it in place, so each call adds on top of the
     * previous result.
     */
    GregorianCalendar _cal = null;
    private Date _date = null;
    private SimpleDateFormat _format = null;
    private int _increment = 0;
    private TimeResolution _resolution = null;

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        String dateFormat = this.getString("format");

        // The same pattern parses the input and formats the result, so fields the pattern lacks
        // are dropped. With "yyyy-MM-dd HH:mm", 12:00 plus 90 SECONDS prints 12:01.
        _format = new SimpleDateFormat(dateFormat);
        _cal = new GregorianCalendar();
        try
        {
            Date date = _format.parse(this.getString("date"));
            _cal.setTime(date);
        }
        catch (ParseException e)
        {
            throw this.fail("date must be in '" + dateFormat + "' format");
        }

        _increment = this.getInt("increment");
        // The name must match a TimeResolution constant exactly, or valueOf throws
        // IllegalArgumentException.
        _resolution = TimeResolution.valueOf(this.getString("resolution"));
    }

    /**
     * {@inheritDoc}
     */
    public ResponseAction executeSync()
    {
        // A negative increment subtracts. Calendar.add carries into larger fields and clamps the
        // day, so Jan 31 plus 1 MONTHS gives the last day of February.
        switch (_resolution)
        {
            case SECONDS:
            {
                _cal.add(GregorianCalendar.SECOND, _increment);
                break;
            }
            case MINUTES:
            {
                _cal.add(GregorianCalendar.MINUTE, _increment);
                break;
            }
            case HOURS:
            {
                _cal.add(GregorianCalendar.HOUR_OF_DAY, _increment);
                break;
            }
            case DAYS:
            {
                _cal.add(GregorianCalendar.DAY_OF_MONTH, _increment);
                break;
            }
            case MONTHS:
            {
                _cal.add(GregorianCalendar.MONTH, _increment);
                break;
            }
            case YEARS:
            {
                _cal.add(GregorianCalendar.YEAR, _increment);
                break;
            }
        }

        return createScalarResponse("result",
                                    _format.format(_cal.getTime()));
    }
}
