package com.zoho.za.commons.persistence.queue;

import com.calvodex.ads.fw.util.queue.Messenger;
import com.calvodex.ads.fw.util.queue.priority.Priority;
import com.calvodex.ads.fw.util.queue.priority.PriorityQueueEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Messenger which works on small MessageQueue and take overflow into disk
 *
 */

public class ByteMessenger implements Messenger<byte[]> {

    private final Lock inLock = new ReentrantLock();
    private final Lock outLock = new ReentrantLock();

    private final ByteStore liveByteStore;
    private final ByteStore deadByteStore;

    private final AtomicBoolean stop_messenger = new AtomicBoolean(false);
    // main_waitingRequest - calling thread tries to call TakeMessage variable, which updates this variable, on
    // exit(break) from take_message block, this variable should be decremented
    private final AtomicInteger main_waitingRequest = new AtomicInteger(0);

    private final ExecutorService memoryToDiskService;
    private final String overflowFileName;
    private final String newMemFileName;

    private final ExecutorService diskToMemService;
    private final ScheduledExecutorService wakeupService;
    private final DiskToMemoryLoader diskData;

    private final BlockingQueue<ByteStore> overflowQueue;
    private final PriorityBlockingQueue<PriorityQueueEntry<String>> diskFiles;

    private static final Logger LOGGER = Logger.getLogger(ByteMessenger.class.getName());

    // new Condition to tell main about memory load completion from disk.
    private final Condition waitCondn = outLock.newCondition();

    public ByteMessenger(String fileDir, String fileName, int limit, long maxByteSize) {

        LOGGER.log(Level.FINE, "Started initializing the messenger");

        liveByteStore = new ByteStore(limit, maxByteSize).init();
        // shares same max byte size as liveByteStore
        deadByteStore = new ByteStore(limit, maxByteSize).init();

        overflowFileName = Objects.requireNonNull(fileDir + File.separator + fileName); //No I18N
        newMemFileName = Objects.requireNonNull(fileDir + File.separator + "MEMORYDUMP.dmp"); //No I18N

        diskFiles = new PriorityBlockingQueue<>();
        // Capacity one limits memory to the live store plus a single pending overflow store.
        overflowQueue = new ArrayBlockingQueue<>(1); // No I18N
		memoryToDiskService = Executors.newSingleThreadExecutor(); //only for dumping overflowQueue
		diskToMemService = Executors.newSingleThreadExecutor(); //only for loading dead store
        wakeupService = Executors.newSingleThreadScheduledExecutor();

        memoryToDiskService.execute(new MemoryToDiskLoader(this, diskFiles, overflowQueue, stop_messenger)); // No I18N

        diskData = new DiskToMemoryLoader(this, diskFiles, stop_messenger, deadByteStore);

        final String fileName_woext = QueueIO.getFileNamewithoutExtension(fileName);
        final String file_ext       = QueueIO.getFileExtension(fileName);
		File oldMemFile = new File(fileDir, "MEMORY.dmp"); //No I18N
		// MEMORY.dmp is loaded before MEMORYDUMP files, which are loaded before ordinary overflow
		// files.
		checkAndAdd(oldMemFile, Priority.HIGH);
        File newMemFile = new File(newMemFileName);
        checkAndAdd(newMemFile, Priority.MEDIUM);

        // Files.walk is recursive, so matching files in subdirectories are queued as well.
        try (Stream<Path> paths = Files.walk(Paths.get(fileDir))) { // No I18N
            paths.filter(path -> Files.isRegularFile(path) && accept(path.toFile(), fileName_woext, file_ext)).forEach(load -> {
            	File file = load.toFile();
                if (file.getName().startsWith("MEMORYDUMP_")) { //No I18N
                    addCachedFiles(file, Priority.MEDIUM);
                } else {
                    addCachedFiles(file, Priority.DEFAULT);
                }
            });
        } catch (IOException exp) {
            exp.printStackTrace();
        }

        diskToMemService.execute(diskData);

        // The loader is woken once a second, one second after construction.
        wakeupService.scheduleAtFixedRate(() -> {
            diskData.wakeup();
        }, 1, 1, TimeUnit.SECONDS);

        LOGGER.log(Level.FINE, "Messenger initialization completed");
    }

	private void checkAndAdd(File file, Priority priority) {
		if (file.exists()) {
			addCachedFiles(file, priority);
		}
	}

