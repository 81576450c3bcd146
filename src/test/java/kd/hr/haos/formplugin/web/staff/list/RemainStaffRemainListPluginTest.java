/*
 * Checks the usage report for one staff plan, with the clock at 2024-06-01. Each valid plan row in
 * the current period shows its planned count, the occupying persons counted by duty or use org,
 * the remaining count and the transit counts. A monthly plan also drops rows of other months. When
 * the plan is not enabled, refresh and export are cancelled with a tip, and other operations are
 * cancelled with no message.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class RemainStaffRemainListPluginTest extends HostCase {
    /**
     * Plan 41 (2024, yearly) counts 5 at duty org 1002 and 4 at use org 1002; persons of org 100:
     * one held, one in entry transit, one in transfer-out transit (used at 1003), one not occupying.
     */
    private static FormView open(String enable, String cycle) {
        // The placeholders take cycle, then enable. Rows 804, with controlstrategy "4", and 805,
        // with datastatus "2", are never shown. Row 806 covers only May 2024.
        return start("""
                {"now": "2024-06-01", "data": {
                  "bos_org": [{"id": 100, "name": "集团"}],
                  "haos_adminorgdetail": [{"id": 1001, "boid": 1001, "number": "A01", "name": "总部"},
                    {"id": 1002, "boid": 1002, "number": "A02", "name": "人力部"}, {"id": 1003, "boid": 1003, "number": "A03", "name": "财务部"}],
                  "haos_adminorgfullname": [{"id": 71, "adminorg": 1002, "fullname": "总部_人力部", "startdate": "2020-01-01", "enddate": "2999-12-31"}],
                  "haos_staffcycle": [{"id": 1010, "name": "年度"}, {"id": 1020, "name": "月度"}],
                  "haos_staff": [{"id": 41, "name": "集团编制", "org": 100, "year": "2024-01-01", "staffcycle": %s, "enable": "%s", "modifytime": "2024-05-01"}],
                  "haos_remainstafflist": [
                    {"id": 801, "staff": 41, "adminorg": 1002, "stafftype": "1", "staffnum": 5, "datastatus": "1", "startdate": "2024-01-01", "enddate": "2024-12-31"},
                    {"id": 802, "staff": 41, "adminorg": 1002, "stafftype": "2", "staffnum": 4, "datastatus": "1", "startdate": "2024-01-01", "enddate": "2024-12-31"},
                    {"id": 803, "staff": 41, "adminorg": 1003, "stafftype": "2", "staffnum": 3, "datastatus": "1", "startdate": "2024-01-01", "enddate": "2024-12-31"},
                    {"id": 806, "staff": 41, "adminorg": 1001, "stafftype": "2", "staffnum": 2, "datastatus": "1", "startdate": "2024-05-01", "enddate": "2024-05-31"},
                    {"id": 804, "staff": 41, "adminorg": 1001, "stafftype": "1", "controlstrategy": "4", "staffnum": 9, "datastatus": "1", "startdate": "2024-01-01", "enddate": "2024-12-31"},
                    {"id": 805, "staff": 41, "adminorg": 1001, "stafftype": "1", "staffnum": 9, "datastatus": "2", "startdate": "2024-01-01", "enddate": "2024-12-31"}],
                  "haos_personstaff": [
                    {"id": 601, "org": 100, "adminorg": 1002, "useorg": 1002, "occupy": true, "startdate": "2020-01-01", "enddate": "2999-12-31"},
                    {"id": 602, "org": 100, "adminorg": 1002, "useorg": 1002, "occupy": true, "transit": "1", "startdate": "2024-05-20", "enddate": "2999-12-31"},
                    {"id": 603, "org": 100, "adminorg": 1002, "useorg": 1003, "occupy": true, "transit": "3", "startdate": "2022-03-01", "enddate": "2999-12-31"},
                    {"id": 604, "org": 100, "adminorg": 1002, "useorg": 1002, "occupy": false, "startdate": "2022-03-01", "enddate": "2999-12-31"}]},
                 "open": {"form": "haos_remainstafflist", "params": {"staff": 41}}}""".formatted(cycle, enable));
    }

    @Test
    void eachOrgOfThePlanShowsItsHeadcountUseInTheCurrentPeriod() {
        FormView list = open("1", "1010");
        // The caption is the plan name with a fixed suffix.
        assertEquals("集团编制-当前编制使用情况", list.getFormShowParameter().getCaption());
        List<String> rows = journal("[haos_remainstafflist] row");
        assertEquals(4, rows.size());
        assertTrue(rows.get(1).contains("\"id\":806"));
        // For the yearly plan, May row 806 is listed as row 1. It is removed here so the remaining
        // rows line up as 801, 802 and 803.
        rows.remove(1);
        assertTrue(rows.get(0).contains("\"parentorglongname\":\"总部_人力部\""));
        // Duty org 1002 has 601, 602 and 603 occupying, while 604 does not occupy. That gives 3
        // occupied and 5 − 3 = 2 remaining, with 602 in entry transit and 603 in transfer-out
        // transit.
        assertTrue(rows.get(0).contains("\"stafftype\":\"1\",\"staffcount\":\"5\",\"occupycount\":\"3\",\"remaincount\":\"2\",\"intranentrystaffcount\":\"1\",\"intraninstaffcount\":\"0\",\"intranoutstaffcount\":\"1\""));
        // By use org 1002, only 601 and 602 count, because 603 is used at 1003: 4 − 2 = 2.
        assertTrue(rows.get(1).contains("\"staffcount\":\"4\",\"occupycount\":\"2\",\"remaincount\":\"2\""));
        assertTrue(rows.get(2).contains("\"adminorg.name\":\"财务部\",\"parentorglongname\":\"\""));
        // Org 1003 has no full-name record, so its long name is empty. Its only occupant, 603,
        // gives 3 − 1 = 2.
        assertTrue(rows.get(2).contains("\"staffcount\":\"3\",\"occupycount\":\"1\",\"remaincount\":\"2\",\"intranentrystaffcount\":\"0\""));
    }

    @Test
    void monthlyPlanLeavesOutRowsOfOtherMonths() {
        open("1", "1020");
        // The monthly plan keeps only the three rows spanning June, so 806 is not listed.
        assertEquals(List.of("[haos_remainstafflist] page 1: 3 of 3 rows"), journal("page 1"));
        assertTrue(journal("\"id\":806").isEmpty());
    }

    @Test
    void planNotEnabledBlocksRefreshAndExportWithATipAndOthersSilently() {
        FormView list = open("0", "1010");
        act("{\"act\": \"operation\", \"key\": \"refresh\"}");
        act("{\"act\": \"operation\", \"key\": \"exportlist\"}");
        act("{\"act\": \"operation\", \"key\": \"other\"}");
        // Refresh and export each give a tip, while the other operation gives none.
        assertEquals(List.of("tip: 未启用的编制信息不能查询使用情况。", "tip: 未启用的编制信息不能导出数据。"), list.getMessages());
        // All three operations are cancelled.
        assertEquals(3, journal("cancelled").size());
    }
}
