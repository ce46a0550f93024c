/*
 * Runs on its own thread, turning each store taken from overflowQueue into a file and queuing its
 * path in diskFiles, where DiskToMemoryLoader picks it up.
 */
package com.zoho.za.commons.persistence.queue;

import com.calvodex.ads.fw.util.queue.priority.Priority;
import com.calvodex.ads.fw.util.queue.priority.PriorityQueueEntry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the stores that overflowed the messenger's memory to disk, and queues each file to be
 * loaded back.
 */
public class MemoryToDiskLoader implements Runnable {

    private final ByteMessenger messenger;
    private final PriorityBlockingQueue<PriorityQueueEntry<String>> diskFiles;
    private final BlockingQueue<ByteStore> overflowQueue;
    private final AtomicBoolean stop;

    public MemoryToDiskLoader(ByteMessenger messenger, PriorityBlockingQueue<PriorityQueueEntry<String>> diskFiles,
            BlockingQueue<ByteStore> overflowQueue, AtomicBoolean stop) {
        this.messenger = messenger;
        this.diskFiles = diskFiles;
        this.overflowQueue = overflowQueue;
        this.stop = stop;
    }

    @Override
    public void run() {
        // Once stopped, the messenger's shutdown dumps what is still queued.
        while (!stop.get()) {
            try {
                // The timeout means the stop flag is checked at least every half second, even when
                // nothing overflows.
                ByteStore store = overflowQueue.poll(500, TimeUnit.MILLISECONDS);
                if (store != null) {
                    // A null path, given for an empty store or a failed write, queues nothing.
                    String file = QueueIO.dumpByteStore(messenger.getOverflowFileName(), store);
                    if (file != null) {
                        // Every file gets the same DEFAULT priority.
                        diskFiles.add(new ByteMessengerQueueEntry(file, Priority.DEFAULT));
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the exception and ends the thread.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
