package com.zoho.za.commons.persistence.queue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The overflow files of ByteMessenger: each holds messages as a length and the bytes, in order.
 */
public class QueueIO {

    private static final Logger LOGGER = Logger.getLogger(QueueIO.class.getName());

    public static String getFileNamewithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The extension without its dot; "" when the name has none. */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot + 1) : "";
    }

    /**
     * Writes the store's messages to a new file beside the overflow file, named after it with a
     * time stamp so that ByteMessenger finds it again; the path of the file, or null when the store
     * is empty or the write failed.
     */
    public static String dumpByteStore(String overflowFileName, ByteStore store) {
        List<byte[]> messages = store.messages();
        if (messages.isEmpty()) {
            return null;
        }
        File overflowFile = new File(overflowFileName);
        String extension = getFileExtension(overflowFile.getName());
        File dump = new File(overflowFile.getParentFile(), getFileNamewithoutExtension(overflowFile.getName()) + "_" + System.nanoTime()
                + (extension.isEmpty() ? "" : "." + extension));
        try {
            writeMessages(dump, messages);
            return dump.getAbsolutePath();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to write the overflow file " + dump, e);
            return null;
        }
    }

    static void writeMessages(File file, List<byte[]> messages) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file.toPath())))) {
            for (byte[] message : messages) {
                out.writeInt(message.length);
                out.write(message);
            }
        }
    }

    static List<byte[]> readMessages(File file) throws IOException {
        List<byte[]> messages = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException end) {
                    return messages;
                }
                byte[] message = new byte[length];
                in.readFully(message);
                messages.add(message);
            }
        }
    }
}
