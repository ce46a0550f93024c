package com.calvodex.ads.fw.util.queue.priority;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An entry of a priority queue: entries of a higher priority come first, entries of the same
 * priority in the order they were made.
 */
public class PriorityQueueEntry<T> implements Comparable<PriorityQueueEntry<T>>
{
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final T entry;
    private final Priority priority;
    private final long sequence = SEQUENCE.getAndIncrement();

    public PriorityQueueEntry(T entry, Priority priority)
    {
        this.entry = entry;
        this.priority = priority;
    }

    public T getEntry()
    {
        return entry;
    }

    public Priority getPriority()
    {
        return priority;
    }

    @Override
    public int compareTo(PriorityQueueEntry<T> other)
    {
        int byPriority = priority.compareTo(other.priority);
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }
}
