/*
 * Stores pages of search hits as files on disk, one directory per blob id under the root path and
 * one file per page inside it, named by the page's decimal number. Each thread gets its own Kryo
 * instance, set up once with the constructor's options, that writes SearchHits field by field,
 * deflate-compressed, and wrapped in an AESSerializer layer when enableEncryption is true. A page
 * can be read back only by a store built with the same enableEncryption setting as the one that
 * wrote it. delete drops every page of a blob at once.
 */
package com.zoho.za.dae.rest.search.async.store;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.DeflateSerializer;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.search.SearchHits;
import org.objenesis.strategy.StdInstantiatorStrategy;

public class BlobStore implements Store<SearchHits> {

    /**
     * Kryo instances are not thread-safe, so each thread lazily builds and reuses its own copy.
     */
    private final ThreadLocal<Kryo> kryo;
    private final Path rootPath;

    public BlobStore(Path rootPath, boolean enableEncryption) {
        this.rootPath = rootPath;
        kryo = ThreadLocal.withInitial(() -> {
            Kryo kryo = new Kryo();
            // Lets Kryo create SearchHits and its nested objects without calling a no-argument
            // constructor.
            kryo.setInstantiatorStrategy(new StdInstantiatorStrategy());
            if (enableEncryption) {
                kryo.register(SearchHits.class, new AESSerializer(new DeflateSerializer(new FieldSerializer(kryo, SearchHits.class))));
            } else {
                kryo.register(SearchHits.class, new DeflateSerializer(new FieldSerializer(kryo, SearchHits.class)));
            }
            return kryo;
        });
    }

    public Path root() {
        return rootPath;
    }

    @Override
    public SearchHits read(String blobID, long page) throws IOException {
        // For blob id "abc" and page 3, this reads the file root/abc/3.
        Path path = rootPath.resolve(blobID).resolve(String.valueOf(page));
        try (Input input = new Input(Files.newInputStream(path))) {
            return kryo.get().readObject(input, SearchHits.class);
        }
    }

    @Override
    public void create(String blobID, long page, SearchHits payload) throws IOException {

        Path path = rootPath.resolve(blobID);
        // The blob's directory is created first, because newOutputStream fails when the parent
        // directory is missing. It does nothing if the directory already exists.
        Files.createDirectories(path);
        path = path.resolve(String.valueOf(page));

        // With its default options, newOutputStream creates the file or truncates it, so writing
        // the same page again replaces it.
        try (Output output = new Output(Files.newOutputStream(path))) {
            kryo.get().writeObject(output, payload);
        }
    }

    public void delete(String blobID) throws IOException {
        FileUtils.deleteDirectory(rootPath.resolve(blobID).toFile());
    }

    public boolean exist(String blobID) {
        return Files.exists(rootPath.resolve(blobID));
    }

    public boolean close(String blobID) {
        return false;
    }

}
