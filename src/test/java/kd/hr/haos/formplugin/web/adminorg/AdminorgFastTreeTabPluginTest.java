/*
 * Opens the fast tree form for user 7, who holds a permission row on the future-version entity,
 * and for user 8, who holds none, and compares the state of the future tab.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminorgFastTreeTabPluginTest extends HostCase {

    private static FormView open(long user) {
        return start("""
                {"user": {"id": %d},
                 "data": {"host_userperm": [{"id": 1, "user": 7, "entity": "haos_adminorgdetailfuture", "permitem": "47150e89000000ac"}]},
                 "open": {"form": "haos_adminorgfasttree"}}""".formatted(user));
    }

    @Test
    void theFutureTabShowsOnlyToUsersWhoMayViewFutureVersions() {
        // A null state means the plugin never touched the tab's visibility, so it keeps its
        // default. User 8 instead gets an explicit false.
        assertNull(open(7).getControlState("tabkey_future", "visible"));
        assertEquals(false, open(8).getControlState("tabkey_future", "visible"));
    }
}
