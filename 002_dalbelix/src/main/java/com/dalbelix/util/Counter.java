package com.dalbelix.util;

/**
 * Simple counter with performance characteristics of unsynchronized increment
 * and read.
 */
public class Counter
{
    private int _counter = 0;

    public Counter(int initialValue)
    {
        _counter = initialValue;
    }

    /**
     * Pre-increments, so from an initial 0 the first call returns 1.
     */
    public int increment()
    {
        return ++_counter;
    }

    public int getValue()
    {
        return _counter;
    }

}
