/*
 * Checks that HelpContextResponseHeaderValve turns its comma-separated key and value settings into
 * response headers and then hands the request to the next valve.
 */
package com.calvodex.log360.server.valves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.junit.jupiter.api.Test;

class HelpContextResponseHeaderValveTest {

    @Test
    void addsConfiguredHeadersAndCallsNextValve() throws Exception {
        HelpContextResponseHeaderValve valve = new HelpContextResponseHeaderValve();
        // Keys and values pair by position: X-Help-Context gets "admin" and X-Help-Url gets
        // "/help/admin.html".
        valve.setHeaderKeys("X-Help-Context,X-Help-Url");
        valve.setHeaderValues("admin,/help/admin.html");
        // A one-element array lets the anonymous next valve record that it was called.
        boolean[] nextCalled = {false};
        valve.setNext(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) {
                nextCalled[0] = true;
            }
        });
        Response response = new Response();
        // The catalina Response is given a coyote response to hold the headers that are set and
        // read back.
        response.setCoyoteResponse(new org.apache.coyote.Response());

        // The request is null, so adding the headers must not depend on it.
        valve.invoke(null, response);

        assertEquals("admin", response.getHeader("X-Help-Context"));
        assertEquals("/help/admin.html", response.getHeader("X-Help-Url"));
        assertTrue(nextCalled[0]);
    }
}
