/*
 * Runs on its own thread and works through one overflow file at a time. The file's messages are
 * read into pending and fed into the bounded dead store as far as it accepts them, and the file is
 * deleted once both are empty. The loader's monitor guards current, pending and closed. run holds
 * it during each load and releases it while waiting, which is when wakeup and commitAndClose can
 * get in.
 */
package com.zoho.za.commons.persistence.queue;

import com.calvodex.ads.fw.util.queue.priority.PriorityQueueEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the overflow files back into the messenger's dead store, highest priority first, as the
 * store empties. A file stays on disk until all its messages have been taken, so that a shutdown
 * loses none of them: commitAndClose writes what is left back to it.
 */
public class DiskToMemoryLoader implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DiskToMemoryLoader.class.getName());

    private final ByteMessenger messenger;
    private final PriorityBlockingQueue<PriorityQueueEntry<String>> diskFiles;
    private final AtomicBoolean stop;
    private final ByteStore deadStore;
    /**
     * Messages read from current that the dead store has not yet accepted, oldest first.
     */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private File current;
    private boolean closed;

    public DiskToMemoryLoader(ByteMessenger messenger, PriorityBlockingQueue<PriorityQueueEntry<String>> diskFiles, AtomicBoolean stop,
            ByteStore deadStore) {
        this.messenger = messenger;
        this.diskFiles = diskFiles;
        this.stop = stop;
        this.deadStore = deadStore;
    }

    @Override
    public void run() {
        while (!stop.get()) {
            synchronized (this) {
                if (closed) {
                    return;
                }
                load();
                try {
                    // Sleeps at most a second; wakeup ends the wait early, and the loop then
                    // checks stop and closed again.
                    wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void load() {
        // Only when nothing of the file is left in pending or in the store is the file deleted and
        // the next one polled.
        if (current != null && pending.isEmpty() && deadStore.isEmpty()) {
            current.delete();
            current = null;
        }
        if (current == null) {
            PriorityQueueEntry<String> entry = diskFiles.poll();
            if (entry == null) {
                return;
            }
            current = new File(entry.getEntry());
            try {
                pending.addAll(QueueIO.readMessages(current));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to load the overflow file " + current, e);
                // The entry has already been polled, so this file is not tried again and stays on
                // disk.
                current = null;
                return;
            }
        }
        boolean loaded = false;
        // Peeking before polling keeps a refused message at the head, so order holds. With room
        // for 3 and 5 pending, 3 move now and 2 wait for a later round.
        while (!pending.isEmpty() && deadStore.store(pending.peek())) {
            pending.poll();
            loaded = true;
        }
        if (loaded) {
            messenger.signalLoaded();
        }
    }

    public synchronized void wakeup() {
        notifyAll();
    }

    /** Stops loading and keeps the messages not yet taken in the current file. */
    public synchronized void commitAndClose() {
        closed = true;
        notifyAll();
        if (current == null) {
            return;
        }
        // Messages still in the store were read before those in pending, so putting them first
        // keeps the file's order.
        List<byte[]> left = new ArrayList<>(deadStore.drain());
        left.addAll(pending);
        pending.clear();
        try {
            if (left.isEmpty()) {
                current.delete();
            } else {
                QueueIO.writeMessages(current, left);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to keep the messages of " + current, e);
        }
        current = null;
    }
}
