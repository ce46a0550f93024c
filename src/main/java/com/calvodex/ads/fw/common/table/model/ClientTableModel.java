package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import org.json.JSONObject;

/**
 * Serves the rows of a client table. The request carries TABLE_NAME, paging (STARTFROM, LIMIT),
 * search and filter values and CUSTOM_STRUCTURE; the rows and the total count go into the
 * response builder.
 */
public abstract class ClientTableModel {

	public abstract void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws Exception;
}
