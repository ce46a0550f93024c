/*
 * Checks file-editing helpers, each on a fresh temp directory. The helpers save one key into a
 * properties file, rewrite a YAML node config with new values and removed keys, zip a folder named
 * by a relative path, and replace a whole line in a text file while keeping a backup. Each test
 * writes its input file, calls the helper once or twice, then reads the result back from disk.
 */
package com.zoho.za.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.utils.ElasticUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class FileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void savesAPropertyUnderTheFileLockAndRewritesNothingWhenTheValueIsAlreadyThere() throws Exception {
        Path file = dir.resolve("dae.properties");
        Files.write(file, Arrays.asList("# kept until a change", "node.type=transport"));

        // The key is not in the file yet, so it is added, and the existing node.type entry must
        // survive the write.
        ElasticUtils.savePropertiesToFile(file.toString(), "child.tcp.port", "9399");
        Properties saved = PropertiesHandler.getProperties(file.toString());
        assertEquals("9399", saved.getProperty("child.tcp.port"));
        assertEquals("transport", saved.getProperty("node.type"));

        // The file now already holds the same value. The comment line is the marker: the test
        // expects it to remain only when the helper sees the value is present and does not rewrite
        // the file.
        Files.write(file, Arrays.asList("# kept until a change", "node.type=transport", "child.tcp.port=9399"));
        ElasticUtils.savePropertiesToFile(file.toString(), "child.tcp.port", "9399");
        assertTrue(Files.readAllLines(file).contains("# kept until a change"));
    }

    @Test
    void updatesTheNodeConfigKeepingPathDataAListAndRemovesKeys() throws Exception {
        Path yml = dir.resolve("elasticsearch.yml");
        Files.write(yml, Arrays.asList("cluster.name: dae", "path.data: [/data/a]", "path.repo: [/repo]"));

        // Replaces path.data with a new list and drops path.repo, leaving cluster.name as it was.
        FileUtils.updateYMLFile(yml, Collections.singletonMap("path.data", List.of("/data/b")), Collections.singleton("path.repo"));

        Map<?, ?> config = (Map<?, ?>) new Yaml().load(Files.newInputStream(yml));
        assertEquals(List.of("/data/b"), config.get("path.data"));
        assertEquals("dae", config.get("cluster.name"));
        // The test expects the rewritten file to begin with the "# ---- sample paths" comment
        // header that updateYMLFile writes.
        assertTrue(!config.containsKey("path.repo") && Files.readString(yml).startsWith("# ---- sample paths"));

        // A null removal set removes nothing, and a Java String array for a key the file lacks
        // must be written back as a YAML list.
        FileUtils.updateYMLFile(yml, Collections.singletonMap("searchguard.nodes_dn", new String[] {"CN=node1"}), null);
        assertEquals(List.of("CN=node1"), ((Map<?, ?>) new Yaml().load(Files.newInputStream(yml))).get("searchguard.nodes_dn"), "an array key the file did not hold yet");
    }

    @Test
    void zipsAFolderGivenByARelativePath() throws Exception {
        Files.createDirectories(dir.resolve("logs/sub"));
        Files.write(dir.resolve("logs/sub/a.txt"), Arrays.asList("entry"));
        // The path is made relative to the working directory, so zip must resolve it from there.
        String relative = Paths.get("").toAbsolutePath().relativize(dir.resolve("logs")).toString();

        assertTrue(FileUtils.zip(relative, dir.resolve("logs.zip").toString()));
        try (ZipFile zip = new ZipFile(dir.resolve("logs.zip").toFile())) {
            // Entry names are relative to the zipped folder, so the file is found as "sub/a.txt"
            // without a "logs/" prefix.
            assertEquals("entry\n", new String(zip.getInputStream(zip.getEntry("sub/a.txt")).readAllBytes()));
        }
    }

    @Test
    void replacesTheLineThatContainsTheTextAndKeepsABackUp() throws Exception {
        Path file = dir.resolve("wrapper.conf");
        Files.write(file, Arrays.asList("wrapper.java.maxmemory=1024", "wrapper.ntservice.name=es"));

        // The arguments are the backup directory, the file, the text to find and the new line. The
        // whole line containing "maxmemory" is replaced, not just the match.
        assertTrue(FileUtils.replaceInFile(dir.toString(), file.toString(), "maxmemory", "wrapper.java.maxmemory=2048"));

        assertEquals(Arrays.asList("wrapper.java.maxmemory=2048", "wrapper.ntservice.name=es"), Files.readAllLines(file));
        // The backup goes to a backUp folder under the given directory and holds the content from
        // before the change.
        assertTrue(Files.readString(dir.resolve("backUp/wrapper.conf")).contains("maxmemory=1024"));
    }
}
