package com.zoho.za.commons.persistence.queue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded in-memory store of messages, taken in the order they were stored. It holds at most
 * {@code limit} messages and {@code maxByteSize} bytes; a store that would pass either bound is
 * refused. While reads are blocked, take gives nothing.
 */
public class ByteStore {

    private final int limit;
    private final long maxByteSize;
    private ArrayDeque<byte[]> messages;
    private long byteSize;
    private boolean readBlocked;

    public ByteStore(int limit, long maxByteSize) {
        this.limit = limit;
        this.maxByteSize = maxByteSize;
    }

    public ByteStore init() {
        messages = new ArrayDeque<>();
        byteSize = 0;
        return this;
    }

    public synchronized boolean store(byte[] data) {
        if (messages.size() >= limit || (!messages.isEmpty() && byteSize + data.length > maxByteSize)) {
            return false;
        }
        messages.add(data);
        byteSize += data.length;
        return true;
    }

    public synchronized byte[] take() {
        if (readBlocked || messages.isEmpty()) {
            return null;
        }
        byte[] data = messages.poll();
        byteSize -= data.length;
        return data;
    }

    public synchronized void blockRead() {
        readBlocked = true;
    }

    public synchronized void allowRead() {
        readBlocked = false;
    }

    /** A store holding this store's messages; this store is left empty. */
    public synchronized ByteStore copyAndReset() {
        ByteStore copy = new ByteStore(limit, maxByteSize).init();
        copy.messages = messages;
        copy.byteSize = byteSize;
        init();
        return copy;
    }

    /** Takes out every message, whether reads are blocked or not. */
    synchronized List<byte[]> drain() {
        List<byte[]> all = new ArrayList<>(messages);
        init();
        return all;
    }

    synchronized List<byte[]> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized boolean isEmpty() {
        return messages.isEmpty();
    }

    public synchronized int size() {
        return messages.size();
    }
}
