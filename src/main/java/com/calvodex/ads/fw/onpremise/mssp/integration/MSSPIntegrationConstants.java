/*
 * String keys used by MSSP integration requests and DB sync replies.
 */
package com.calvodex.ads.fw.onpremise.mssp.integration;

public class MSSPIntegrationConstants
{
    public static final String GET_DB_SYNC_DETAILS = "GET_DB_SYNC_DETAILS";
    public static final String LAST_EVENT_ID = "LAST_EVENT_ID";
}
