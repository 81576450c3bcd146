/*
 * Exports structured org details and checks that parent and index come from the current structure
 * of the first project in the opener's struct_project_ids. It also checks that a missing or empty
 * project list stops the export. DATA holds the store shared by both tests, and EXPORT holds the
 * act for orgs 1002 to 1004.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.haos.formplugin.web.HostCase;

class StructOrgBatchHRExportPluginTest extends HostCase {
    /**
     * Today is 2024-06-01, so struct 6005, which ended on 2023-12-31, is no longer current; 6004
     * is the only row of project 2002.
     */
    private static final String DATA = """
            "now": "2024-06-01", "data": {
              "haos_adminorgdetail": [{"id": 1001, "number": "G01", "index": 1}, {"id": 1002, "number": "G0101", "parentorg": 1001, "index": 1},
                {"id": 1003, "number": "G0102", "parentorg": 1001, "index": 2}, {"id": 1004, "number": "G0103", "parentorg": 1001, "index": 3}],
              "haos_adminorgstruct": [
                {"id": 6002, "adminorg": 1003, "parentorg": 1001, "structproject": 2001, "index": 1, "startdate": "2020-01-01", "enddate": "2999-12-31"},
                {"id": 6003, "adminorg": 1002, "parentorg": 1003, "structproject": 2001, "index": 4, "startdate": "2020-01-01", "enddate": "2999-12-31"},
                {"id": 6004, "adminorg": 1002, "parentorg": 1001, "structproject": 2002, "index": 9, "startdate": "2020-01-01", "enddate": "2999-12-31"},
                {"id": 6005, "adminorg": 1003, "parentorg": 1002, "structproject": 2001, "index": 7, "startdate": "2020-01-01", "enddate": "2023-12-31"}]}""";
    private static final String EXPORT = "{\"act\": \"export\", \"entity\": \"haos_structorgdetail\", \"plugin\": "
            + "\"kd.hr.haos.formplugin.web.impo.StructOrgBatchHRExportPlugin\", \"ids\": [1002, 1003, 1004], \"fields\": [\"parentorg\", \"index\"]}";

    @Test
    void exportedOrgsTakeParentAndIndexFromTheFirstProjectsCurrentStructure() {
        start("{" + DATA + ", \"open\": {\"form\": \"haos_structorgdetail\", \"params\": {\"struct_project_ids\": \"[2001,2002]\"}}}");
        act(EXPORT);

        // 1002 uses 6003 of project 2001 (parent G0102, index 4) rather than 6004 of 2002; 1003
        // uses 6002 (G01, 1) because 6005 has expired; 1004 has no structure row and keeps its own
        // parentorg G01 and index 3.
        assertEquals(List.of("export haos_adminorgdetail row 1: parentorg=G0102, index=4",
                "export haos_adminorgdetail row 2: parentorg=G01, index=1",
                "export haos_adminorgdetail row 3: parentorg=G01, index=3"), journal("export "));
    }

    @Test
    void exportNeedsAStructureProject() {
        start("{" + DATA + ", \"open\": {\"form\": \"haos_structorgdetail\", \"params\": {\"struct_project_ids\": \"[]\"}}}");
        // An empty list and an absent parameter fail with different messages.
        assertEquals("struct_projectId_is_null", assertThrows(KDBizException.class, () -> act(EXPORT)).getMessage());
        start("{" + DATA + ", \"open\": {\"form\": \"haos_structorgdetail\"}}");
        assertEquals("structProjectId is empty", assertThrows(KDBizException.class, () -> act(EXPORT)).getMessage());
    }
}
