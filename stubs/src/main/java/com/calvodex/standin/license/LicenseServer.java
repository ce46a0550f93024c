// Stand-in for the maker's MSSP licence server (licence registration, access tokens and
// sub-licences), which can't be had. It refuses every request: a GET (the product's reachability
// test) is answered, a POST (any licence API) gets 403 with {"Code":"0","ResponseCode":"0",
// "Message":...}, the fields the product reads for the outcome. Rows of FwMSSPLicenseParams point
// the product at it (LICENSE_SERVER_URL).
//   java com.calvodex.standin.license.LicenseServer [port]   (default 8411, on 127.0.0.1)
package com.calvodex.standin.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LicenseServer {

    private final HttpServer server;
    private volatile String lastRequest;

    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
    }

    public static void main(String[] args) throws IOException {
        new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8411).start();
        System.out.println("Licence server stand-in on 127.0.0.1, refusing every request");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The body of the last request it refused, as the product sent it. */
    public String getLastRequest() {
        return lastRequest;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean isGet = "GET".equalsIgnoreCase(exchange.getRequestMethod());
        String body = isGet ? "Licence server" : new JSONObject().put("Code", "0").put("ResponseCode", "0")
                .put("Message", "Refused: this licence server registers no licence and issues no token or sub-licence").toString();
        if (!isGet) {
            lastRequest = request;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", isGet ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(isGet ? 200 : 403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
