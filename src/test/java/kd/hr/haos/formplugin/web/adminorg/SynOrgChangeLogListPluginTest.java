/*
 * Exercises the retry operation on the org sync change log list. Retrying copies the logged org
 * into bos_adminorg, but only once its parent is already there. Each test starts from the same
 * seed in @BeforeEach: only root org 1 exists in bos_adminorg, log 11 has already succeeded, and
 * logs 12 and 13 are pending for org 200 and its parent 100. retry() selects rows, runs the
 * operation and returns the newest message.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class SynOrgChangeLogListPluginTest extends HostCase {
    private FormView list;

    @BeforeEach
    void open() {
        list = start("""
                {"now": "2025-06-15 10:00:00",
                 "data": {
                  "bos_adminorg": [{"id": 1, "number": "G", "name": "集团", "enable": "1"}],
                  "haos_adminorgdetail": [{"id": 1, "boid": 1, "number": "G", "name": "集团"},
                    {"id": 100, "boid": 100, "number": "A", "name": "华东公司", "parentorg": 1, "enable": "0"},
                    {"id": 200, "boid": 200, "number": "A1", "name": "市场部", "parentorg": 100}],
                  "haos_synorgchangelog": [{"id": 11, "adminorg": 1, "synstatus": "1"},
                    {"id": 12, "adminorg": 200, "synstatus": "0"}, {"id": 13, "adminorg": 100, "synstatus": "0"}]},
                 "open": {"form": "haos_synorgchangeloglist"}}""");
    }

    private String retry(String rows) {
        act("{\"act\": \"select\", \"rows\": " + rows + "}");
        act("{\"act\": \"operation\", \"key\": \"retry\"}");
        // Only the newest message matters, because earlier retries leave their own messages in the
        // list.
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    @Test
    void retryResyncsTheLoggedOrganizationOnceItsParentIsThere() {
        // Syncing 200 fails because its parent 100 is missing from bos_adminorg. The operation
        // still reports a call that returned errors and stores the reason on the log row instead
        // of creating org 200.
        assertEquals("tip: 服务调取成功，执行结果存在错误。", retry("[12]"));
        DynamicObject failed = Store.current().find("haos_synorgchangelog", 12L);
        assertEquals("上级行政组织尚未同步到平台。", failed.getString("errormsg"));
        assertNull(Store.current().find("bos_adminorg", 200L));

        // Org 100 has its parent 1 present, so the sync copies its name and disabled flag "0",
        // links parent 1, and marks log 13 as done.
        assertEquals("tip: 服务调取成功", retry("[13]"));
        DynamicObject synced = Store.current().find("bos_adminorg", 100L);
        assertEquals("华东公司", synced.getString("name"));
        assertEquals("0", synced.getString("enable"));
        assertEquals(1L, synced.getDynamicObject("parent").getPkValue());
        assertEquals("1", Store.current().find("haos_synorgchangelog", 13L).getString("synstatus"));

        // With 100 now synced, the same log 12 succeeds, links 200 under 100 and clears the stored
        // error.
        assertEquals("tip: 服务调取成功", retry("[12]"));
        assertEquals(100L, Store.current().find("bos_adminorg", 200L).getDynamicObject("parent").getPkValue());
        assertEquals("", Store.current().find("haos_synorgchangelog", 12L).getString("errormsg"));
    }

    @Test
    void retryNeedsExactlyOneLogNotYetSucceeded() {
        // With nothing selected the retry stops at the first check, so the first message is the
        // one to inspect.
        act("{\"act\": \"operation\", \"key\": \"retry\"}");
        assertEquals("tip: 未选择数据", list.getMessages().get(0));
        // Selecting two logs is refused, and log 11 with synstatus "1" cannot run again. None of
        // these attempts adds an org beyond the seeded root.
        assertEquals("tip: 只能选择1条数据。", retry("[12, 13]"));
        assertEquals("tip: 已执行成功，不可重复执行。", retry("[11]"));
        assertEquals(1, Store.current().all("bos_adminorg").size());
    }
}
