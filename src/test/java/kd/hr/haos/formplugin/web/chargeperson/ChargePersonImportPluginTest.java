/*
 * Imports two charge-person rows from the haos_chargeperson list through the import plugin. It
 * then checks the import page's controls, the one row stored, and the error journaled for the row
 * whose employee cannot be resolved.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class ChargePersonImportPluginTest extends HostCase {

    @Test
    void importFormHidesItsRadiosAndEmployeesAreTakenByNumberAtTheirCurrentVersion() {
        // Two employees share number E002: 3002 is not the current version and 3003 is. The only
        // employee with E004, 3004, is deleted, and only 3003 has a position relation, on org
        // 1001.
        start("""
                {"data": {"haos_adminorgdetail": [{"id": 1001, "number": "G01", "bsed": "2020-01-01", "bsled": "2999-12-31"}],
                  "hrpi_employee": [{"id": 3002, "empnumber": "E002", "iscurrentversion": false}, {"id": 3003, "empnumber": "E002"},
                    {"id": 3004, "empnumber": "E004", "isdeleted": true}],
                  "hrpi_empposorgrel": [{"id": 4003, "employee": 3003, "adminorg": 1001, "startdate": "2020-01-01", "enddate": "2999-12-31"}]},
                 "now": "2024-06-01", "open": {"form": "bos_list", "billFormId": "haos_chargeperson"}}""");
        // Employees are matched by empnumber, as importprop names, and the org is matched by its
        // number G01.
        act("""
                {"act": "import", "start": "haos_chargepersonimport", "entity": "haos_chargeperson",
                 "plugin": "kd.hr.haos.formplugin.web.chargeperson.ChargePersonImportPlugin",
                 "rows": [{"adminorg": "G01", "employee": {"importprop": "empnumber", "empnumber": "E002"}},
                   {"adminorg": "G01", "employee": {"importprop": "empnumber", "empnumber": "E004"}}]}""");

        FormView page = view("haos_chargepersonimport");
        // The import page hides both of its radio fields.
        assertEquals(Boolean.FALSE, page.getControlState("radiofield1", "visible"));
        assertEquals(Boolean.FALSE, page.getControlState("radiofield2", "visible"));
        // Row 1 resolves to current version 3003 and takes its relation 4003. Row 2 fails because
        // the deleted 3004 matches no record, and this error is the only journal line for row 2.
        assertEquals(3003L, Store.current().all("haos_chargeperson").get(0).getLong("employee.id"));
        assertEquals(4003L, Store.current().all("haos_chargeperson").get(0).getLong("empposorgrel.id"));
        assertEquals(List.of("import haos_chargeperson row 2: error: 负责人: no record matches {\"importprop\":\"empnumber\",\"empnumber\":\"E004\"}"),
                journal("row 2"));
    }
}
