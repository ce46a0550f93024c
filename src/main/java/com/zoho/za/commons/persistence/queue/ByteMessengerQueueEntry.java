package com.zoho.za.commons.persistence.queue;

import com.calvodex.ads.fw.util.queue.priority.Priority;
import com.calvodex.ads.fw.util.queue.priority.PriorityQueueEntry;

/**
 * A file of overflowed messages waiting to be loaded back, by the path of the file.
 */
public class ByteMessengerQueueEntry extends PriorityQueueEntry<String> {

    public ByteMessengerQueueEntry(String filePath, Priority priority) {
        super(filePath, priority);
    }
}
