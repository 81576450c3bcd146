/*
 * Checks the permission-limited org picker opened as a lookup from the org detail form. With 200
 * and its subordinates granted, the list starts with the enabled orgs 200, 210 and 220. Setting
 * isshowdisabled adds disabled 230 to the tree, and picking 210 and 230 returns both ids to the
 * parent. An unparseable searchdate parameter aborts the open.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class AdminOrgPermTreeListF7PluginTest extends AdminOrgTreeFixture {
    private static final String F7 = "haos_adminorgf7";

    @Test
    void picksAmongPermittedEnabledOrgsAndDisabledOnRequest() {
        open("{\"form\": \"haos_adminorgf7\", \"parent\": \"haos_adminorgdetail\", \"lookUp\": true}",
                "{\"org\": 200, \"containssub\": true}");
        assertEquals(List.of("{\"id\":200,\"number\":\"E\",\"name\":\"华东公司\",\"parentorg.name\":\"集团\",\"fullname\":\"\"}",
                "{\"id\":210,\"number\":\"E1\",\"name\":\"财务部\",\"parentorg.name\":\"华东公司\",\"fullname\":\"集团_华东公司_财务部\"}",
                "{\"id\":220,\"number\":\"E2\",\"name\":\"人事部\",\"parentorg.name\":\"华东公司\",\"fullname\":\"\"}"), lastRows(F7));

        act("{\"act\": \"set\", \"field\": \"isshowdisabled\", \"value\": true}");
        // Disabled nodes carry the [已停用] suffix in the tree journal, at the same depth as their
        // enabled siblings.
        assertEquals(1, journal("      230 旧部门 [已停用]").size());
        act("{\"act\": \"node\", \"node\": \"200\"}");
        act("{\"act\": \"pick\", \"rows\": [210, 230]}");
        assertEquals(List.of("[haos_adminorgf7] return to parent: selected rows [210, 230]"), journal("return to parent"));
    }

    @Test
    void unreadableSearchDateStopsTheLookup() {
        KDBizException e = assertThrows(KDBizException.class, () -> open(
                "{\"form\": \"haos_adminorgf7\", \"lookUp\": true, \"params\": {\"searchdate\": \"2024-13-45x\"}}"));
        // The message is the date parser's own, with the offending text quoted.
        assertEquals("Unparseable date: \"2024-13-45x\"", e.getMessage());
    }
}
