/*
 * Feeds ADSMeTrackerFilter requests that look like product launches and checks the per-product
 * counts it writes to ADSProductUsageTracking. Each request is a dynamic proxy of
 * HttpServletRequest, the chain is a lambda that does nothing, and the response is null, so only
 * the filter's own counting runs. The product name carries a nanoTime suffix, and the finally
 * block deletes that product's row.
 */
package com.calvodex.log360.server.metrack.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** Product launches counted by the tracker behind the filter, written every fifth launch. */
class ADSMeTrackerFilterTest {

    @Test
    void productLaunchesAreCountedPerProductAndInitiator() throws Exception {
        String product = "Product " + System.nanoTime();
        ADSMeTrackerFilter filter = new ADSMeTrackerFilter();
        filter.init(null);
        Criteria criteria = new Criteria(Column.getColumn("ADSProductUsageTracking", "PRODUCT_NAME"), product, QueryConstants.EQUAL);
        try {
            // Four launches stay below the five that trigger a write, so no row exists yet.
            for (int i = 0; i < 4; i++) {
                filter.doFilter(launch(product, "jumpTo"), null, (request, response) -> { });
            }
            assertNull(DataAccess.get("ADSProductUsageTracking", criteria).getFirstRow("ADSProductUsageTracking"), "buffered below five");
            // The fifth jumpTo launch brings the jumpTo count to 5 and writes it. Five appsPane
            // launches then bring that column to 5 as well.
            filter.doFilter(launch(product, "jumpTo"), null, (request, response) -> { });
            for (int i = 0; i < 5; i++) {
                filter.doFilter(launch(product, "appsPane"), null, (request, response) -> { });
            }
            Row counts = DataAccess.get("ADSProductUsageTracking", criteria).getFirstRow("ADSProductUsageTracking");
            assertEquals(5L, counts.get("JUMPTO_USAGE_COUNT"));
            assertEquals(5L, counts.get("APPSPANE_USAGE_COUNT"));
        } finally {
            DataAccess.delete(criteria);
        }
    }

    /** A product's server-status call under /JumpToAction, as a launch makes it. */
    private static HttpServletRequest launch(String product, String initiator) {
        // The proxy answers getRequestURI with the jump-to path and getParameter from this map.
        // Any other method returns null, which would throw if the filter called a method with a
        // primitive return type.
        Map<String, String> parameters = Map.of("mTCall", "getServerStatus", "initiator", initiator, "PRODUCT_NAME", product);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRequestURI") ? "/JumpToAction.do"
                        : method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
    }
}
