/*
 * Exports other-structure orgs with role and holder count columns over the OthStructCase data plus
 * five role relations. A second export without those columns checks that count columns appear only
 * when asked for.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherOrgTeamExportTest extends OthStructCase {
    @Test
    void countColumnsShowLiveRolesAndDistinctHoldersOfEnabledOrgs() {
        // Today is 2025-03-01, so relation 9504, which ended on 2024-12-31, is no longer live;
        // 9505 sits in the disabled org 7003.
        open("haos_structtypetab", """
                "haos_othemproleorgrel": [
                  {"id": 9501, "employee": 9001, "adminorg": 7002, "otherrole": 6102, "enddate": "2999-12-31"},
                  {"id": 9502, "employee": 9002, "adminorg": 7002, "otherrole": 6101, "enddate": "2999-12-31"},
                  {"id": 9503, "employee": 9001, "adminorg": 7002, "otherrole": 6101, "enddate": "2999-12-31"},
                  {"id": 9504, "employee": 9002, "adminorg": 7001, "otherrole": 6104, "enddate": "2024-12-31"},
                  {"id": 9505, "employee": 9002, "adminorg": 7003, "otherrole": 6104, "enddate": "2999-12-31"}]""");
        io("export", OtherOrgTeamExport.class, "haos_othadminorg", "\"fields\": [\"number\", \"rolecount\", \"personcount\"], \"ids\": [7001, 7002, 7003]");
        io("export", OtherOrgTeamExport.class, "haos_othadminorg", "\"fields\": [\"number\", \"name\"], \"ids\": [7002]");

        List<String> rows = journal("export haos_othadminorg row");
        // 7001 has one role, 6104, but its only relation 9504 has ended, so no holder is counted.
        assertEquals("export haos_othadminorg row 1: number=XM01, rolecount=1, personcount=0", rows.get(0));
        // 7002 has roles 6101 and 6102, and relations 9501 to 9503 name employees 9001 and 9002,
        // so each is counted once.
        assertEquals("export haos_othadminorg row 2: number=XM0101, rolecount=2, personcount=2", rows.get(1));
        // No role belongs to 7003, and relation 9505 in the disabled org adds no holder.
        assertEquals("export haos_othadminorg row 3: number=XM0102, rolecount=0, personcount=0", rows.get(2));
        // The second export restarts row numbering and carries only the fields it asks for.
        assertEquals("export haos_othadminorg row 1: number=XM0101, name=研发组", rows.get(3));
    }
}
