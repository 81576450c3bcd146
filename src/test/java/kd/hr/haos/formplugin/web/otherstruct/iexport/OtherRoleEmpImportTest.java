/*
 * Checks the import of person-role-org relations on the "_xm" entity. It always runs in mode "new"
 * with "employee" as the key. Employee, org and role numbers are turned into ids. The role is
 * looked up among the roles of the row's own org, and a missing end date becomes 2999-12-31. Rows
 * whose org is disabled or unknown are rejected, and so are rows that repeat a relation already
 * held. The template lists only the orgs of the structure. The import stops as a whole when the
 * entity's suffix matches no structure type.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherRoleEmpImportTest extends OthStructCase {
    /**
     * One existing relation: employee 9002 in org 7002 with role 6101. It is the duplicate target
     * of the third test, and it sits before imported rows in the list, so the new rows are at
     * indices 1 and 2.
     */
    private static final String HELD = "\"haos_othemproleorgrel\": [{\"id\": 9502, \"employee\": 9002, \"adminorg\": 7002, \"otherrole\": 6101}]";

    private static void importRows(String rows) {
        io("import", OtherRoleEmpImport.class, "haos_othemproleorgrel_xm", "\"type\": \"new\", \"keys\": \"employee\", \"rows\": " + rows);
    }

    @Test
    void importedHoldersGetTheRoleOfTheirOwnOrgAndAnOpenEnd() {
        open("haos_othemproleorgrellist", HELD);
        importRows("""
                [{"employee": "E001", "adminorg": "XM01", "otherrole": "DEV", "startdate": "2025-03-01"},
                 {"employee": "E002", "adminorg": "XM0101", "otherrole": "DEV", "startdate": "2025-03-01", "enddate": "2025-12-31"}]""");

        // Both valid rows are saved in a single importsave operation.
        assertEquals(1, journal("operation importsave (save) on haos_othemproleorgrel_xm, 2 rows").size());
        List<DynamicObject> held = all("haos_othemproleorgrel");
        assertEquals(3, held.size());
        // The same role number DEV becomes 6104 under XM01 and 6102 under XM0101, so the role is
        // chosen by number within the row's org.
        assertEquals(6104L, held.get(1).getLong("otherrole.id"));
        // Row 1 gave no end date and gets the open end 2999-12-31. Row 2 keeps its own 2025-12-31.
        assertEquals("2999-12-31", Values.text(held.get(1).getDate("enddate")));
        assertEquals(6102L, held.get(2).getLong("otherrole.id"));
        assertEquals("2025-12-31", Values.text(held.get(2).getDate("enddate")));
    }

    @Test
    void rowsOfDisabledOrUnknownOrgsOrAlreadyHeldRolesAreRejected() {
        open("haos_othemproleorgrellist", HELD);
        importRows("""
                [{"employee": "E001", "adminorg": "XM0102", "otherrole": "DEV"},
                 {"employee": "E001", "adminorg": "XM09", "otherrole": "DEV"},
                 {"employee": "E002", "adminorg": "XM0101", "otherrole": "PM"}]""");

        // XM0102 is a disabled org, so its row is rejected with the disabled-org message.
        assertEquals("import haos_othemproleorgrel_xm row 1: error: 所属组织已停用，无法导入。", journal("row 1:").get(0));
        assertTrue(journal("row 2:").get(0).contains("no record matches {\"number\":\"XM09\"}"));
        // The duplicate check compares ids: E002 becomes 9002, XM0101 becomes 7002 and PM becomes
        // 6101, which together equal the HELD record.
        assertTrue(journal("row 3:").get(0).endsWith("a record with employee=9002, adminorg=7002, otherrole=6101 already exists"));
        // Only the HELD record remains, so no row of this import was saved.
        assertEquals(1, all("haos_othemproleorgrel").size());
    }

    @Test
    void templateOffersOrgsOfTheStructureButNoRoles() {
        open("haos_othemproleorgrellist", "");
        io("template", OtherRoleEmpImport.class, "haos_othemproleorgrel_xm", "\"rows\": []");

        // The org sheet offers XM01 and XM0101 only. The disabled XM0102 is not in the list, and
        // the role sheet stays empty.
        assertEquals("template sheet adminorg: XM01, XM0101", journal("template sheet adminorg").get(0));
        assertEquals("template sheet otherrole: ", journal("template sheet otherrole").get(0));
    }

    @Test
    void entityOfNoStructureTypeStopsTheImport() {
        open("haos_othemproleorgrellist", "");
        DynamicObject type = stored("haos_structtype", 3000000001L);
        // With the suffix changed to yy, no structure type matches the entity suffix xm. The
        // import then throws, and its message names the suffix.
        type.set("metanumsuffix", "yy");
        Store.current().save(type);

        KDBizException e = assertThrows(KDBizException.class,
                () -> importRows("[{\"employee\": \"E001\", \"adminorg\": \"XM0101\", \"otherrole\": \"DEV\"}]"));
        assertEquals("架构类型后缀xm查询失败。请联系管理员", e.getMessage());
    }
}
