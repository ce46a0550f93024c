// Stand-in for the maker's patch agent, run as a task of the task engine. Its settings are
// <server.home>/conf/deltaagent.properties: patch.source, the URL of a list of patches (one a line:
// name,version,archive URL relative to the list; no source, no patches), and the product's
// plug-ins input.provider, versioning, validator and proxy.provider. Of the patches the validator
// keeps, those made for this version (PatchType SAME) that the product consents to, in version
// order, are fetched through the proxy into <home>/Patch/agent and installed by the update manager,
// at the time the product names (now for none).
package com.zoho.delta.agent;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.util.ProxyProperties;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.Versioning;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PatchInstallerTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(PatchInstallerTask.class.getName());

    public PatchInstallerTask() {
    }

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            runAgent();
        } catch (Exception e) {
            throw new TaskExecutionException("Patch agent failed", e);
        }
    }

    @Override
    public void stopTask() {
        LOGGER.info("Patch agent stopped");
    }

    private void runAgent() throws Exception {
        String home = System.getProperty("server.home", "..");
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "deltaagent.properties"))) {
            conf.load(in);
        }
        String source = conf.getProperty("patch.source", "").trim();
        AgentInputProvider input = (AgentInputProvider) create(conf, "input.provider");
        if (source.isEmpty() || input.haltAgent()) {
            LOGGER.info("Patch agent: no patch source, or halted by the product");
            return;
        }
        Versioning versioning = (Versioning) create(conf, "versioning");
        ProxyProperties proxy = ((ProxyProvider) create(conf, "proxy.provider")).getProxyProperties();
        URL list = new URL(source);
        List<PatchInfo> found = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(list, proxy, input).getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                String[] fields = line.trim().split("\\s*,\\s*");
                if (fields.length == 3) {
                    found.add(new PatchInfo(fields[0], fields[1], new URL(list, fields[2])));
                }
            }
        }
        List<PatchInfo> patches = new ArrayList<>();
        for (PatchInfo patch : ((PatchInfoValidator) create(conf, "validator")).getValidPatches(found)) {
            if (versioning.getPatchType(patch.getVersion()) != PatchType.SAME) {
                LOGGER.log(Level.INFO, "Patch {0} is not for {1} {2}", new Object[] {patch, versioning.name(), versioning.version()});
            } else if (!input.getEULAConsentForPatch(patch) || !input.getSelfSignedPatchConsent(patch)) {
                LOGGER.log(Level.INFO, "Patch {0}: the product declined its licence or its signature", patch);
            } else {
                patches.add(patch);
            }
        }
        if (patches.isEmpty() || !input.getHotswapConsent(patches)) {
            LOGGER.log(Level.INFO, "Patch agent: nothing to install of {0}", found);
            return;
        }
        LocalDateTime at = input.getScheduleTime(LocalDateTime.now(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        if (at != null && at.isAfter(LocalDateTime.now())) {
            LOGGER.log(Level.INFO, "Patch agent: installation put off to {0}", at);
            return;
        }
        patches.sort((a, b) -> versioning.compare(a.getVersion(), b.getVersion()));
        File folder = new File(home, "Patch" + File.separator + "agent");
        Files.createDirectories(folder.toPath());
        for (PatchInfo patch : patches) {
            File archive = new File(folder, patch.getName() + ".zip");
            try (InputStream in = open(patch.getLocation(), proxy, input).getInputStream()) {
                Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (!UpdateManager.installPatch(archive)) {
                LOGGER.log(Level.WARNING, "Patch {0} was not installed; the agent stops", patch);
                return;
            }
        }
    }

    private static Object create(Properties conf, String key) throws ReflectiveOperationException {
        return Class.forName(conf.getProperty(key).trim()).getDeclaredConstructor().newInstance();
    }

    private static URLConnection open(URL url, ProxyProperties proxy, AgentInputProvider input) throws Exception {
        URLConnection connection = proxy == null ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getProxyAddress(), Integer.parseInt(proxy.getProxyPort()))));
        if (proxy != null && proxy.getProxyUserName() != null && !proxy.getProxyUserName().isEmpty() && connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxy.getProxyUserName(), String.valueOf(proxy.getProxyPass()).toCharArray());
                }
            });
        }
        if (connection instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {consentingTrustManager(input)}, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }
        return connection;
    }

    /** Trusts what the JVM trusts, and a certificate it does not when the product consents to it. */
    private static X509TrustManager consentingTrustManager(AgentInputProvider input) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager standard = (X509TrustManager) factory.getTrustManagers()[0];
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                standard.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    standard.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (!input.getConsentForImportCertificate(chain[0])) {
                        throw e;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return standard.getAcceptedIssuers();
            }
        };
    }
}
