package com.calvodex.log360.client.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.WebLogin;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SupportActionAPITest {

    /**
     * The admin's support page holds the community texts; the support file he creates is a zip of
     * the server's logs, named in the answer.
     */
    @Test
    void adminOpensTheSupportPageAndCreatesTheLogBundle() throws Exception {
        WebLogin admin = WebLogin.admin();
        HttpResponse<String> page = admin.get("/Support.do");
        assertTrue(page.body().contains("communityResourceBundle"), page.body());

        String zip = admin.post("/RestAPI/WC/SupportActionAPI?mTCall=createLog", "").body();
        assertTrue(zip.matches("logs_\\d{8}_\\d{6}\\.zip"), zip);
        assertTrue(new File(System.getProperty("server.dir") + "\\logs\\archive", zip).length() > 0);
    }
}
