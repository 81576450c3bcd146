/*
 * Checks the flat mobile admin-org list. Opened with query level 2, it yields three current orgs
 * as JSON rows in a fixed order, and a search text then narrows the rows to one.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture;

class AdminOrgFlatMobListPluginTest extends AdminOrgTreeFixture {

    @Test
    void listsCurrentOrgsUpToTheLevelAndSearches() {
        // The rows are compared as exact JSON strings in order, so each row's id, name, number and
        // nodbstrfield text must all match, and so must the row order.
        open("{\"form\": \"haos_adminorgmoblist\", \"params\": {\"query_level\": 2}}");
        assertEquals(List.of("{\"id\":100,\"name\":\"集团\",\"number\":\"G\",\"nodbstrfield\":\"\"}",
                "{\"id\":200,\"name\":\"华东公司\",\"number\":\"E\",\"nodbstrfield\":\"集团\"}",
                "{\"id\":300,\"name\":\"华南公司\",\"number\":\"S\",\"nodbstrfield\":\"华南公司\"}"), lastRows("haos_adminorgmoblist"));

        // Only one of the three listed names contains the search text, so a single row remains.
        act("{\"act\": \"search\", \"text\": \"华南\"}");
        assertEquals(1, lastRows("haos_adminorgmoblist").size());
    }
}
