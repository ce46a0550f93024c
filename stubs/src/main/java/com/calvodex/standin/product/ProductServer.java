// Stand-in for an integrated product of the suite (EventLog Analyzer, ADAudit Plus, ...): those
// products can't be had, so this small HTTP server answers the API calls that this server's
// RestAPI sends them, each answer computed from the stand-in's own state and the request.
//
// Convention (to add an API id, add one file and touch nothing else):
//   - The request's path (and its mTCall, where the API's URL has one) is looked up in the APIS
//     of conf/RestAPI.json (setting restapi.json), the same list the caller uses; that gives the
//     API id, e.g. GET_SERVER_DETAILS.
//   - The id names its handler: class com.calvodex.standin.product.api.<Id in CamelCase>, e.g.
//     GET_SERVER_DETAILS -> api.GetServerDetails, a public no-arg class implementing ApiHandler.
//   - The handler gets the stand-in's ProductState (its settings and the records it keeps) and
//     the request's parameters (query and form body); what it returns is the answer's body.
//     Handlers run one at a time, so they may change the state freely.
//   - The root path answers the product's name (its home page, which callers test for "up"); an
//     unknown path or id without a handler gets 404; a handler's exception gets 500 with
//     {"STATUS_CODE":7428,"STATUS_MESSAGE":<message>}.
//
// Start: java -cp <classpath> com.calvodex.standin.product.ProductServer [settings file]
// (default stubs/conf/productserver.properties; the port is its setting "port").
package com.calvodex.standin.product;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductServer {

    private static final Logger LOGGER = Logger.getLogger(ProductServer.class.getName());

    private final ProductState state;
    private final JSONArray apis;
    private final HttpServer server;

    public ProductServer(Properties settings) throws IOException {
        state = new ProductState(settings);
        apis = new JSONObject(new String(Files.readAllBytes(Paths.get(settings.getProperty("restapi.json", "home/conf/RestAPI.json"))),
                StandardCharsets.UTF_8)).getJSONArray("APIS");
        server = HttpServer.create(new InetSocketAddress(settings.getProperty("host", "127.0.0.1"), Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext("/", this::answer);
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/conf/productserver.properties")) {
            settings.load(in);
        }
        new ProductServer(settings).start();
    }

    public ProductState getState() {
        return state;
    }

    public void start() {
        server.start();
        LOGGER.log(Level.INFO, "Stand-in product {0} listening on port {1}",
                new Object[] { state.setting("product.name"), String.valueOf(server.getAddress().getPort()) });
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = new HashMap<>();
            readParams(exchange.getRequestURI().getRawQuery(), params);
            readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String apiId = getApiId(exchange.getRequestURI().getPath(), params.get("mTCall"));
            ApiHandler handler = apiId == null ? null : getHandler(apiId);
            if (handler == null && exchange.getRequestURI().getPath().equals("/")) {
                body = String.valueOf(state.setting("product.name"));
            } else if (handler == null) {
                status = 404;
                body = new JSONObject().put("STATUS_MESSAGE", "No API at " + exchange.getRequestURI()).toString();
            } else {
                synchronized (state) {
                    body = handler.answer(state, params);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Request " + exchange.getRequestURI() + " failed", e);
            status = 500;
            body = new JSONObject().put("STATUS_CODE", 7428).put("STATUS_MESSAGE", String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readParams(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            params.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
    }

    /** The id of the API whose URL is the path (with the same mTCall, where its URL names one). */
    private String getApiId(String path, String mTCall) {
        for (int i = 0; i < apis.length(); i++) {
            String[] url = apis.getJSONObject(i).getString("API_URL").split("\\?mTCall=");
            if (url[0].equals(path) && (url.length == 1 || url[1].equals(mTCall))) {
                return apis.getJSONObject(i).getString("API_NAME");
            }
        }
        return null;
    }

    private static ApiHandler getHandler(String apiId) throws ReflectiveOperationException {
        StringBuilder className = new StringBuilder(ProductServer.class.getPackageName()).append(".api.");
        for (String word : apiId.toLowerCase(Locale.ROOT).split("_")) {
            className.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        try {
            return (ApiHandler) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
