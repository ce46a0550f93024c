package com.calvodex.ads.fw.util.queue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.zoho.za.commons.persistence.queue.ByteMessenger;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * A queue of objects that keeps at most limit of them in memory and the rest on disk, and that
 * survives a restart: the objects are kept, as Kryo bytes, in a ByteMessenger on the directory,
 * which writes what overflows its memory, and what is left at shutdown, to files named after
 * fileName, and loads them back.
 */
public class ObjectMessenger<T> implements Messenger<T>
{
    private static final long LOAD_WAIT_MILLIS = 2000;

    private final ByteMessenger messenger;
    private final Kryo kryo = new Kryo();

    public ObjectMessenger(String directory, String fileName, int limit)
    {
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        File dir = new File(directory);
        dir.mkdirs();
        String[] left = dir.list((parent, name) -> name.startsWith(fileName.replaceFirst("\\.[^.]*$", "")) || name.startsWith("MEMORY"));
        messenger = new ByteMessenger(directory, fileName, Math.max(limit, 1), Long.MAX_VALUE);
        // The messenger loads the files of the last run on its own thread; the first of them is
        // waited for, so that size() counts it.
        long deadline = System.currentTimeMillis() + LOAD_WAIT_MILLIS;
        while (left != null && left.length > 0 && messenger.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    @Override
    public boolean storeMessage(T message)
    {
        if (message == null) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (kryo) {
            try (Output output = new Output(bytes)) {
                kryo.writeClassAndObject(output, message);
            }
        }
        return messenger.storeMessage(bytes.toByteArray());
    }

    /**
     * The next object, or null when none is in memory.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getMessage()
    {
        byte[] bytes = messenger.isEmpty() ? null : messenger.getMessage();
        if (bytes == null) {
            return null;
        }
        synchronized (kryo) {
            return (T) kryo.readClassAndObject(new Input(bytes));
        }
    }

    public boolean isEmpty()
    {
        return messenger.isEmpty();
    }

    public int size()
    {
        return messenger.size();
    }

    /**
     * Refuses new objects and writes the ones in memory to disk.
     */
    public void shutdown()
    {
        messenger.shutdown();
    }
}
