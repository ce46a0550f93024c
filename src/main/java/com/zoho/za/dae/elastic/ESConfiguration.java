package com.zoho.za.dae.elastic;

import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;

/**
 * How this server's node is set up: whether it joins a parent product's cluster (dae.properties
 * es.integrated), and whether it is meant to be running (its anchor file, ES/es.anchor, which the
 * node's start writes and its stop removes).
 */
public class ESConfiguration {

    public boolean isIntegrated() {
        return Boolean.parseBoolean(DAEUtils.getDAEParamValue("es.integrated", "false"));
    }

    public boolean anchorFileExists() {
        return new File(DAEUtils.daEfolderPath, "es.anchor").exists();
    }
}
