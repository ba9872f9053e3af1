/*
 * Time granularities ordered from finest, milliseconds, to coarsest, years.
 */
package com.dalbelix.workflow.task;

public enum TimeResolution
{
  MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS, MONTHS, YEARS;
}
