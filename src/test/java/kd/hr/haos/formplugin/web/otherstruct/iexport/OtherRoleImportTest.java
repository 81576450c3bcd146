/*
 * Checks the import of roles on entity haos_othrole_xm. In mode "new", a row becomes a role of the
 * org named in the row. Rows whose org is disabled or unknown are rejected. In mode "update", the
 * role is found by its number within the row's org and renamed. Each test reads the outcome from
 * the operation journal, from the row messages and from the stored roles.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Values;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherRoleImportTest extends OthStructCase {
    private static void importRows(String type, String rows) {
        io("import", OtherRoleImport.class, "haos_othrole_xm", "\"type\": \"" + type + "\", \"rows\": " + rows);
    }

    @Test
    void newRolesOfTheStructureAreSavedFromToday() {
        open("haos_othrolelist", "");
        importRows("new", """
                [{"number": "OPS", "name": "运维工程师", "adminorg": "XM0101"},
                 {"number": "SRE", "name": "可靠性工程师", "adminorg": "XM0102"},
                 {"number": "ARCH", "name": "架构师", "adminorg": "XM09"}]""");

        // Only OPS is saved. SRE fails because XM0102 is disabled, and ARCH fails because XM09 is
        // unknown.
        assertEquals(1, journal("operation importsave (save) on haos_othrole_xm, 1 rows").size());
        assertEquals("import haos_othrole_xm row 2: error: 所属组织已停用，无法导入。", journal("row 2:").get(0));
        assertTrue(journal("row 3:").get(0).contains("no record matches"));
        assertEquals(4, all("haos_othrole").size());
        // The new role is the fourth stored role. It gets start date 2025-03-01 although the row
        // gives none, and it belongs to XM0101 (7002).
        assertEquals("2025-03-01", Values.text(all("haos_othrole").get(3).getDate("startdate")));
        assertEquals(7002L, all("haos_othrole").get(3).getLong("adminorg.id"));
    }

    @Test
    void updateFindsTheRoleOfThatNumberInTheRowsOrgAndChangesIt() {
        open("haos_othrolelist", "");
        importRows("update", """
                [{"number": "DEV", "name": "高级开发", "adminorg": "XM01"},
                 {"number": "QA", "name": "质量专员", "adminorg": "XM01"}]""");

        // Update runs as a changeimport operation, and only the one matching row is saved.
        assertEquals(1, journal("operation changeimport (save) on haos_othrole_xm, 1 rows").size());
        assertEquals("高级开发", stored("haos_othrole", 6104L).getString("name"));
        // DEV under XM01 is 6104. The DEV role 6102 of another org keeps its name, which shows the
        // match uses the row's org.
        assertEquals("开发工程师", stored("haos_othrole", 6102L).getString("name"));
        // No QA role exists under org 7001, so the update reports no record for that number and
        // org.
        assertTrue(journal("row 2:").get(0).endsWith("no record with number=QA, adminorg=7001 exists"));
    }
}
