/*
 * Checks that opening the staff case list re-points each case at its employee's current primary
 * position relation and that relation's company, and lists the cases newest first. One scenario
 * seeds orgs, employees, relations and cases around a fixed "now" of 2024-06-01 and opens the
 * list. It then reads back the stored cases and the host journal.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.hr.haos.formplugin.web.HostCase;

class StaffCaseListPluginTest extends HostCase {
    @Test
    void openingRewritesEachCaseWithTheCurrentPrimaryRelationAndItsCompanyNewestFirst() {
        start("""
                {"now": "2024-06-01", "data": {
                  "haos_adminorgdetail": [{"id": 1001, "boid": 1001, "name": "华东"}, {"id": 1002, "boid": 1002, "name": "华南"}, {"id": 1003, "boid": 1003, "name": "华北"}],
                  "hrpi_employee": [{"id": 901, "name": "张三"}, {"id": 902, "name": "李四"}, {"id": 903, "name": "王五"}],
                  "hrpi_empposorgrel": [
                    {"id": 911, "employee": 901, "company": 1001, "isprimary": true, "startdate": "2020-01-01", "enddate": "2999-12-31"},
                    {"id": 912, "employee": 901, "company": 1002, "isprimary": false, "startdate": "2022-01-01", "enddate": "2999-12-31"},
                    {"id": 913, "employee": 902, "company": 1002, "isprimary": true, "startdate": "2019-01-01", "enddate": "2023-12-31"},
                    {"id": 914, "employee": 902, "company": 1003, "isprimary": true, "startdate": "2024-01-01", "enddate": "2999-12-31"}],
                  "haos_staffcase": [{"id": 931, "employee": 901, "createtime": "2024-03-01 09:00:00"},
                    {"id": 932, "employee": 902, "empposorgrel": 913, "adminorg": 1002, "createtime": "2024-05-01 09:00:00"},
                    {"id": 933, "employee": 903, "adminorg": 1002, "createtime": "2024-04-01 09:00:00"}]},
                 "open": {"form": "haos_staffcaselist"}}""");
        // Case 931 has no relation set, and employee 901 has primary relation 911 (company 1001)
        // and non-primary 912, so only 911 fits.
        DynamicObject first = Store.current().find("haos_staffcase", 931L);
        assertEquals(List.of(911L, 1001L), List.of(first.getLong("empposorgrel.id"), first.getLong("adminorg.id")));
        // Case 932 points at 913, which ended 2023-12-31, before now. Relation 914 began
        // 2024-01-01 and is open-ended, so the case moves to 914 and company 1003.
        DynamicObject moved = Store.current().find("haos_staffcase", 932L);
        assertEquals(List.of(914L, 1003L), List.of(moved.getLong("empposorgrel.id"), moved.getLong("adminorg.id")));
        // Employee 903 has no relation rows, so case 933 keeps its seeded company 1002.
        assertEquals(1002L, Store.current().find("haos_staffcase", 933L).getLong("adminorg.id"));
        // The expected count of three matches the three seeded cases.
        assertEquals(3, journal("store update haos_staffcase").size());
        List<String> rows = journal("[haos_staffcaselist] row");
        // Rows follow createtime descending: 932 (May) first, 933 (April) second, 931 (March)
        // last.
        assertTrue(rows.get(0).contains("\"id\":932") && rows.get(2).contains("\"id\":931"));
    }
}
