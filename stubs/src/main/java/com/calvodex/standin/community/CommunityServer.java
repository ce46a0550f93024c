// Stand-in for the maker's community site (the sign-in of the support page's community client),
// which can't be had: a small HTTP server on this machine that holds its users, login
// transactions and sessions in memory. Every request goes to communityAPIURL with the request data
// in the encrypted query parameter "params" (EncryptionUtil's form, keyed by params_secret); its
// requestURL names the call, and IS_PATCH_CALL makes a POST a PATCH.
//   POST   /login       data.attributes {email, password}: a login transaction, {"data":{"id":..}},
//                       or 401 {"errors":[..]} when the user or password is not the one it holds.
//   PATCH  /login/<id>  without data.attributes.otp: sends a one-time password to the user (this
//                       stand-in prints it and keeps it, sentOtp); with the otp: the session,
//                       data.attributes.post_params {sid, communityUser {EMAIL}}, or 401 errors.
//   DELETE /login/<id>  drops the transaction (204).
//   GET    /user/check, /user/signout; POST /user/system: by email and communityID (the sid),
//                       {"no":0,...} for a live session, {"no":1,"error":"Invalid Session"} else.
// Its address and secret are communityAPIURL and params_secret of home/conf/community.properties.
// Start: java -cp <classpath> com.calvodex.standin.community.CommunityServer [settings file] [users file]
// (the users file holds lines email=password).
package com.calvodex.standin.community;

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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityServer {

    private final HttpServer server;
    private final SecretKeySpec key;
    private final Properties users;
    private final Map<String, JSONObject> logins = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> sentOtps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public CommunityServer(int port, String secret, Properties users) throws Exception {
        this.users = users;
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        Properties settings = load(args.length > 0 ? args[0] : "home/conf/community.properties");
        Properties users = args.length > 1 ? load(args[1]) : new Properties();
        new CommunityServer(URI.create(settings.getProperty("communityAPIURL").trim()).getPort(), settings.getProperty("params_secret"), users).start();
        System.out.println("Community site stand-in with " + users.size() + " users");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last one-time password sent to that address, as its mailbox shows it; null if none. */
    public synchronized String sentOtp(String email) {
        return sentOtps.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        int status;
        JSONObject reply;
        try {
            JSONObject params = decrypt(exchange.getRequestURI().getRawQuery());
            String method = params.optBoolean("IS_PATCH_CALL") ? "PATCH" : exchange.getRequestMethod();
            String[] path = params.getString("requestURL").substring(1).split("/");
            synchronized (this) {
                reply = "login".equals(path[0]) ? login(method, path.length > 1 ? path[1] : null, params) : user(path[path.length - 1], params);
            }
            status = reply.has("errors") ? reply.getJSONArray("errors").getJSONObject(0).getInt("status") : reply.length() == 0 ? 204 : 200;
        } catch (Exception e) {
            reply = error(400, "Bad request: " + e);
            status = 400;
        }
        byte[] body = status == 204 ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject login(String method, String id, JSONObject params) {
        JSONObject attributes = params.has("data") ? params.getJSONObject("data").optJSONObject("attributes") : null;
        if ("POST".equals(method) && id == null) {
            String email = attributes == null ? null : attributes.optString("email", null);
            if (email == null || !attributes.optString("password").equals(users.getProperty(email))) {
                return error(401, "Invalid email or password");
            }
            id = UUID.randomUUID().toString();
            logins.put(id, new JSONObject().put("email", email));
            return resource(id, new JSONObject().put("status", "password_verified"));
        }
        JSONObject login = logins.get(id);
        if (login == null) {
            return error(404, "No login transaction " + id);
        }
        if ("DELETE".equals(method)) {
            logins.remove(id);
            return new JSONObject();
        }
        if (!"PATCH".equals(method)) {
            return error(405, method + " is not allowed on a login transaction");
        }
        String email = login.getString("email");
        if (attributes == null || !attributes.has("otp")) {
            String otp = String.format("%06d", random.nextInt(1000000));
            login.put("otp", otp);
            sentOtps.put(email, otp);
            System.out.println("Community site stand-in: one-time password for " + email + ": " + otp);
            return resource(id, new JSONObject().put("status", "otp_sent"));
        }
        if (!login.has("otp") || !login.getString("otp").equals(attributes.optString("otp"))) {
            return error(401, "Invalid one-time password");
        }
        logins.remove(id);
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, email);
        return resource(id, new JSONObject().put("status", "verified")
                .put("post_params", new JSONObject().put("sid", sid).put("communityUser", new JSONObject().put("EMAIL", email))));
    }

    private JSONObject user(String call, JSONObject params) {
        String sid = params.optString("communityID");
        String email = sessions.get(sid);
        if (email == null || !email.equals(params.optString("email", email))) {
            return new JSONObject().put("no", 1).put("error", "Invalid Session");
        }
        if ("signout".equals(call)) {
            sessions.remove(sid);
        }
        return new JSONObject().put("no", 0).put("EMAIL", email);
    }

    private JSONObject decrypt(String query) throws Exception {
        String value = null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("params=")) {
                value = URLDecoder.decode(pair.substring("params=".length()), StandardCharsets.UTF_8);
            }
        }
        byte[] message = Base64.getUrlDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(message, 12)));
        return new JSONObject(new String(cipher.doFinal(message, 12, message.length - 12), StandardCharsets.UTF_8));
    }

    private static JSONObject resource(String id, JSONObject attributes) {
        return new JSONObject().put("data", new JSONObject().put("id", id).put("type", "login").put("attributes", attributes));
    }

    private static JSONObject error(int status, String title) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("status", String.valueOf(status)).put("title", title)));
    }

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
