package com.calvodex.ads.fw.util.queue;

/**
 * A queue of messages between producers and consumers.
 */
public interface Messenger<T>
{
    /**
     * Queues the message; false when it is refused.
     */
    boolean storeMessage(T message);

    /**
     * The next message, or null when none is available.
     */
    T getMessage();
}
