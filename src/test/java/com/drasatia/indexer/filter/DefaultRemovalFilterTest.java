/*
 * Filters one add element twice: a query that cannot parse must throw, then a query hitting two of
 * three docs must remove both.
 */
package com.drasatia.indexer.filter;

import static org.junit.Assert.assertEquals;

import nu.xom.Builder;
import nu.xom.Document;

import org.junit.Test;

/**
 * Each match drops the doc it lies in; a query that fails throws.
 */
public class DefaultRemovalFilterTest {

    @Test
    public void dropsTheWholeDocOfEachMatch() throws Exception {
        Document add = new Builder().build("<add><doc><field name=\"id\">a</field><field name=\"c\">x</field></doc>"
                + "<doc><field name=\"id\">b</field></doc><doc><field name=\"c\">x</field></doc></add>", null);
        try {
            new DefaultRemovalFilter("//field[").filter(add);
            org.junit.Assert.fail();
        } catch (IllegalStateException e) {
            assertEquals("Removal filter query failed: //field[", e.getMessage());
        }
        // Field c = x lies in the first and third docs, so 2 means the failed call removed
        // neither; doc b lacks c and stays.
        assertEquals(2, new DefaultRemovalFilter("//field[@name='c' and .='x']").filter(add));
        assertEquals("<add><doc><field name=\"id\">b</field></doc></add>", add.getRootElement().toXML());
    }
}
