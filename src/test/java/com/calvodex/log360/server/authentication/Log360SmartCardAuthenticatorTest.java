/*
 * Runs an embedded Tomcat that serves the web app over TLS, then logs in at /j_security_check with
 * authType=smartcard using java.net.http clients that either present the user certificate or
 * present none. The setup order matters. First keytool builds the CA and user keystores in a temp
 * directory. Next the CA certificate is exported under server.home so that the smart-card row can
 * name it. Then the domain row, the smart-card row and a technician for jdoe are stored, and only
 * after that is the server started. The static fields carry the temp directory, the CA file and
 * the server from the @BeforeAll setup to the tests and to the @AfterAll cleanup.
 */
package com.calvodex.log360.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Smart-card login on the web app behind a TLS connector that asks for client certificates (as
 * the README's smart-card connector does), with certificates made by keytool: a CA, which also
 * serves as the server's certificate, and a user certificate it issued for jdoe@example.test.
 */
class Log360SmartCardAuthenticatorTest {

    private static final String DOMAIN = "example.test";
    private static final String USER = "jdoe";
    /**
     * Every keytool call gets this as -storepass, and it also opens the Tomcat key and trust
     * stores and the client's PKCS12 loads.
     */
    private static final String PASSWORD = "changeit";
    /**
     * This is keytool's working directory, so relative names such as ca.p12 and user.csr resolve
     * inside it.
     */
    private static Path dir;
    private static File caFile;
    private static Tomcat tomcat;

    @BeforeAll
    static void startWebApp() throws Exception {
        // The temp directory also serves as Tomcat's base dir, so the keystores and the server's
        // work files stay together.
        dir = Files.createTempDirectory("smartcard");
        // The CA key pair is self-signed with basic constraints set to CA (bc:c). Its SAN
        // dns:localhost lets the client's hostname check pass, because this same certificate is
        // the server's and url() always uses localhost.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=localhost", "-ext", "bc:c", "-ext", "SAN=dns:localhost", "-keystore", "ca.p12");
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "user", "-dname", "CN=John Doe", "-keystore", "user.p12");
        keytool("-certreq", "-alias", "user", "-keystore", "user.p12", "-file", "user.csr");
        keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "user.csr", "-outfile", "user.cer", "-ext", "SAN=email:" + USER + "@" + DOMAIN);
        // The certificate goes under server.home/certificates, and only its file name is stored in
        // ADSSmartCardDetails.
        caFile = new File(System.getProperty("server.home"), "certificates/smartcard-test-ca.cer");
        // A fresh server home may not have the certificates directory yet, and keytool writes the
        // export file without creating it.
        caFile.getParentFile().mkdirs();
        keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", caFile.getAbsolutePath());
        // trust.p12 holds just the CA. The connector uses it to accept the user certificate, and
        // the client uses it to accept the server certificate.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", caFile.getAbsolutePath(), "-keystore", "trust.p12");
        // keytool accepts a signed certificate for an existing key alias only if it can build the
        // chain to a trusted certificate, so the CA must be in user.p12 before user.cer is
        // imported.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", caFile.getAbsolutePath(), "-keystore", "user.p12");
        keytool("-importcert", "-alias", "user", "-file", "user.cer", "-keystore", "user.p12");

        // Rows from an earlier run that stopped before cleanup are removed first, so the adds
        // below don't meet existing rows.
        deleteTestRows();
        WritableDataObject rows = new WritableDataObject();
        Row domain = new Row("ADSDomainConfiguration");
        domain.set("DOMAIN_NAME", DOMAIN);
        domain.set("DOMAIN_FLAT_NAME", "EXAMPLE");
        domain.set("DOMAIN_DNS_NAME", DOMAIN);
        rows.addRow(domain);
        Row smartCard = new Row("ADSSmartCardDetails");
        smartCard.set("CERTIFICATE_FILE_NAME", caFile.getName());
        smartCard.set("MAPPING_ATTRIBUTE", "EMAIL");
        smartCard.set("IS_ENABLED", true);
        smartCard.set("MODIFIED_TIME", 0L);
        rows.addRow(smartCard);
        // A single DataAccess.add writes both the domain row and the smart-card row.
        DataAccess.add(rows);
        JSONObject technician = new JSONObject().put("userDetails", new JSONArray().put(new JSONObject().put("userList", new JSONArray().put(USER)).put("DOMAIN_NAME", DOMAIN)));
        // A STATUS_CODE of 0 from addTechnician is taken as success. Any other value stops the
        // setup before the server starts.
        assertEquals(0, CentralisedTechnicianHandler.getInstance().addTechnician(technician, null).getInt("STATUS_CODE"));

        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.toString());
        Connector connector = new Connector();
        // Port 0 lets the operating system choose a free port, and url() reads the bound port back
        // through getLocalPort once the server is running.
        connector.setPort(0);
        connector.setSecure(true);
        connector.setScheme("https");
        // clientAuth=want makes the handshake succeed with or without a client certificate. This
        // lets the no-certificate test reach the app and get its JSON refusal instead of a failed
        // TLS handshake.
        for (String[] property : new String[][] {{"SSLEnabled", "true"}, {"keystoreFile", dir.resolve("ca.p12").toString()}, {"keystorePass", PASSWORD},
                {"truststoreFile", dir.resolve("trust.p12").toString()}, {"truststorePass", PASSWORD}, {"clientAuth", "want"}}) {
            connector.setProperty(property[0], property[1]);
        }
        tomcat.setConnector(connector);
        // The web app is mounted at the root context from server.home/webapps/ads.
        Context context = tomcat.addWebapp(tomcat.getHost(), "", new File(System.getProperty("server.home"), "webapps/ads").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // start() blocks until the connector is bound, so the tests can read the port at once.
        tomcat.start();
    }

    @AfterAll
    static void stopWebApp() throws Exception {
        // The server is stopped and destroyed before the rows it may read are deleted.
        tomcat.stop();
        tomcat.destroy();
        deleteTestRows();
        Files.deleteIfExists(caFile.toPath());
    }

    /** The holder of a certificate the configured CA issued logs in as the user it names. */
    @Test
    void certificateOfTheConfiguredCALogsItsUserIn() throws Exception {
        // The CookieManager in client() keeps the session cookie from the login response for the
        // GETs that follow.
        HttpClient client = client(true);
        HttpResponse<String> login = post(client, "authType=smartcard");
        // The response body is the failure message, so a refused login shows the server's reason.
        assertEquals(302, login.statusCode(), login.body());
        assertTrue(login.headers().firstValue("Location").orElse("").endsWith("/Home.do"));
        // Once logged in, /Home.do redirects on to /AppsHome.do. Each get() is a new request sent
        // with the same session cookie.
        assertEquals(302, get(client, "/Home.do").statusCode());
        assertTrue(get(client, "/Home.do").headers().firstValue("Location").orElse("").endsWith("/AppsHome.do"));
    }

    /** Without a certificate, or while smart-card login is off, the login is refused with its reason. */
    @Test
    void loginWithoutCertificateOrWhileDisabledIsRefused() throws Exception {
        // The client without key managers offers no certificate, which clientAuth=want still
        // accepts at the TLS level.
        HttpResponse<String> noCertificate = post(client(false), "authType=smartcard");
        assertEquals(401, noCertificate.statusCode());
        assertEquals("The logon with the smart card failed.", new JSONObject(noCertificate.body()).getString("eSTATUS"));
        // The finally block switches the row back on, because JUnit does not fix the order of
        // tests and the other test needs it enabled.
        setEnabled(false);
        try {
            HttpResponse<String> disabled = post(client(true), "authType=smartcard");
            assertEquals("Smart card logon is disabled.", new JSONObject(disabled.body()).getString("eSTATUS"));
        } finally {
            setEnabled(true);
        }
    }

    /**
     * setEnabled finds the smart-card row by the CA file name, flips IS_ENABLED and writes the
     * change with DataAccess.update.
     */
    private static void setEnabled(boolean enabled) throws Exception {
        var details = DataAccess.get("ADSSmartCardDetails", new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), caFile.getName(), QueryConstants.EQUAL));
        Row row = details.getFirstRow("ADSSmartCardDetails");
        row.set("IS_ENABLED", enabled);
        details.updateRow(row);
        DataAccess.update(details);
    }

    /**
     * The certificate name is the literal that caFile.getName() returns. The technician is removed
     * by deleting the AaaUser of the first AaaLogin row in DOMAIN, and nothing is deleted when no
     * such login exists.
     */
    private static void deleteTestRows() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), "smartcard-test-ca.cer", QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), DOMAIN, QueryConstants.EQUAL));
        var login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), DOMAIN, QueryConstants.EQUAL));
        if (!login.isEmpty()) {
            DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), login.getFirstRow("AaaLogin").get("USER_ID"), QueryConstants.EQUAL));
        }
    }

    /**
     * keytool runs from the running JDK's java.home with the shared store password and stderr
     * merged into stdout. All output is read before waitFor so the process can't stall on a full
     * pipe, and a non-zero exit fails with that output as the message.
     */
    private static void keytool(String... arguments) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", PASSWORD));
        command.addAll(java.util.List.of(arguments));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    /** A client that trusts the CA and, with a certificate, presents the user's. */
    private static HttpClient client(boolean withCertificate) throws Exception {
        KeyStore trust = load("trust.p12");
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Without a certificate the key manager factory is initialised with a null keystore, and
        // its managers are then left unused on the next line.
        keyManagers.init(withCertificate ? load("user.p12") : null, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Passing null key managers gives the context no client key, so the server's certificate
        // request gets no certificate in reply.
        ssl.init(withCertificate ? keyManagers.getKeyManagers() : null, trustManagers.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
    }

    /**
     * load opens a PKCS12 store from the temp directory with the shared password.
     */
    private static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve(name).toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /**
     * post sends the form body url-encoded to the container's form-login endpoint. Callers pass
     * fields that are already encoded, such as authType=smartcard.
     */
    private static HttpResponse<String> post(HttpClient client, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(url("/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(url(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The host is localhost to match the server certificate's SAN, and the port is the one the OS
     * assigned to the connector.
     */
    private static URI url(String path) {
        return URI.create("https://localhost:" + tomcat.getConnector().getLocalPort() + path);
    }
}
