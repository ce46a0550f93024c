package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Calls an API of an integrated product over HTTP: a POST of the parameters (form encoded, each
 * value as its text) to the API's URL on the product's protocol, host, port and context of
 * ADSProductDetails. The answer is kept for getResponseText / getResponseJSON. A failed call
 * throws: the product is not configured ("00000001"), it has no such API
 * ("ads.restapi.error.api_not_found"), or the connection's own error.
 */
public class RestAPI {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 300000;

    private byte[] responseData = new byte[0];

    public void execute(Long productId, String apiName) throws Exception {
        execute(productId, apiName, new Properties());
    }

    public void execute(Long productId, String apiName, Properties params) throws Exception {
        responseData = getConnectionData(productId, apiName, params);
    }

    /** Calls the API at the given URL, e.g. on a product not yet stored in ADSProductDetails. */
    public void execute(Long apiId, StringBuilder url, Properties params) throws Exception {
        LOGGER.log(Level.FINE, "Executing API {0} at {1}", new Object[] { apiId, url });
        responseData = post(url.toString(), params);
    }

    public void execute(StringBuilder url, Properties params) throws Exception {
        responseData = post(url.toString(), params);
    }

    public byte[] getConnectionData(Long productId, String apiName, Properties params) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        DataObject productDetails = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
        if (productDetails.isEmpty()) {
            throw new Exception("00000001");
        }
        JSONObject api = RestAPIUtil.getAPIDetails(productId, apiName);
        if (api == null) {
            throw new Exception("ads.restapi.error.api_not_found");
        }
        Row row = productDetails.getFirstRow("ADSProductDetails");
        String context = row.get("CONTEXT") == null ? "" : (String) row.get("CONTEXT");
        StringBuilder url = CommonUtil.constructURL((String) row.get("PROTOCOL"), (String) row.get("HOST"),
                Integer.parseInt(String.valueOf(row.get("PORT"))), context, api.getString("API_URL"));
        LOGGER.log(Level.FINE, "Executing API {0} of product {1} at {2}", new Object[] { apiName, productId, url });
        return post(url.toString(), params);
    }

    public String getResponseText() {
        return new String(responseData, StandardCharsets.UTF_8);
    }

    /** The answer as a JSON object, or null when it is not one. */
    public JSONObject getResponseJSON() {
        try {
            return new JSONObject(getResponseText());
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] post(String url, Properties params) throws Exception {
        StringBuilder body = new StringBuilder();
        Properties sent = new Properties();
        sent.putAll(params);
        sent.putIfAbsent("PRODUCT_NAME", CommonUtil.getProductName());
        for (Map.Entry<Object, Object> param : sent.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
