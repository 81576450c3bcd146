/*
 * Checks what closing the batch-import start page does: opened from haos_adminorgdetail, it
 * refreshes that opener before closing, and without an opener it only closes.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class OrgBatchHRImportStartEditPluginTest extends HostCase {

    @Test
    void closingStartPageRefreshesTheOpener() {
        start("{\"open\": {\"form\": \"haos_orgbatchimportstart\", \"parent\": \"haos_adminorgdetail\"}}");
        act("{\"act\": \"close\", \"form\": \"haos_orgbatchimportstart\"}");

        // The refresh is logged against the opener form, not against the start page.
        assertEquals(1, journal("[haos_adminorgdetail] operation refresh: success").size());
        assertEquals(1, journal("[haos_orgbatchimportstart] closed").size());
    }

    @Test
    void startPageWithoutOpenerJustCloses() {
        start("{\"open\": {\"form\": \"haos_orgbatchimportstart\"}}");
        act("{\"act\": \"close\"}");

        // No refresh of any form is logged when no parent was given.
        assertTrue(journal("refresh").isEmpty());
        assertEquals(1, journal("[haos_orgbatchimportstart] closed").size());
    }
}
