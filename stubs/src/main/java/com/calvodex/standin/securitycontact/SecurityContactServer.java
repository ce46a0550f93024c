// Stand-in for the maker's security-contact and notification site, which can't be had: a small
// HTTP server on this machine that keeps what is posted to it in memory.
//   POST /secalt       an install's contact upload, {"forms":{"contact":{...}, ...}, "installationid"?}.
//                      A first upload (no id) gets a new installation id; an update must carry an
//                      id this server gave. Reply {"msg":"success","installationid":<id>}, or
//                      {"msg":<why not>} for an upload without a Primary_contact_email or an
//                      unknown id.
//   POST /notification a notice: a JSON object with its "Product" and any fields, "Html" its HTML.
//   GET  /notification ?Product=..&view=..[&Filter_by_field=..&Filter_by_value=..]: the product's
//                      notices whose field has that value; view Json_notification gives them
//                      without their Html, Html_notification their Html texts, All_notifications
//                      both, each under the view's name.
// Its address is url in home/conf/securitycontact.properties, the setting Constants.getAppUrl uses.
// Start: java -cp <classpath> com.calvodex.standin.securitycontact.SecurityContactServer [settings file]
package com.calvodex.standin.securitycontact;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityContactServer {

    private final Map<String, JSONObject> installations = new HashMap<>();
    private final JSONArray notices = new JSONArray();
    private final HttpServer server;

    public SecurityContactServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/secalt", exchange -> answer(exchange, "POST".equals(exchange.getRequestMethod()) ? upload(read(exchange)) : null));
        server.createContext("/notification", exchange -> answer(exchange, "POST".equals(exchange.getRequestMethod()) ? post(read(exchange))
                : notices(exchange.getRequestURI().getRawQuery())));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "home/conf/securitycontact.properties")) {
            settings.load(in);
        }
        new SecurityContactServer(URI.create(settings.getProperty("url").trim()).getPort()).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The forms last uploaded under that installation id, or null. */
    public synchronized JSONObject getForms(String installationId) {
        return installations.get(installationId);
    }

    private synchronized JSONObject upload(JSONObject request) {
        JSONObject forms = request.getJSONObject("forms");
        String id = request.optString("installationid", null);
        if (forms.optJSONObject("contact") == null || forms.getJSONObject("contact").optString("Primary_contact_email").isEmpty()) {
            return new JSONObject().put("msg", "Primary_contact_email is required");
        }
        if (id != null && !installations.containsKey(id)) {
            return new JSONObject().put("msg", "unknown installation " + id);
        }
        id = id != null ? id : UUID.randomUUID().toString();
        installations.put(id, forms);
        return new JSONObject().put("msg", "success").put("installationid", id);
    }

    private synchronized JSONObject post(JSONObject notice) {
        notices.put(notice);
        return new JSONObject().put("msg", "success");
    }

    private synchronized JSONObject notices(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String view = params.getOrDefault("view", "All_notifications");
        String field = params.get("Filter_by_field");
        JSONArray json = new JSONArray();
        JSONArray html = new JSONArray();
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            if (notice.optString("Product").equals(params.get("Product")) && (field == null || notice.optString(field).equals(params.get("Filter_by_value")))) {
                JSONObject withoutHtml = new JSONObject(notice.toString());
                withoutHtml.remove("Html");
                json.put(withoutHtml);
                html.put(notice.optString("Html"));
            }
        }
        JSONObject reply = new JSONObject();
        if (!"Html_notification".equals(view)) {
            reply.put("Json_notification", json);
        }
        if (!"Json_notification".equals(view)) {
            reply.put("Html_notification", html);
        }
        return reply;
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] body = (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 405 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
