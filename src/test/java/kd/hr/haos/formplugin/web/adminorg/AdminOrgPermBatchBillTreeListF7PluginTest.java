/*
 * Checks the batch change-bill org picker, which takes its permissions from grants on the
 * homs_orgbatchchgbill entity and not from grants on the org entity. With 210 and
 * 300-with-subordinates granted on the bill, the tree shows 100 over 200 over 210, plus 300, and
 * the list holds just 210 and 300. With only an org-entity grant, the tree has no root and the
 * list is empty.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdminOrgPermBatchBillTreeListF7PluginTest extends AdminOrgTreeFixture {
    /**
     * Every test opens the picker as a lookup from the change bill, with queryDate passed as the
     * string 0.
     */
    private static final String OPEN = "{\"form\": \"haos_adminorgbatchf7\", \"parent\": \"homs_orgbatchchgbill\", "
            + "\"lookUp\": true, \"params\": {\"queryDate\": \"0\"}}";

    @Test
    void showsOrgsPermittedOnTheChangeBillOnly() {
        open(OPEN, "{\"entity\": \"homs_orgbatchchgbill\", \"org\": 210}",
                "{\"entity\": \"homs_orgbatchchgbill\", \"org\": 300, \"containssub\": true}",
                "{\"entity\": \"haos_adminorgdetail\", \"allorg\": true}");
        // Ancestors 100 and 200 appear only as tree context; the list rows stay limited to the two
        // granted orgs.
        assertEquals(1, journal("tree:\n    100 集团\n      200 华东公司\n        210 财务部\n      300 华南公司").size());
        assertEquals(List.of("{\"id\":210,\"number\":\"E1\",\"name\":\"财务部\",\"parentorg.name\":\"华东公司\",\"fullname\":\"集团_华东公司_财务部\"}",
                "{\"id\":300,\"number\":\"S\",\"name\":\"华南公司\",\"parentorg.name\":\"集团\",\"fullname\":\"\"}"),
                lastRows("haos_adminorgbatchf7"));
    }

    @Test
    void noPermissionOnTheChangeBillShowsNothing() {
        open(OPEN, "{\"entity\": \"haos_adminorgdetail\", \"allorg\": true}");
        assertEquals(1, journal("tree: no root").size());
        assertTrue(lastRows("haos_adminorgbatchf7").isEmpty());
    }
}
