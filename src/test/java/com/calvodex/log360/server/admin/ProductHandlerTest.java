package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.Tasks;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class ProductHandlerTest {

    @Test
    void meTrackSwitchHoldsAndResumesTheUsageSchedule() throws Exception {
        try {
            ProductHandler.updateMeTrack(setting("false"));
            assertFalse(Tasks.runNow("METrack"), "switched off: the scheduler passes the run over");
        } finally {
            ProductHandler.updateMeTrack(setting("true"));
        }
        assertTrue(Tasks.runNow("METrack"));
    }

    private static HttpServletRequest setting(String enableMeTrack) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") && "ENABLE_METRACK".equals(args[0]) ? enableMeTrack : null);
    }
}
