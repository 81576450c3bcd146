/*
 * Checks the team import (OtherOrgTeamImport) on entity haos_othadminorg in its "new" and "update"
 * modes. Every test goes through importRows, which loads the extra records in MORE, gives stored
 * org 7001 business unit 100 and then runs the import with a mode and JSON rows. Saved rows are
 * checked field by field on the stored records. Rejected rows are checked by the text of the
 * journal line that carries their row number.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherOrgTeamImportTest extends OthStructCase {
    /**
     * Adds business unit 100, a group-level org G01 (id 1001) and a structure row that makes 7001
     * the root of project 5001 with long number XM01. It is spliced into the test data, so it must
     * stay JSON members with no surrounding braces.
     */
    private static final String MORE = """
            "bos_org": [{"id": 100, "number": "BU01", "name": "华东事业部"}],
            "haos_adminorgdetail": [{"id": 1001, "boid": 1001, "number": "G01", "name": "集团", "otclassify": 1010, "bsed": "2020-01-01", "bsled": "2999-12-31"}],
            "haos_adminorgstruct": [{"id": 8001, "adminorg": 7001, "structproject": 5001, "isroot": true, "structlongnumber": "XM01",
              "startdate": "2020-01-01", "enddate": "2999-12-31"}]""";

    private static void importRows(String type, String rows) {
        open("haos_structtypetab", MORE);
        // Org 7001 gets unit 100 and is saved before the import runs, so the test can check that a
        // new child takes over its parent's unit.
        DynamicObject root = stored("haos_othadminorg", 7001L);
        root.set("org", 100L);
        Store.current().save(root);
        io("import", OtherOrgTeamImport.class, "haos_othadminorg", "\"type\": \"" + type + "\", \"rows\": " + rows);
    }

    @Test
    void newOrgTakesItsParentsUnitAndTheStructureType() {
        importRows("new", """
                [{"number": "XM0103", "name": "运维组", "parentorg": "XM01"},
                 {"number": "XM0104", "name": "集团组", "parentorg": "G01"},
                 {"number": "XM0101", "name": "研发组", "parentorg": "XM01"}]""");

        DynamicObject org = all("haos_othadminorg").stream().filter(o -> "XM0103".equals(o.getString("number"))).findFirst().get();
        assertEquals(7001L, org.getLong("parentothorg.id"));
        assertEquals(100L, org.getLong("org.id"));
        // New orgs get the structure type 3000000001 as their classification, and index 1 as the
        // first child here.
        assertEquals(3000000001L, org.getLong("otclassify.id"));
        assertEquals(1, org.getInt("index"));
        // The long number is the parent's long number, then "!", then the new record's id, for
        // example XM01!<id of XM0103>.
        assertEquals("XM01!" + org.getLong("id"), all("haos_adminorgstruct").stream()
                .filter(row -> row.getLong("adminorg.id") == org.getLong("id")).findFirst().get().getString("structlongnumber"));
        // G01 is loaded only as an admin org detail, and the parent lookup reports no match for
        // it. So row 2 is rejected.
        assertTrue(journal("row 2:").get(0).contains("no record matches {\"number\":\"G01\"}"));
        // XM0101 is already stored, so row 3 fails the duplicate-number check.
        assertTrue(journal("row 3:").get(0).endsWith("a record with number=XM0101 already exists"));
    }

    @Test
    void updateMayNotGiveTheRootAParent() {
        importRows("update", """
                [{"number": "XM01", "name": "项目部", "parentorg": "XM0101"},
                 {"number": "XM0102", "name": "测试中心", "parentorg": "XM01"}]""");

        // The root XM01 may not be given a parent. Its parentorg stays 0, yet row 2 is still
        // saved, so one failing row does not stop the rows after it.
        assertEquals("import haos_othadminorg row 1: error: 根组织不允许调整上级组织。", journal("row 1:").get(0));
        assertEquals(0L, stored("haos_othadminorg", 7001L).getLong("parentorg.id"));
        assertEquals("测试中心", stored("haos_othadminorg", 7003L).getString("name"));
    }
}
