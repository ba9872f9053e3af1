package com.dalbelix.workflow.task;

/**
 * This class specifies settings for validating and filtering a column in an 
 * ingest file.
 */
public class ColumnFilter
{
    enum Type
    {
        STRING,
        NUMERIC,
        DATE;

        /**
         * Maps protocol ids 0, 1, 2 to STRING, NUMERIC, DATE. Any other id throws, so a new
         * constant needs a case here.
         */
        static Type fromInteger(int i)
        {
            switch (i)
            {
                case 0: return STRING;
                case 1: return NUMERIC;
                case 2: return DATE;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported ColumnFilter.Type id '" + i + "'");
            }
        }
    }
}
