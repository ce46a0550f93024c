/*
 * Exercises the security-alert contact features against a SecurityContactServer started on the
 * port of Constants.getAppUrl(). The contact form goes through ContactUpdate, with or without
 * ADSAuthenticationFilter in front, and is stored in ../conf/secalt.properties. The file also
 * reflects the contact task's run, the schedule made by init, notifications fetched by product,
 * view and filter, Config's form accessors and Util.main's output. Before each test the file,
 * schedule and task are deleted and the Config singleton is cleared, so every test starts cold.
 * Requests, responses and sessions are reflection proxies that answer by method name and return
 * null for anything else.
 */
package com.zoho.me.security.alert.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Task;
import com.calvodex.ads.fw.authentication.ADSAuthenticationFilter;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.log360.server.service.CommonService;
import com.calvodex.standin.securitycontact.SecurityContactServer;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecurityAlertContactTest {

    /**
     * Relative to the tests' working directory; deleted before each test and read back by load().
     */
    private static final File SECALT = new File("../conf/secalt.properties");
    private static final String SCHEDULE = "SecurityAlertContactCollection";
    /**
     * One site serves all tests; getForms(id) returns what it received for an installation id.
     */
    private static SecurityContactServer site;

    @BeforeAll
    static void startSite() throws Exception {
        site = new SecurityContactServer(URI.create(Constants.getAppUrl()).getPort());
        site.start();
    }

    @AfterAll
    static void stopSite() {
        site.stop();
    }

    /** A cold start: no secalt.properties and no contact schedule yet, Config read afresh. */
    @BeforeEach
    void coldStart() throws Exception {
        Files.deleteIfExists(SECALT.toPath());
        DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), SCHEDULE, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), SCHEDULE, QueryConstants.EQUAL));
        // Runs after the file is gone, so the next Config.getInstance reads the cold state.
        reloadConfig();
    }

    @Test
    void contactFormIsSentThenStoredEncryptedAndASecondSendUpdatesIt() throws Exception {
        CommonService.addSecurityAdvisoryProps();
        // The email carries surrounding spaces; the site is expected to receive it trimmed.
        Map<String, String> form = Map.of("Primary_contact_email", " admin@example.org ", "Country", "India", "Organization_name", "Example");

        assertEquals("success", post(form, true));
        Properties stored = load();
        // The first successful send stores an installation_id, which keys the site's record of the
        // forms.
        String id = stored.getProperty("installation_id");
        JSONObject sent = site.getForms(id).getJSONObject("contact");
        assertEquals("admin@example.org", sent.getString("Primary_contact_email"));
        // The form has no Product field, yet the sent form carries "Log360".
        assertEquals("Log360", sent.getString("Product"));
        // The stored contact_info does not hold the email in plain text.
        assertFalse(stored.getProperty("contact_info").contains("admin@example.org"));
        assertEquals("false", stored.getProperty("update_required"));
        // Reloading makes Config decode the file just written, as after a restart.
        reloadConfig();
        assertEquals("admin@example.org", Config.getInstance().getPrimaryContact());

        assertEquals("success", post(Map.of("Primary_contact_email", "sec@example.org", "Country", "India", "Organization_name", "Example"), true));
        // A second send keeps the same installation_id, adds modified_time and replaces the site's
        // record.
        assertEquals(id, load().getProperty("installation_id"));
        assertNotNull(load().getProperty("modified_time"));
        assertEquals("sec@example.org", site.getForms(id).getJSONObject("contact").getString("Primary_contact_email"));
    }

    @Test
    void formsTheHandlerRefusesOrThatLackAFieldAreNotSent() throws Exception {
        CommonService.addSecurityAdvisoryProps();
        // Without the login filter and session the servlet replies "error".
        assertEquals("error", post(Map.of("Primary_contact_email", "a@example.org", "Country", "India", "Organization_name", "Example"), false));
        // The admin's form lacks Country and is refused too.
        assertEquals("error", post(Map.of("Primary_contact_email", "a@example.org", "Organization_name", "Example"), true));
        // Neither refused form led to an installation_id being stored.
        assertNull(load().getProperty("installation_id"));
    }

    @Test
    void theContactScheduleTaskFlagsARecollect() throws Exception {
        CommonService.addSecurityAdvisoryProps();
        // The task class is read from the TaskEngine_Task row, which coldStart deleted, so
        // addSecurityAdvisoryProps must bring it back.
        String taskClass = (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), SCHEDULE,
                QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "CLASS_NAME");

        ((Task) Class.forName(taskClass).getDeclaredConstructor().newInstance()).executeTask(null);

        // After the task runs, both the file and the in-memory Config report that a recollect is
        // needed, without a reload.
        assertEquals("true", load().getProperty("update_required"));
        assertTrue(Config.getInstance().isUpdateRequired());
    }

    @Test
    void contactScheduleIsMadeWithDefaultsWhenThereIsNoPropertiesFile() throws Exception {
        // With no properties file, init(false) still creates the schedule row.
        new SecurityAlertContact().init(false);
        assertFalse(DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), SCHEDULE, QueryConstants.EQUAL)).isEmpty());
    }

    @Test
    void notificationsAreFetchedByProductViewAndFilter() throws Exception {
        CommonService.addSecurityAdvisoryProps();
        // A per-run product name keeps notices from earlier runs out of the count.
        String product = "Product-" + System.nanoTime();
        postNotice(new JSONObject().put("Product", product).put("Severity", "High").put("Html", "<p>high</p>"));
        postNotice(new JSONObject().put("Product", product).put("Severity", "Low").put("Html", "<p>low</p>"));
        postNotice(new JSONObject().put("Product", "Other").put("Severity", "High"));

        // The JSON view returns both notices for the product, without the other product's notice,
        // without an Html_notification key and with Html stripped from each entry.
        JSONObject all = new Notification().getAllNotification(product, Constants.Notificaitons.Json_notification);
        assertEquals(2, all.getJSONArray("Json_notification").length());
        assertFalse(all.has("Html_notification"));
        assertFalse(all.getJSONArray("Json_notification").getJSONObject(0).has("Html"));

        JSONObject high = new Notification().getNotification(product, "Severity", "High", Constants.Notificaitons.Html_notification);
        // Only the High notice's Html is returned; JSONArray escapes "/" as "\/".
        assertEquals("[\"<p>high<\\/p>\"]", high.getJSONArray("Html_notification").toString());
    }

    @Test
    void formAccessorsGiveTheStoredContactAsFormValues() throws Exception {
        CommonService.addSecurityAdvisoryProps();
        Properties props = Config.getInstance().getConfig();
        // contact_info is written encrypted with CryptoUtil, as the accessors read it.
        props.setProperty("contact_info", CryptoUtil.encrypt(new JSONObject().put("Primary_contact_email", "p@example.org ")
                .put("Secondary_contact_emails", "s@example.org").put("domainip", "10.0.0.1").put("auto_upgrade", "yes").put("public_cloud", "No").toString(), 2));
        Config.getInstance().storeProperties(props);
        reloadConfig();
        Config config = Config.getInstance();

        // The trailing space is trimmed.
        assertEquals("p@example.org", config.getPrimaryContact());
        assertEquals("s@example.org", config.getSecondaryContact());
        // A field absent from the contact gives "".
        assertEquals("", config.getTelephone());
        assertEquals("10.0.0.1", config.getDomainIp());
        // auto_upgrade "yes" yields "checked" for Yes, and public_cloud "No" yields "checked" for
        // No; the other option of each pair gives "".
        assertEquals("checked", config.isAutoPatchYes());
        assertEquals("", config.isAutoPatchNo());
        assertEquals("", config.isPublicHostingYes());
        assertEquals("checked", config.isPublicHostingNo());
    }

    @Test
    void utilMainPrintsTomorrowAndItsCalendarFields() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures standard output; the finally restores the console even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Util.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // \R splits on any line break, whatever the platform.
        String[] lines = printed.toString().split("\\R");
        long ahead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lines[0]).getTime() - System.currentTimeMillis();
        // The first line must be a date about 86,400,000 ms (one day) ahead, within 5 s.
        assertTrue(Math.abs(ahead - 86400000L) < 5000, lines[0]);
        // The second line holds four numbers joined by " --- ", the first two a single digit each.
        assertTrue(lines[1].matches("\\d --- \\d --- \\d+ --- \\d+"), lines[1]);
    }

    /**
     * The contact form posted to /servlet/ContactUpdate: by the logged-in admin through the web
     * app's login filter, or straight to the servlet with no login.
     */
    private static String post(Map<String, String> form, boolean admin) throws Exception {
        // For the admin, the session answers any getAttribute with AuthObject(1L); otherwise
        // getSession gives null.
        HttpSession session = admin ? proxy(HttpSession.class, Map.of("getAttribute", new AuthObject(1L))) : null;
        Map<String, Object> answers = Map.of("getRequestURI", "/servlet/ContactUpdate", "getContextPath", "");
        // getParameter reads the form, getSession gives the session above, and the URI and context
        // path come from answers; anything else returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SecurityAlertContactTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, method, args) -> method.getName().equals("getParameter") ? form.get(args[0])
                        : method.getName().equals("getSession") ? session : answers.get(method.getName()));
        StringWriter reply = new StringWriter();
        // What the servlet writes is collected in reply and returned as the result.
        HttpServletResponse response = proxy(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(reply, true)));
        if (admin) {
            // The chain calls doPost with the test's own request and response, not the objects the
            // filter passes on.
            new ADSAuthenticationFilter().doFilter(request, response, (req, res) -> new ContactUpdate().doPost(request, response));
        } else {
            new ContactUpdate().doPost(request, response);
        }
        return reply.toString();
    }

    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(SecurityAlertContactTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> answers.get(method.getName())));
    }

    private static void postNotice(JSONObject notice) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Constants.getAppUrl() + "/notification"))
                .POST(HttpRequest.BodyPublishers.ofString(notice.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Properties load() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(SECALT)) {
            props.load(in);
        }
        return props;
    }

    /** Config is read once a process; the next getInstance reads the file again, as after a restart. */
    private static void reloadConfig() throws Exception {
        // Clears the static config field so the next getInstance builds Config again from the
        // file.
        Field config = Config.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }
}
