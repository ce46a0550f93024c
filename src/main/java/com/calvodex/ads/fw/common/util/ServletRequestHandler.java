/*
 * Gathers a request's parameters into a JSONObject: REQUEST_PARAMS maps names to string values,
 * and for multipart requests REQUEST_ITEMS also holds every Part. Multipart is detected by a
 * case-insensitive prefix check on the content type; a missing content type takes the plain
 * parameter path.
 */
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.json.JSONObject;

/**
 * Reads the parameters of a request. For a multipart request, REQUEST_ITEMS holds its parts and
 * REQUEST_PARAMS the text fields; otherwise REQUEST_PARAMS holds the request parameters.
 */
public class ServletRequestHandler
{
    private ServletRequestHandler()
    {
    }

    public static JSONObject getMultipartRequestParamters(HttpServletRequest request) throws IOException, BaseStatusCode
    {
        JSONObject result = new JSONObject();
        JSONObject params = new JSONObject();
        String contentType = request.getContentType();
        // Both "multipart/form-data; boundary=x" and "Multipart/Mixed" match.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            List<Part> items = new ArrayList<>();
            try {
                for (Part part : request.getParts()) {
                    items.add(part);
                    // Only parts without a submitted file name count as text fields; file parts
                    // appear in REQUEST_ITEMS alone.
                    if (part.getSubmittedFileName() == null) {
                        try (InputStream in = part.getInputStream()) {
                            ByteArrayOutputStream value = new ByteArrayOutputStream();
                            in.transferTo(value);
                            // The whole part body is buffered and decoded as UTF-8; a repeated
                            // field name keeps the last part's value, since put replaces.
                            params.put(part.getName(), value.toString(StandardCharsets.UTF_8.name()));
                        }
                    }
                }
            } catch (ServletException | IllegalStateException e) {
                // A failing getParts, such as one over the configured size limit, becomes the
                // INVALID_REQUEST status.
                throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.INVALID_REQUEST);
            }
            // kept as the List the callers read back (put(String, Collection) would copy it into a JSONArray)
            result.put("REQUEST_ITEMS", (Object) items);
        } else {
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                // Only the first value of a repeated parameter is kept, so a=1&a=2 gives "1"; an
                // empty value array gives "".
                params.put(parameter.getKey(), parameter.getValue().length > 0 ? parameter.getValue()[0] : "");
            }
        }
        result.put("REQUEST_PARAMS", params);
        return result;
    }
}
