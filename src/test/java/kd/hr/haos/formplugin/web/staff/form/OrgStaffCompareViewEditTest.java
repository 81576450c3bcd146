/*
 * Checks the form that lists organisations changed by a sync. It receives a compareResult JSON
 * list as a show parameter. Each entry becomes a row with its use org and change type, and a hint
 * shows how many entries there are. An empty list leaves both the rows and the hint untouched.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffCompareViewEditTest extends HostCase {
    /**
     * The list text is encoded again with fastjson, so it arrives inside params as a JSON string
     * and not as an array.
     */
    private static FormView open(String compareResult) {
        return start("""
                {"data": {"haos_adminorgdetail": [{"id": 1002, "boid": 1002, "name": "人力部"}, {"id": 1003, "boid": 1003, "name": "财务部"}],
                  "haos_staffchangetype": [{"id": 1010, "name": "新增组织"}, {"id": 1020, "name": "停用组织"}]},
                 "open": {"form": "haos_staffcompareview", "params": {"compareResult": %s}}}""".formatted(
                com.alibaba.fastjson.JSON.toJSONString(compareResult)));
    }

    @Test
    void eachChangedOrgBecomesARowAndTheHintCountsThem() {
        // Two entries give the count 2 in the hint. Row 1 resolves org 1003 and change type 1020
        // to their names.
        FormView form = open("[{\"adminOrgId\":1002,\"changeTypeId\":1010},{\"adminOrgId\":1003,\"changeTypeId\":1020}]");
        assertEquals("本次同步组织发生变动（变动个数：2），请及时维护组织编制及上级组织总编制。", form.getControlState("hintap1", "content"));
        assertEquals("财务部", form.getModel().getEntryEntity("entryentity").get(1).getString("useorg.name"));
        assertEquals("停用组织", form.getModel().getEntryEntity("entryentity").get(1).getString("changetype.name"));
        assertEquals(false, form.getModel().getDataChanged());
    }

    @Test
    void emptyListLeavesTheFormAsBound() {
        // With no entries the hint content is never set and the entry stays empty.
        FormView form = open("[]");
        assertNull(form.getControlState("hintap1", "content"));
        assertEquals(0, form.getModel().getEntryRowCount("entryentity"));
    }
}
