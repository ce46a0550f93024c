/*
 * Tests a byte-message queue that keeps some messages in memory and writes the rest to files in a
 * directory. The first test checks that messages written to disk come back in the order they were
 * stored. The second checks that a shutdown refuses new work and keeps unread messages for a new
 * messenger opened on the same directory and file name. Reading goes through take, which calls the
 * blocking getMessage until it has enough messages, so each read sits inside a preemptive timeout.
 */
package com.zoho.za.commons.persistence.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ByteMessengerTest {

    @TempDir
    Path dir;

    @Test
    void messagesPastTheMemoryLimitGoToDiskAndComeBackInTheirOrder() throws Exception {
        ByteMessenger messenger = new ByteMessenger(dir.toString(), "queue.dmp", 3, 1024);
        try {
            for (int i = 0; i < 10; i++) {
                // storeMessage returns true for each message the queue accepts; a false here fails
                // the test at once.
                assertTrue(messenger.storeMessage(("m" + i).getBytes(StandardCharsets.UTF_8)));
            }
            // The overflow files can appear only after storeMessage has returned, so the test
            // polls for a "queue_" file before reading and does not race the writer.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                while (overflowFiles() == 0) {
                    Thread.sleep(20);
                }
            });
            // take blocks until ten messages arrive, so the timeout turns a lost message into a
            // failure instead of a hang.
            List<String> taken = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> take(messenger, 10));
            // m9 is still in memory; m0 to m8 went to disk in three files.
            taken.remove("m9");
            assertEquals(IntStream.range(0, 9).mapToObj(i -> "m" + i).collect(Collectors.toList()), taken);
        } finally {
            // Shutdown sits in finally so the messenger is closed even when an assertion fails.
            messenger.shutdown();
        }
    }

    @Test
    void aShutdownKeepsWhatIsLeftForTheNextMessengerAndRefusesMore() throws Exception {
        ByteMessenger messenger = new ByteMessenger(dir.toString(), "queue.dmp", 3, 1024);
        for (int i = 0; i < 5; i++) {
            messenger.storeMessage(("r" + i).getBytes(StandardCharsets.UTF_8));
        }
        // After shutdown, a store returns false and getMessage returns null instead of blocking.
        messenger.shutdown();
        assertFalse(messenger.storeMessage("late".getBytes(StandardCharsets.UTF_8)));
        assertNull(messenger.getMessage());

        // A new messenger on the same directory and file name must pick up the five messages the
        // first one left.
        ByteMessenger next = new ByteMessenger(dir.toString(), "queue.dmp", 3, 1024);
        try {
            List<String> taken = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> take(next, 5));
            // The list is sorted first, so only that each of the five comes back exactly once is
            // checked, not their order after a restart.
            assertEquals(List.of("r0", "r1", "r2", "r3", "r4"), taken.stream().sorted().collect(Collectors.toList()));
        } finally {
            next.shutdown();
        }
    }

    /**
     * Counts the temp directory's entries whose names start with "queue_"; try-with-resources
     * closes the directory stream.
     */
    private long overflowFiles() throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> file.getFileName().toString().startsWith("queue_")).count();
        }
    }

    private static List<String> take(ByteMessenger messenger, int count) {
        List<String> taken = new ArrayList<>();
        while (taken.size() < count) {
            // A null from getMessage makes the String constructor throw, which ends the loop with
            // an error instead of adding a bad entry.
            taken.add(new String(messenger.getMessage(), StandardCharsets.UTF_8));
        }
        return taken;
    }
}
