package com.calvodex.ads.fw.util.queue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * A queue of objects that keeps at most limit of them in memory and the rest on disk, and that
 * survives a restart: the dump file in the directory holds what was in memory when the messenger
 * was shut down, and &lt;file&gt;.&lt;n&gt; files hold the overflow, one message each, in order.
 */
public class ObjectMessenger<T> implements Messenger<T>
{
    private static final Logger LOGGER = Logger.getLogger(ObjectMessenger.class.getName());

    private final File directory;
    private final String fileName;
    private final int limit;
    private final LinkedBlockingQueue<T> memory = new LinkedBlockingQueue<>();
    private final Kryo kryo = new Kryo();
    private long firstOverflow;
    private long nextOverflow;
    private volatile boolean stopped;

    public ObjectMessenger(String directory, String fileName, int limit)
    {
        this.directory = new File(directory);
        this.fileName = fileName;
        this.limit = Math.max(limit, 1);
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        this.directory.mkdirs();
        File[] overflows = this.directory.listFiles((dir, name) -> name.startsWith(fileName + "."));
        firstOverflow = Long.MAX_VALUE;
        for (File overflow : overflows != null ? overflows : new File[0]) {
            long index = Long.parseLong(overflow.getName().substring(fileName.length() + 1));
            firstOverflow = Math.min(firstOverflow, index);
            nextOverflow = Math.max(nextOverflow, index + 1);
        }
        if (firstOverflow == Long.MAX_VALUE) {
            firstOverflow = nextOverflow;
        }
        File dump = new File(this.directory, fileName);
        if (dump.isFile()) {
            memory.addAll(read(dump));
            dump.delete();
        }
    }

    @Override
    public synchronized boolean storeMessage(T message)
    {
        if (stopped || message == null) {
            return false;
        }
        if (firstOverflow == nextOverflow && memory.size() < limit) {
            return memory.add(message);
        }
        List<T> overflow = new ArrayList<>();
        overflow.add(message);
        return write(new File(directory, fileName + "." + nextOverflow++), overflow);
    }

    @Override
    public synchronized T getMessage()
    {
        T message = memory.poll();
        if (message == null && firstOverflow < nextOverflow) {
            File overflow = new File(directory, fileName + "." + firstOverflow++);
            List<T> messages = read(overflow);
            overflow.delete();
            if (!messages.isEmpty()) {
                message = messages.remove(0);
                memory.addAll(messages);
            }
        }
        return message;
    }

    public synchronized boolean isEmpty()
    {
        return memory.isEmpty() && firstOverflow == nextOverflow;
    }

    public synchronized int size()
    {
        return memory.size() + (int) (nextOverflow - firstOverflow);
    }

    /**
     * Refuses new messages and writes the ones in memory to the dump file.
     */
    public synchronized void shutdown()
    {
        if (stopped) {
            return;
        }
        stopped = true;
        List<T> messages = new ArrayList<>();
        memory.drainTo(messages);
        if (!messages.isEmpty()) {
            write(new File(directory, fileName), messages);
        }
    }

    private boolean write(File file, List<T> messages)
    {
        try (Output output = new Output(new FileOutputStream(file))) {
            kryo.writeClassAndObject(output, new ArrayList<>(messages));
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to write the queue file " + file, e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private List<T> read(File file)
    {
        try (Input input = new Input(new FileInputStream(file))) {
            return (List<T>) kryo.readClassAndObject(input);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the queue file " + file, e);
            return new ArrayList<>();
        }
    }
}
