/*
 * Clicking closeback on the tips form must close it and record the current user in
 * haos_futuretips_record only when that user has no record yet. The seed holds one record for user
 * 8.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminorgFutureTipsPluginTest extends HostCase {
    private static final String OPEN = "{\"user\": {\"id\": %d}, \"data\": {\"haos_futuretips_record\": [{\"id\": 1, \"sysuser\": 8}]},"
            + " \"open\": {\"form\": \"haos_futuretips\"}}";

    @Test
    void closingTheTipsRecordsTheUserOnce() {
        FormView tips = start(OPEN.formatted(7));
        act("{\"act\": \"click\", \"control\": \"closeback\"}");
        assertTrue(tips.isClosed());
        // User 7 had no record, so exactly one row for user 7 must now exist.
        assertEquals(1, Store.current().all("haos_futuretips_record").stream().filter(r -> r.getLong("sysuser") == 7L).count());

        FormView again = start(OPEN.formatted(8));
        act("{\"act\": \"click\", \"control\": \"closeback\"}");
        assertTrue(again.isClosed());
        // start seeds the store again, so only user 8's seeded row is present. A size of 1 shows
        // that closing as user 8 added no duplicate.
        assertEquals(1, Store.current().all("haos_futuretips_record").size());
    }
}
