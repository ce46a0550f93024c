/*
 * Checks that Log360Util.getProductId maps known product names to their ids and gives null for a
 * name it does not know.
 */
package com.calvodex.log360.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class Log360UtilTest {

    @Test
    void productIdIsLookedUpByNameAndUnknownNamesGiveNull() {
        assertEquals(Long.valueOf(1), Log360Util.getProductId("CalvoDex Log360"));
        assertEquals(Long.valueOf(3), Log360Util.getProductId("CalvoDex EventLog Analyzer"));
        assertNull(Log360Util.getProductId("No such product"));
    }
}