    private void addCachedFiles(File file, Priority priority) {
        try {
            LOGGER.log(Level.FINE, "Fond cached file from disk  {0}", file);
            ByteMessengerQueueEntry entry = new ByteMessengerQueueEntry(file.getAbsolutePath(), priority);
            diskFiles.add(entry);
            LOGGER.log(Level.FINE, "Successfully added Cachedfile in queue  {0}", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean accept(File file, final String fileName_woext, final String file_ext) {

        String fileName = file.getName();
        final String localName = QueueIO.getFileNamewithoutExtension(fileName);
        final String localextn = QueueIO.getFileExtension(fileName);
		// MEMORYDUMP_ files are accepted whatever the configured file name is.
		if (!(localName.startsWith(fileName_woext) || localName.startsWith("MEMORYDUMP_"))) { //No I18N
            return false;
        }
        // With a configured extension only exact matches are accepted; without one, only files
        // with no extension are accepted.
        if (file_ext != null && !file_ext.isEmpty()) {
            return localextn.equals(file_ext);
        } else {
            return localextn == null || localextn.isEmpty();
        }
    }

    @Override
    public boolean storeMessage(byte[] data) {
        if (stop_messenger.get()) {
            return false;
        }
        try {
            boolean status;

            inLock.lock();
            try {
                if (stop_messenger.get()) {
                    return false;
                }
                if (!liveByteStore.store(data)) {
                    // Reads are blocked under outLock so no getMessage call is mid-take while the
                    // live store is copied and reset.
                    outLock.lock();
                    try {
                        liveByteStore.blockRead();
                    } finally {
                        outLock.unlock();
                    }

                    LOGGER.log(Level.FINE, "Overload in live memory going to store data in disk");

                    // The live store is reset here, so the failed message is retried against an
                    // empty store below.
                    ByteStore tmp_byteStore = liveByteStore.copyAndReset();
                    try {
                        // The overflow queue holds one store, so put blocks until the disk writer has
                        // taken the previous one; producers stall rather than grow memory.
                        try {
                            overflowQueue.put(tmp_byteStore); // puts into dump queue
                        } catch (InterruptedException ie) {
                            String file = QueueIO.dumpByteStore(overflowFileName, tmp_byteStore);
                            if (file != null) {
                                addCachedFiles(new File(file), Priority.DEFAULT);
                            }
                            Thread.currentThread().interrupt();
                        }

                        status = liveByteStore.store(data);
                    } finally {
                        liveByteStore.allowRead();
                    }
                } else {
                    status = true;
                }
            } finally {
                inLock.unlock();
            }

            // Signalling happens after inLock is released and only when a reader has counted
            // itself as waiting, so most stores skip outLock.
            if (status && main_waitingRequest.get() > 0) {
                outLock.lock();
                try {
                    waitCondn.signal();
                } finally {
                    outLock.unlock();
                }
            }
            return status;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }

    @Override
    public byte[] getMessage() {
        if (stop_messenger.get()) {
            return null;
        }
        try {
            byte[] data = null;
            outLock.lock();
            try {
                data = this.getAvailableData();
                // Returns null once the messenger is stopped, or if the wait is interrupted, since
                // the exception is caught below.
                while (data == null && !stop_messenger.get()) {
                    // so when we got signal we might not be able to get any data,
                    // so lets hold the thread again
                    main_waitingRequest.incrementAndGet();
                    try {
                        if (this.isEmpty()) {
                            waitCondn.await();
                        }
                    } finally {
                        main_waitingRequest.decrementAndGet();
                    }
                    data = this.getAvailableData();
                }
            } finally {
                outLock.unlock();
            }
            return data;
        } catch (InterruptedException exp) {
            Thread.currentThread().interrupt();
        } catch (Exception exp) {
            // dont do anything
        }
        return null;
    }

    private byte[] getAvailableData() {
        // The dead store is read first, so messages loaded back from disk come out before newer
        // live ones.
        byte[] data = deadByteStore.take();
        if (data == null) {
            data = liveByteStore.take();
        }
        return data;
    }

	public void shutdown() {
        LOGGER.log(Level.FINE, "Shutdow call initiated in ByteMessenger");
		// The flag is set first so that storeMessage and getMessage refuse new work and woken
		// readers leave their wait loop.
		stop_messenger.set(true);
		diskData.commitAndClose();
        // A producer may hold inLock while it waits on the full overflow queue after the disk
        // writer stopped, so the queue is drained before the lock is taken.
        ByteStore store = null;
        while ((store = overflowQueue.poll()) != null) {
            QueueIO.dumpByteStore(overflowFileName, store);
        }
        inLock.lock();
        outLock.lock();
        try {
            // Wakes every waiting reader; each sees the stop flag and returns.
            waitCondn.signalAll();
            if (!liveByteStore.isEmpty()) {
                QueueIO.dumpByteStore(overflowFileName, liveByteStore);
            }
        } finally {
            outLock.unlock();
            inLock.unlock();
        }
        // dump any stores still pending in the overflow queue to disk
        // Drains stores still waiting in the overflow queue so that they reach disk rather than
        // being lost.
        while ((store = overflowQueue.poll()) != null) {
            QueueIO.dumpByteStore(overflowFileName, store);
        }
        // These executors are shut down only after every dump has finished.
        memoryToDiskService.shutdown();
        try {
            // A store the disk writer took just before the stop is on disk once this returns, so
            // a messenger started next on the folder finds it.
            memoryToDiskService.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        diskToMemService.shutdown();
        wakeupService.shutdown();
        LOGGER.log(Level.FINE, "Shutdown call process completed in ByteMessenger");
	}

    String getOverflowFileName() {
        return overflowFileName;
    }

    // The disk loader calls this once it has put messages into the dead store.
    void signalLoaded() {
        outLock.lock();
        try {
            waitCondn.signalAll();
        } finally {
            outLock.unlock();
        }
    }

    public boolean isEmpty() {
        return liveByteStore.isEmpty() && deadByteStore.isEmpty();
    }

    public int size() {
        return liveByteStore.size() + deadByteStore.size();
    }
}
