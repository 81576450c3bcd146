/*
 * Checks saving the no-occupy staffing rule from the parameter console. console builds the opening
 * request: org 100 with policy 501 exempting laborreltype 2, plus four staff records, one of them
 * ended before the current year. saveRule sets the rule JSON on haos_staffsysdata and saves the
 * console. A changed rule replaces the policy and runs a task that resyncs the occupy flags. A
 * pending sync tag in host_cache, a rule that cannot be evaluated, or an unchanged rule each stop
 * short of that.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.hr.haos.formplugin.web.HostCase;

class OrgParameterconsoleEditTest extends HostCase {
    /** The org's rule exempts interns (laborreltype 2) through policy 501. */
    static String console(String extra) {
        // extra is spliced in after the haos_personstaff array inside data, so it must start with
        // a comma or be empty.
        return """
                {"now": "2024-06-01", "user": {"id": 1}, "data": {
                  "bos_org": [{"id": 100, "number": "G01", "name": "集团"}],
                  "homs_parameterconsole": [{"id": 1, "orgfield": 100}],
                  "haos_sysparam": [{"id": 31, "org": 100, "staffspecialrule": "{\\"org\\":100,\\"rule\\":\\"laborreltype = '2'\\",\\"policyid\\":501}"}],
                  "haos_staffrulepolicy": [{"id": 501, "org": 100, "rule": "laborreltype = '2'"}],
                  "haos_personstaff": [
                    {"id": 601, "org": 100, "laborreltype": "1", "occupy": true, "enddate": "2999-12-31"},
                    {"id": 602, "org": 100, "laborreltype": "2", "occupy": false, "enddate": "2999-12-31"},
                    {"id": 603, "org": 100, "laborreltype": "3", "occupy": true, "enddate": "2999-12-31"},
                    {"id": 604, "org": 100, "laborreltype": "3", "occupy": true, "enddate": "2023-10-31"}]%s},
                 "open": {"form": "homs_parameterconsole", "pkId": 1}}""".formatted(extra);
    }

    private static void saveRule(String ruleJson) {
        // toJSONString turns the rule JSON into a quoted, escaped string, so it travels as the
        // field's text value.
        act("{\"act\": \"set\", \"form\": \"haos_staffsysdata\", \"field\": \"staffspecialrule\", \"value\": "
                + com.alibaba.fastjson.JSON.toJSONString(ruleJson) + "}");
        act("{\"act\": \"item\", \"form\": \"homs_parameterconsole\", \"control\": \"toolbarap\", \"item\": \"save\", \"operation\": \"save\"}");
    }

    private static boolean occupies(long id) {
        // Reads the stored flag, not the form.
        return Store.current().find("haos_personstaff", id).getBoolean("occupy");
    }

    @Test
    void changedRuleSwapsPolicyResyncsThisYearAndReportsWhenTaskWindowCloses() {
        start(console(""));
        // The new rule exempts laborreltype 3 instead of 2.
        saveRule("{\"org\":100,\"rule\":\"laborreltype = '3'\"}");

        // Policy 501 is deleted, and the saved rule points to a new policy holding the new text.
        assertNull(Store.current().find("haos_staffrulepolicy", 501L));
        String saved = Store.current().find("haos_sysparam", 31L).getString("staffspecialrule");
        long policyId = com.alibaba.fastjson.JSON.parseObject(saved).getLongValue("policyid");
        assertEquals("laborreltype = '3'", Store.current().find("haos_staffrulepolicy", policyId).getString("rule"));
        // 602 occupies again and 603 stops occupying. 604 keeps its flag because it ended before
        // this year.
        assertTrue(occupies(602));
        assertFalse(occupies(603));
        assertTrue(occupies(604), "a record ended before this year is left alone");
        assertTrue(Store.current().all("host_cache").isEmpty(), "the finished task clears the syncing tag");

        // Closing the progress page reports the finished task on the console.
        act("{\"act\": \"close\", \"form\": \"host_taskprogress\"}");
        assertEquals(List.of("message: [批量同步]-员工占编信息任务完成"), view("homs_parameterconsole").getMessages());
    }

    @Test
    void saveIsRefusedWhileThePreviousChangeIsStillSyncing() {
        // A true haos_staffsync entry for org 100 marks a sync still running.
        start(console(", \"host_cache\": [{\"region\": \"haos_staffsync\", \"cachekey\": \"100\", \"cachevalue\": \"true\"}]"));
        saveRule("{\"org\":100,\"rule\":\"laborreltype = '3'\"}");

        // The save is refused: policy 501 and the stored rule stay, and no task starts.
        assertEquals(List.of("tip: 上一次不占编规则修改未完成同步，请稍后再试。"), view("homs_parameterconsole").getMessages());
        assertNotNull(Store.current().find("haos_staffrulepolicy", 501L));
        assertFalse(Store.current().find("haos_sysparam", 31L).getString("staffspecialrule").contains("'3'"));
        assertNull(view("host_taskprogress"));
    }

    @Test
    void ruleThatCannotBeEvaluatedKeepsTheOldPolicy() {
        start(console(""));
        // The staff records carry no emptype, so the rule cannot be evaluated and policy 501 is
        // kept.
        saveRule("{\"org\":100,\"rule\":\"emptype = '3'\"}");

        assertEquals(List.of("tip: 修改不占编规则失败，请稍后再试。"), view("homs_parameterconsole").getMessages());
        assertEquals(1, Store.current().all("haos_staffrulepolicy").size());
        // No sync tag is left behind after the failure.
        assertTrue(Store.current().all("host_cache").isEmpty());
    }

    @Test
    void ruleOfAnotherOrgCountsAsRemovedSoEveryoneOccupiesAgain() {
        start(console(""));
        // A rule for org 200 does not apply to org 100, so its policy is removed and every record
        // occupies.
        saveRule("{\"org\":200,\"rule\":\"laborreltype = '3'\"}");

        assertTrue(Store.current().all("haos_staffrulepolicy").isEmpty());
        assertTrue(occupies(602));
        assertTrue(occupies(603));
    }

    @Test
    void unchangedRuleSavesWithoutTask() {
        start(console(""));
        // The same rule with policyid 501 counts as unchanged: no task runs, the policy is kept,
        // and the save succeeds.
        saveRule("{\"org\":100,\"rule\":\"laborreltype = '2'\",\"policyid\":501}");

        assertNull(view("host_taskprogress"));
        assertNotNull(Store.current().find("haos_staffrulepolicy", 501L));
        assertEquals(1, journal("[homs_parameterconsole] operation save: success").size());
    }
}
