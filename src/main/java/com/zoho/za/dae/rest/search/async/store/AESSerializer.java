/*
 * Wraps another Kryo serializer: its output is Base64-encoded, encrypted with the SEARCH_RESULTS
 * key and written as one Kryo string, and read reverses those steps in the opposite order.
 */
package com.zoho.za.dae.rest.search.async.store;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Writes what the wrapped serializer writes, encrypted with the store's key (CryptoUtil,
 * SEARCH_RESULTS), and reads it back.
 */
public class AESSerializer<T> extends Serializer<T> {

    private static final String KEY = "SEARCH_RESULTS";
    private final Serializer<T> serializer;

    public AESSerializer(Serializer<T> serializer) {
        this.serializer = serializer;
    }

    @Override
    public void write(Kryo kryo, Output output, T object) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Closing the inner Output flushes its buffer into the byte stream, so toByteArray must
        // come after this block.
        try (Output inner = new Output(plain)) {
            serializer.write(kryo, inner, object);
        }
        output.writeString(CryptoUtil.encrypt(Base64.getEncoder().encodeToString(plain.toByteArray()), KEY));
    }

    @Override
    public T read(Kryo kryo, Input input, Class<T> type) {
        // The order is decrypt, then Base64-decode, then the wrapped read, which mirrors write
        // step for step.
        byte[] plain = Base64.getDecoder().decode(CryptoUtil.decrypt(input.readString(), KEY));
        try (Input inner = new Input(plain)) {
            return serializer.read(kryo, inner, type);
        }
    }
}
