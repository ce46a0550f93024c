/*
 * Serves one table request end to end. The table name is looked up in ADSUITableConfigurations,
 * and if asked, the table's structure is added under STRUCTURE. The configured model class then
 * fills the rows. Any failure becomes a status on the same ResponseBuilder, so an answer is always
 * written, and its message is resolved in the request's locale.
 */
package com.calvodex.ads.fw.common.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * /servlet/GetTableData: serves a client table. The parameter "request" is the table request as
 * JSON (TABLE_NAME, STARTFROM, LIMIT, SEARCH_VALUE, FILTER_QUERY, CUSTOM_STRUCTURE...). The
 * table's ADSUITableConfigurations row names the ClientTableModel (MODEL_CLASS) that fills the
 * rows; with GET_STRUCTURE true the table's structure goes along under STRUCTURE.
 */
public class GetTableData extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			// A missing or unparsable parameter throws here, and the generic catch answers it with
			// INVALID_REQUEST.
			JSONObject requestJSON = new JSONObject(request.getParameter("request"));
			String tableName = requestJSON.getString("TABLE_NAME");
			DataObject table = DataAccess.get("ADSUITableConfigurations", new Criteria(Column.getColumn("ADSUITableConfigurations", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
			// An unconfigured table is thrown as a status code, so the first catch reports it.
			if (table.isEmpty()) {
				throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.INVALID_REQUEST);
			}
			// The flag is false when absent.
			if (requestJSON.optBoolean("GET_STRUCTURE")) {
				// The structure is keyed without the paging and search values, so every page of
				// the same table, locale and filters shares one cached structure.
				responseBuilder.addKeyPair("STRUCTURE", ClientTableStructureHandler.getTableStructure(new TableUniqueIdentifier(tableName, requestHandler.getLocale(), getStructureRequest(requestJSON))));
			}
			// The class is created through its no-argument constructor. A class that is not a
			// ClientTableModel fails the cast and is answered as INVALID_REQUEST.
			String modelClass = (String) table.getFirstValue("ADSUITableConfigurations", "MODEL_CLASS");
			((ClientTableModel) Class.forName(modelClass).getDeclaredConstructor().newInstance()).execute(requestHandler, requestJSON, responseBuilder);
		} catch (BaseStatusCode statusCode) {
			responseBuilder.setStatus(statusCode);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Table data not served", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.INVALID_REQUEST));
		}
		// Key pairs added before a failure, such as STRUCTURE, stay in the failed answer.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	private static JSONObject getStructureRequest(JSONObject requestJSON) throws Exception {
		// The request is copied through its text so that the removals below leave the request that
		// the model receives untouched.
		JSONObject structureRequest = new JSONObject(requestJSON.toString());
		structureRequest.remove("STARTFROM");
		structureRequest.remove("LIMIT");
		structureRequest.remove("SEARCH_VALUE");
		return structureRequest;
	}
}
