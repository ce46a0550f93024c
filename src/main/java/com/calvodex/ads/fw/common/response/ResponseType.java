package com.calvodex.ads.fw.common.response;

/**
 * Content types a client request handler can answer with.
 */
public enum ResponseType {
    APPLICATIONJSON("application/json");

    private final String responseType;

    ResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }
}
