/*
 * Imports charge persons from org and employee numbers and checks which rows are stored and which
 * are rejected, with the matching position relation filled in on each stored row.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.hr.haos.formplugin.web.HostCase;

class ChargePersonHRImportPluginTest extends HostCase {

    @Test
    void employeesAreFoundByNumberAndDisabledButNotVirtualOrgsAccepted() {
        // Today is 2024-06-01; G0101 is disabled, V01 is virtual, E003 has a non-current version
        // 3003 beside the current 3004, and E005 is deleted.
        start("""
                {"now": "2024-06-01", "data": {
                  "haos_adminorgdetail": [
                    {"id": 1001, "number": "G01", "bsed": "2020-01-01", "bsled": "2999-12-31"},
                    {"id": 1002, "number": "G0101", "enable": "0", "bsed": "2020-01-01", "bsled": "2999-12-31"},
                    {"id": 1003, "number": "V01", "isvirtualorg": true, "bsed": "2020-01-01", "bsled": "2999-12-31"}],
                  "hrpi_employee": [{"id": 3001, "empnumber": "E001"}, {"id": 3003, "empnumber": "E003", "iscurrentversion": false},
                    {"id": 3004, "empnumber": "E003"}, {"id": 3005, "empnumber": "E005", "isdeleted": true}],
                  "hrpi_empposorgrel": [{"id": 4001, "employee": 3001, "adminorg": 1001, "startdate": "2020-01-01", "enddate": "2999-12-31"},
                    {"id": 4004, "employee": 3004, "adminorg": 1002, "startdate": "2020-01-01", "enddate": "2999-12-31"}]},
                 "open": {"form": "bos_list", "billFormId": "haos_chargeperson"}}""");
        // Rows are numbered from 1 in this order, so the rejected V01 and E005 rows appear as rows
        // 3 and 4 in the journal.
        act("""
                {"act": "import", "entity": "haos_chargeperson", "plugin": "kd.hr.haos.formplugin.web.impo.ChargePersonHRImportPlugin",
                 "rows": [{"adminorg": "G01", "employee": "E001"}, {"adminorg": "G0101", "employee": "E003"},
                   {"adminorg": "V01", "employee": "E001"}, {"adminorg": "G01", "employee": "E005"}]}""");

        List<DynamicObject> saved = Store.current().all("haos_chargeperson");
        assertEquals(2, saved.size());
        assertEquals(3001L, saved.get(0).getLong("employee.id"));
        // Row 2 shows that a disabled org is still accepted and that E003 resolves to its current
        // version 3004, not 3003.
        assertEquals(1002L, saved.get(1).getLong("adminorg.id"));
        assertEquals(3004L, saved.get(1).getLong("employee.id"));
        // No row gives a relation, so each takes the relation of its employee in that org: 4001
        // for 3001 in 1001 and 4004 for 3004 in 1002.
        assertEquals(List.of(4001L, 4004L), saved.stream().map(row -> row.getLong("empposorgrel.id")).toList());
        // V01 exists but is virtual, so the org lookup finds nothing and the row fails before
        // saving.
        assertEquals(List.of("import haos_chargeperson row 3: error: 行政组织: no record matches {\"number\":\"V01\"}"), journal("row 3"));
        assertEquals(List.of("import haos_chargeperson row 4: error: 负责人: no record matches {\"number\":\"E005\"}"), journal("row 4"));
    }
}
