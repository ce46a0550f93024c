/*
 * Tests the heap-size tool on a fake node home in a temp directory. The home has one data path, a
 * node folder and a wrapper config with equal initial and maximum memory. The RAM size comes from
 * the RAM_MEM property in "N kB" form. The first test passes it to the tool's main in a child JVM.
 * The second sets it in this JVM before a direct call to checkMemoryConfig.
 */
package com.zoho.za.dae.elastic.MemoryConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryHandlerTest {

    /**
     * Creates bin, data/nodes/0 and config, and returns bin, which serves as the child's working
     * directory or as the path argument.
     */
    private static Path esHome(Path es, int maxMemory) throws Exception {
        Files.createDirectories(es.resolve("bin"));
        Files.createDirectories(es.resolve("data/nodes/0"));
        Files.createDirectories(es.resolve("config"));
        Files.writeString(es.resolve("config/elasticsearch.yml"), "path.data:\n  - " + es.resolve("data") + "\n");
        Files.writeString(es.resolve("config/es-additional-wrapper.conf"),
                "wrapper.java.initmemory=" + maxMemory + "\nwrapper.java.maxmemory=" + maxMemory + "\n");
        return es.resolve("bin");
    }

    /** The README command: with 12 GB of RAM a 1 GB heap grows by 1 GB, and the node's lock file goes. */
    @Test
    void heapGrowsByOneGigabyteWhileAThirdOfTheRamAllowsIt(@TempDir Path es) throws Exception {
        Path bin = esHome(es, 1024);
        // An empty lock file that the test expects the tool to delete once it has changed the
        // heap.
        Files.writeString(es.resolve("data/nodes/0/node.lock"), "");

        // 12582912 kB is 12 GB, and a third of it is 4 GB, so growing from 1024 MB to 2048 MB
        // fits.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DRAM_MEM=12582912 kB",
                "-cp", System.getProperty("java.class.path"), MemoryHandler.class.getName()).directory(bin.toFile()).redirectErrorStream(true).start();
        String output = new String(tool.getInputStream().readAllBytes());

        assertEquals(0, tool.waitFor(), output);
        String conf = Files.readString(es.resolve("config/es-additional-wrapper.conf"));
        assertTrue(conf.contains("wrapper.java.initmemory=2048") && conf.contains("wrapper.java.maxmemory=2048"), conf + output);
        assertFalse(Files.exists(es.resolve("data/nodes/0/node.lock")));
    }

    /** Another step would pass a third of the RAM (4 GB here): the heap stays and no RAM is left to grow into. */
    @Test
    void heapStaysWhenAThirdOfTheRamIsReached(@TempDir Path es) throws Exception {
        Path bin = esHome(es, 1024);
        // 4194304 kB is 4 GB, and a third of it is about 1365 MB. Growing 1024 MB to 2048 MB would
        // pass that, so the check returns false and the config keeps 1024.
        System.setProperty("RAM_MEM", "4194304 kB");
        try {
            assertFalse(MemoryHandler.checkMemoryConfig(bin.toString()));
            assertFalse(MemoryHandler.IS_RAM_AVAILABLE.get());
            assertTrue(Files.readString(es.resolve("config/es-additional-wrapper.conf")).contains("wrapper.java.maxmemory=1024"));
        } finally {
            System.clearProperty("RAM_MEM");
            MemoryHandler.IS_RAM_AVAILABLE.set(true);
        }
    }
}
