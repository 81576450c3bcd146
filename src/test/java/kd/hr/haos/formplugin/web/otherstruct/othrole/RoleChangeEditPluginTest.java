/*
 * Opens the role-change popup with tips from its opener and checks that it shows them, then on OK
 * returns the chosen radio value and closes.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class RoleChangeEditPluginTest extends HostCase {
    @Test
    void showsTheOpenersTipsAndReturnsTheChosenWayOnOk() {
        FormView popup = start("""
                {"data": {}, "open": {"form": "haos_rolechange", "parent": "haos_structtypetab", "params": {"tips": "检测到该角色已被添加到组织“研发组”下，您需要："}}}""");
        assertEquals("检测到该角色已被添加到组织“研发组”下，您需要：", popup.getModel().getValue("tips"));

        act("{\"act\": \"set\", \"field\": \"radiogroupfield\", \"value\": \"2\"}");
        act("{\"act\": \"click\", \"control\": \"btnok\"}");
        // The return data is the radio value as a string.
        assertEquals("2", popup.getReturnData());
        assertNull(view("haos_rolechange"));
    }
}
