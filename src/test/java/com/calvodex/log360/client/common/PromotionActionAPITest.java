package com.calvodex.log360.client.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.WebLogin;

import org.junit.jupiter.api.Test;

class PromotionActionAPITest {

    /** The promotion page is the one of the product asked for; another or no name gives ADAudit Plus. */
    @Test
    void promotionPageFollowsTheProductName() throws Exception {
        WebLogin browser = WebLogin.admin();
        assertTrue(browser.get("/Promotion.do?pName=EventLog+Analyzer").body().contains("<h1>Try EventLog Analyzer</h1>"));
        assertTrue(browser.get("/Promotion.do?pName=DataSecurity+Plus").body().contains("<h1>Try DataSecurity Plus</h1>"));
        assertTrue(browser.get("/Promotion.do?pName=eventlog+analyzer").body().contains("<h1>Try ADAudit Plus</h1>"));
        assertTrue(browser.get("/Promotion.do").body().contains("<h1>Try ADAudit Plus</h1>"));
    }
}
