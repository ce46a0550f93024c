package com.zoho.za.commons.data;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A JSON record handed to the indexer as it stands: it is sent to Elasticsearch as its raw JSON
 * bytes.
 */
public class DAEJSONObject extends JSONObject {

    public byte[] toByteArray() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }
}
