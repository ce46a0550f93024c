/*
 * Runs the reverse proxy listeners described by the two configuration tables and sends each
 * request on to the address CommonUtil gives for the product. getAllConfig joins every
 * configuration with its product rows. startServer builds one JDK HttpServer for a context based
 * configuration, or one per product for a port based one, and records them in RUNNING_SERVERS
 * under the CONFIG_ID string. stopServer and restart work from that map, so a configuration is
 * started again only after its entry has been removed.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reverse proxy servers that give the integrated products one entry point. ADSReverseProxyConfig
 * holds the configurations (CONFIG_ID, IS_CONTEXT_BASED, IS_ENABLED, PROTOCOL, PORT) and
 * ADSReverseProxyProductConfig the products each one serves (CONFIG_ID, PRODUCT_ID, PORT for a
 * port based configuration, CONTEXT for a context based one). A context based configuration
 * listens on its own PORT and passes /CONTEXT/... to the product; a port based one listens on each
 * product's PORT and passes everything on. The listeners speak HTTP.
 */
public class ReverseProxyHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String CONFIG_TABLE = "ADSReverseProxyConfig";
	private static final String PRODUCT_TABLE = "ADSReverseProxyProductConfig";

	/** CONFIG_ID to the listeners running for it. */
	private static final Map<String, List<HttpServer>> RUNNING_SERVERS = new ConcurrentHashMap<>();

	/**
	 * The configurations with their PRODUCT_CONFIG arrays; configId and isContextBased narrow
	 * them down when not null.
	 */
	public static JSONArray getAllConfig(Long configId, Boolean isContextBased) throws Exception {
		// With both filters null the criteria stays null and every configuration is read; when
		// both are given they are joined with AND.
		Criteria criteria = null;
		if (configId != null) {
			criteria = new Criteria(Column.getColumn(CONFIG_TABLE, "CONFIG_ID"), configId, QueryConstants.EQUAL);
		}
		if (isContextBased != null) {
			Criteria typeCriteria = new Criteria(Column.getColumn(CONFIG_TABLE, "IS_CONTEXT_BASED"), isContextBased, QueryConstants.EQUAL);
			criteria = criteria == null ? typeCriteria : criteria.and(typeCriteria);
		}
		DataObject configs = DataAccess.get(CONFIG_TABLE, criteria);
		// All product rows are read once and then filtered in memory for each configuration,
		// instead of one query per configuration.
		DataObject productConfigs = DataAccess.get(PRODUCT_TABLE, (Criteria) null);
		JSONArray allConfig = new JSONArray();
		Iterator<?> rows = configs.getRows(CONFIG_TABLE);
		while (rows.hasNext()) {
			JSONObject config = toJSON((Row) rows.next());
			JSONArray products = new JSONArray();
			Iterator<?> productRows = productConfigs.getRows(PRODUCT_TABLE, new Criteria(Column.getColumn(PRODUCT_TABLE, "CONFIG_ID"), config.get("CONFIG_ID"), QueryConstants.EQUAL));
			while (productRows.hasNext()) {
				products.put(toJSON((Row) productRows.next()));
			}
			config.put("PRODUCT_CONFIG", products);
			allConfig.put(config);
		}
		return allConfig;
	}

	/** {CONFIG: the context based configuration, or an empty object when there is none}. */
	public static JSONObject getContextBasedConfig() throws Exception {
		JSONArray configs = getAllConfig(null, true);
		// Only the first context based configuration is returned, even when several are stored.
		return new JSONObject().put("CONFIG", configs.length() > 0 ? configs.getJSONObject(0) : new JSONObject());
	}

	/** {CONFIG: the port based configurations}. */
	public static JSONObject getPortBasedConfig() throws Exception {
		return new JSONObject().put("CONFIG", getAllConfig(null, false));
	}

	/** True when some configuration is enabled. */
	public static boolean isReverseProxyConfigured() throws Exception {
		return !DataAccess.get(CONFIG_TABLE, new Criteria(Column.getColumn(CONFIG_TABLE, "IS_ENABLED"), true, QueryConstants.EQUAL)).isEmpty();
	}

	/** True when an enabled configuration listens on this protocol and port. */
	public static boolean isReverseProxyConfigured(String protocol, int port) throws Exception {
		JSONArray configs = getAllConfig(null, null);
		for (int i = 0; i < configs.length(); i++) {
			JSONObject config = configs.getJSONObject(i);
			// Protocol is compared ignoring case; a port missing from a row counts as 0 because of
			// optInt.
			if (config.optBoolean("IS_ENABLED") && protocol.equalsIgnoreCase(config.optString("PROTOCOL")) && getPorts(config).contains(port)) {
				return true;
			}
		}
		return false;
	}

	/** Starts the listeners of every enabled configuration that is not running. */
	public static void startAllEnabledServers() throws Exception {
		JSONArray configs = getAllConfig(null, null);
		for (int i = 0; i < configs.length(); i++) {
			JSONObject config = configs.getJSONObject(i);
			// RUNNING_SERVERS keys are CONFIG_ID as a string, the same form getConfigIds builds,
			// so a running configuration is skipped and none is started twice.
			if (config.optBoolean("IS_ENABLED") && !RUNNING_SERVERS.containsKey(config.optString("CONFIG_ID"))) {
				startServer(config);
			}
		}
	}

	/**
	 * A configuration that is not running has no map entry, and stopServer passes over it.
	 */
	public static void stopPortBasedServers() throws Exception {
		JSONArray configs = getAllConfig(null, false);
		for (int i = 0; i < configs.length(); i++) {
			stopServer(configs.getJSONObject(i).optString("CONFIG_ID"));
		}
	}

	/**
	 * stop(0) closes the listener without waiting for exchanges in progress. The cached thread
	 * pool each listener got in startServer is shut down here because stopping the server does not
	 * end it.
	 */
	public static void stopServer(String configId) {
		List<HttpServer> servers = RUNNING_SERVERS.remove(configId);
		if (servers != null) {
			for (HttpServer server : servers) {
				server.stop(0);
				if (server.getExecutor() instanceof ExecutorService) {
					((ExecutorService) server.getExecutor()).shutdown();
				}
			}
			LOGGER.log(Level.INFO, "Reverse proxy {0} stopped", configId);
		}
	}

	/** Stops serving the product and restarts the listeners that served it. */
	public static void removeProduct(String productId) throws Exception {
		List<String> configIds = getConfigIds(productId);
		// The configuration ids are read before the product rows are deleted, since afterwards
		// nothing links the product to them; productId must be numeric or Long.valueOf throws.
		DataAccess.delete(new Criteria(Column.getColumn(PRODUCT_TABLE, "PRODUCT_ID"), Long.valueOf(productId), QueryConstants.EQUAL));
		restart(configIds);
	}

	/** Restarts the listeners that serve the product, so that they use its current address. */
	public static void updateProduct(String productId) throws Exception {
		restart(getConfigIds(productId));
	}

	private static List<String> getConfigIds(String productId) throws Exception {
		List<String> configIds = new ArrayList<>();
		Iterator<?> rows = DataAccess.get(PRODUCT_TABLE, new Criteria(Column.getColumn(PRODUCT_TABLE, "PRODUCT_ID"), Long.valueOf(productId), QueryConstants.EQUAL)).getRows(PRODUCT_TABLE);
		while (rows.hasNext()) {
			configIds.add(String.valueOf(((Row) rows.next()).get("CONFIG_ID")));
		}
		return configIds;
	}

	private static void restart(List<String> configIds) throws Exception {
		for (String configId : configIds) {
			// Only running configurations are restarted. Each is read again so the new listeners
			// see the current product rows, and one that no longer exists stays stopped.
			if (RUNNING_SERVERS.containsKey(configId)) {
				stopServer(configId);
				JSONArray configs = getAllConfig(Long.valueOf(configId), null);
				if (configs.length() > 0) {
					startServer(configs.getJSONObject(0));
				}
			}
		}
	}

	private static List<Integer> getPorts(JSONObject config) {
		List<Integer> ports = new ArrayList<>();
		if (config.optBoolean("IS_CONTEXT_BASED")) {
			ports.add(config.optInt("PORT"));
		} else {
			JSONArray products = config.getJSONArray("PRODUCT_CONFIG");
			for (int i = 0; i < products.length(); i++) {
				ports.add(products.getJSONObject(i).optInt("PORT"));
			}
		}
		return ports;
	}

	private static void startServer(JSONObject config) {
		String configId = config.optString("CONFIG_ID");
		// A missing PROTOCOL counts as http; any other protocol is logged, and nothing is started
		// or recorded.
		if (!"http".equalsIgnoreCase(config.optString("PROTOCOL", "http"))) {
			LOGGER.log(Level.SEVERE, "Reverse proxy {0} not started: its listeners speak HTTP only", configId);
			return;
		}
		List<HttpServer> servers = new ArrayList<>();
		JSONArray products = config.getJSONArray("PRODUCT_CONFIG");
		try {
			if (config.optBoolean("IS_CONTEXT_BASED")) {
				HttpServer server = HttpServer.create(new InetSocketAddress(config.getInt("PORT")), 0);
				for (int i = 0; i < products.length(); i++) {
					JSONObject product = products.getJSONObject(i);
					// Leading slashes are stripped and one is put back, so the CONTEXT values app,
					// /app and //app all become /app; its length is the prefix that forward cuts
					// from the path.
					String context = "/" + product.getString("CONTEXT").replaceAll("^/+", "");
					Long productId = product.getLong("PRODUCT_ID");
					server.createContext(context, exchange -> forward(exchange, productId, context.length()));
				}
				servers.add(server);
			} else {
				for (int i = 0; i < products.length(); i++) {
					JSONObject product = products.getJSONObject(i);
					Long productId = product.getLong("PRODUCT_ID");
					HttpServer server = HttpServer.create(new InetSocketAddress(product.getInt("PORT")), 0);
					// Each product gets its own listener on its PORT, serving every path with
					// nothing cut off.
					server.createContext("/", exchange -> forward(exchange, productId, 0));
					servers.add(server);
				}
			}
			for (HttpServer server : servers) {
				// The executor must be set before start; each listener gets its own cached pool,
				// which stopServer later shuts down.
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			RUNNING_SERVERS.put(configId, servers);
			LOGGER.log(Level.INFO, "Reverse proxy {0} started", configId);
		} catch (IOException e) {
			// On an IOException, such as a port already in use, the listeners created so far are
			// stopped and nothing is recorded, so startAllEnabledServers tries this configuration
			// again.
			for (HttpServer server : servers) {
				server.stop(0);
			}
			LOGGER.log(Level.SEVERE, "Reverse proxy " + configId + " not started", e);
		}
	}

	/**
	 * Passes the request on to the product, the first prefixLength characters of its path cut
	 * off, and its answer back.
	 */
	private static void forward(HttpExchange exchange, Long productId, int prefixLength) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath().substring(prefixLength);
			String query = exchange.getRequestURI().getRawQuery();
			// For context /app and request /app/list?x=1, path is /list and query is x=1, giving
			// the product URL without trailing slashes plus /list?x=1. A request for /app alone
			// leaves an empty path, which gives the bare product URL. A cut path without a leading
			// slash gets one.
			String target = CommonUtil.getProductURL(productId).replaceAll("/+$", "") + (path.startsWith("/") || path.isEmpty() ? path : "/" + path) + (query != null ? "?" + query : "");
			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			// Redirects from the product go back to the client as they are and are not followed
			// here.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(exchange.getRequestMethod());
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				String name = header.getKey();
				// Host, Connection and Content-Length are left for HttpURLConnection to set on the
				// new connection; repeated header values are joined with commas.
				if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Content-Length")) {
					connection.setRequestProperty(name, String.join(",", header.getValue()));
				}
			}
			// These are set after the copy loop, so they replace any X-Forwarded headers the
			// client sent.
			connection.setRequestProperty("X-Forwarded-Host", exchange.getRequestHeaders().getFirst("Host"));
			connection.setRequestProperty("X-Forwarded-For", exchange.getRemoteAddress().getAddress().getHostAddress());
			String method = exchange.getRequestMethod();
			// Other methods (a DELETE) may carry a body too; GET and HEAD cannot pass one on.
			boolean hasBody = exchange.getRequestHeaders().containsKey("Content-Length") || exchange.getRequestHeaders().containsKey("Transfer-Encoding");
			if (method.equals("POST") || method.equals("PUT") || (hasBody && !method.equals("GET") && !method.equals("HEAD"))) {
				connection.setDoOutput(true);
				try (InputStream in = exchange.getRequestBody(); OutputStream out = connection.getOutputStream()) {
					in.transferTo(out);
				}
			}
			int status = connection.getResponseCode();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				String name = header.getKey();
				// A null key in getHeaderFields is the status line; the framing headers are
				// dropped because sendResponseHeaders sets its own.
				if (name != null && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Connection")) {
					exchange.getResponseHeaders().put(name, header.getValue());
				}
			}
			// For a status of 400 and up the body comes from getErrorStream, because
			// getInputStream throws for error codes.
			InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// Length 0 makes the response chunked with whatever body follows; -1 sends no body,
			// which is used for HEAD and when the product sent none.
			exchange.sendResponseHeaders(status, body == null || method.equals("HEAD") ? -1 : 0);
			if (body != null) {
				try (InputStream in = body; OutputStream out = exchange.getResponseBody()) {
					in.transferTo(out);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Request to product " + productId + " not passed on: " + e.getMessage());
			// Any failure while reaching the product, including a bad product URL, ends as a 502
			// with no body.
			exchange.sendResponseHeaders(502, -1);
		} finally {
			exchange.close();
		}
	}

	private static JSONObject toJSON(Row row) {
		JSONObject json = new JSONObject();
		for (Object column : row.getColumns()) {
			// org.json drops keys whose value is null, so null columns are absent from the result
			// and are read back through the opt defaults.
			json.put((String) column, row.get((String) column));
		}
		return json;
	}
}
