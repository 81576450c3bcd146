/*
 * Checks that the other-org list shows in its tree, and pages, only the orgs a data permission
 * grants within a structure project. TEAM_UNDER_7002 is shared with other cases. It adds 前端小组
 * (7004) under 7002 and the structure rows of project 5001, with 7001 as root. Each case appends
 * one hrcs_dataperm entry and reads the list's journal.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherOrgTeamPermTreeListPluginTest extends OthStructCase {
    /**
     * Package-visible so that the F7 and role-list cases can reuse it. Its first member has no
     * leading comma.
     */
    static final String TEAM_UNDER_7002 = """
            "haos_othadminorg_xm": [{"id": 7004, "boid": 7004, "number": "XM010101", "name": "前端小组", "parentorg": 7002, "otclassify": 3000000001, "bsed": "2020-01-01", "bsled": "2999-12-31", "status": "C"}],
            "haos_adminorgstruct": [
              {"id": 8001, "adminorg": 7001, "structproject": 5001, "structlongnumber": "XM01", "isroot": true, "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 8002, "adminorg": 7002, "parentorg": 7001, "structproject": 5001, "structlongnumber": "XM01!XM0101", "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 8003, "adminorg": 7003, "parentorg": 7001, "structproject": 5001, "structlongnumber": "XM01!XM0102", "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 8004, "adminorg": 7004, "parentorg": 7002, "structproject": 5001, "structlongnumber": "XM01!XM0101!XM010101", "startdate": "2020-01-01", "enddate": "2999-12-31"}]""";

    /**
     * The helper adds the comma before perms, so perms must be a bare JSON member.
     */
    private static void orgsUnder7002(String perms) {
        openOf("haos_othadminorglist", "haos_othadminorg_xm", TEAM_UNDER_7002 + ", " + perms);
    }

    @Test
    void theTreeAndTheListHoldTheOrgsTheUserMaySeeInTheStructure() {
        // A grant on 7002 with containssub roots the tree at 7002 and brings 7004 in below it.
        orgsUnder7002("\"hrcs_dataperm\": [{\"id\": 1, \"user\": 1, \"structproject\": 5001, \"org\": 7002, \"containssub\": true}]");
        assertEquals("[haos_othadminorglist] tree:\n    7002 研发组\n      7004 前端小组", journal("tree:").get(0));
        // The last page entry is read because the list may page more than once. 7002 and 7004 give
        // 2 rows.
        assertEquals("[haos_othadminorglist] page 1: 2 of 2 rows", journal("page 1").get(journal("page 1").size() - 1));
        act("{\"act\": \"node\", \"node\": \"7004\"}");
        // A leaf node filters on itself alone.
        assertEquals("[haos_othadminorglist] tree node 7004 filter [id in (7004)]", journal("tree node").get(journal("tree node").size() - 1));
    }

    @Test
    void withoutAnyPermittedOrgTheListStaysEmpty() {
        // The grant is for project 5009, not the fixture's 5001, so no org is permitted and the
        // tree has no root.
        orgsUnder7002("\"hrcs_dataperm\": [{\"id\": 1, \"user\": 1, \"structproject\": 5009, \"allorg\": false, \"org\": 7002}]");
        assertEquals(1, journal("[haos_othadminorglist] tree: no root").size());
        assertEquals("[haos_othadminorglist] page 1: 0 of 0 rows", journal("page 1").get(journal("page 1").size() - 1));
    }
}
