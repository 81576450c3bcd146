/*
 * Tests the historical main-people list of org 300 on search date 2025-06-15. The data holds
 * employees, their position relations, labour status and charge-person rows, and each test passes
 * its own privacy rules. Rows are read back from the journal to check which charge persons are
 * listed, how fields are masked and how the click_view column reveals a row.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgHisMainPeopleListPluginTest extends HostCase {

    private static FormView open(String rules) {
        // rules is spliced into host_privacyrule. Org 300 has charge persons 701 (from 2015,
        // status 2), 702 (from 2021) and 703 (from 2030, after the search date), while 704 belongs
        // to org 301.
        return start("""
                {"data": {
                  "haos_adminorgdetail": [{"id": 300, "name": "品牌组"}, {"id": 301, "name": "公关组"}],
                  "hrpi_employee": [{"id": 501, "empnumber": "E001", "name": "张三丰"}, {"id": 502, "empnumber": "E002", "name": "李四"},
                                    {"id": 503, "empnumber": "E003", "name": "王五"}],
                  "hbpm_positionhr": [{"id": 1, "name": "组长"}],
                  "hbss_laborrelstatus": [{"id": 1, "name": "在职"}],
                  "hrpi_empposorgrel": [{"id": 601, "employee": 501, "position": 1}, {"id": 602, "employee": 502},
                                        {"id": 603, "employee": 503}],
                  "hrpi_empentrel": [{"id": 801, "employee": 502, "laborrelstatus": 1, "iscurrentversion": true}],
                  "haos_chargeperson": [
                    {"id": 701, "adminorg": 300, "empposorgrel": 601, "effdt": "2015-01-01", "datastatus": "2"},
                    {"id": 702, "adminorg": 300, "empposorgrel": 602, "effdt": "2021-01-01", "datastatus": "1"},
                    {"id": 703, "adminorg": 300, "empposorgrel": 603, "effdt": "2030-01-01", "datastatus": "1"},
                    {"id": 704, "adminorg": 301, "empposorgrel": 603, "effdt": "2015-01-01", "datastatus": "1"}],
                  "host_privacyrule": [%s]},
                 "open": {"form": "hr_list", "billFormId": "haos_hismainpeoplelist",
                          "params": {"currentObjectPKId": "300", "belong_comp_name": "集团",
                                     "customvariables": {"searchdate": "2025-06-15"}}}}""".formatted(rules));
    }

    @Test
    void peopleOfTheSearchDateAreListedMaskedAndRevealedRowByRow() {
        FormView list = open("""
                {"id": 1, "entity": "hrpi_employee", "field": "name", "strategy": "CLICKVIEW", "keepstart": 1},
                {"id": 2, "entity": "hrpi_empentrel", "field": "laborrelstatus"}""");
        List<String> rows = journal("[haos_hismainpeoplelistform] row");
        // Two rows remain for the search date, 701 and 702; 703 starts later and 704 is another
        // org's.
        assertEquals(2, rows.size());
        // The name rule with keepstart 1 masks 李四 to 李*, while the employee number stays clear.
        assertEquals(1, journal("\"personname\":\"李*\",\"personnumber\":\"E002\"").size());
        // The labour status rule has no strategy and masks the two-character status fully as **.
        assertEquals(1, journal("\"laborrelstatus\":\"**\"").size());
        // Both rows take the company name from the belong_comp_name param and leave the department
        // empty.
        assertEquals(2, journal("\"belongcompany\":\"集团\",\"belongdept\":\"\"").size());
        assertNull(list.getControlState("click_view", "visible"));

        // Selecting row 1 in the click_view field reveals that row in full, including position 组长.
        act("{\"act\": \"select\", \"rows\": [1], \"field\": \"click_view\"}");
        assertEquals(1, journal("\"personname\":\"张三丰\",\"personnumber\":\"E001\",\"postype\":\"\",\"posname\":\"组长\"").size());
        // A plain select of row 0 reveals nothing more: the full name still appears on only one
        // journal line.
        act("{\"act\": \"select\", \"rows\": [0]}");
        assertEquals(1, journal("\"personname\":\"张三丰\"").size());
    }

    @Test
    void withNothingMaskedTheRevealColumnIsHidden() {
        // With no privacy rules the reveal column is hidden and names show unmasked.
        FormView list = open("");
        assertEquals(false, list.getControlState("click_view", "visible"));
        assertEquals(1, journal("\"personname\":\"李四\"").size());
    }
}
