/*
 * Tests the charge-person list opened for org 1001 under the org detail form. Setup seeds one org,
 * genders, three employees with position relations and four charge rows: current 8001 marked main,
 * current 8003, cancelled 8002, and 8004 with datastatus 0. The tests check which rows the list
 * journals and in what order, the checks before a cancel, the cancel, add, card and edit forms
 * with their parameters, the refresh after a successful save, and the log list.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class ChargePersonListPluginTest extends HostCase {
    /**
     * The list view returned by start, from which the messages shown to the user are read.
     */
    private FormView list;

    @BeforeEach
    void open() {
        list = start("""
                {"data": {
                  "haos_adminorgdetail": [{"id": 1001, "boid": 1001, "number": "G01", "name": "集团"}],
                  "hbss_sex": [{"id": 1, "name": "男"}, {"id": 2, "name": "女"}],
                  "hrpi_employee": [{"id": 3001, "name": "张三", "gender": 1, "headsculpture": "pic/zs.png"},
                    {"id": 3002, "name": "李四", "gender": 2}, {"id": 3003, "name": "王五"}],
                  "hrpi_empposorgrel": [{"id": 4001, "number": "P001", "employee": 3001}, {"id": 4002, "number": "P002", "employee": 3002},
                    {"id": 4003, "number": "P003", "employee": 3003}],
                  "haos_chargeperson": [
                    {"id": 8003, "adminorg": 1001, "empposorgrel": 4003, "effdt": "2024-01-01", "leffdt": "2999-12-31"},
                    {"id": 8002, "adminorg": 1001, "empposorgrel": 4002, "effdt": "2024-03-01", "leffdt": "2024-05-01", "datastatus": "2"},
                    {"id": 8001, "adminorg": 1001, "empposorgrel": 4001, "effdt": "2023-01-01", "leffdt": "2999-12-31", "ismain": true},
                    {"id": 8004, "adminorg": 1001, "empposorgrel": 4003, "effdt": "2024-09-01", "datastatus": "0"}]},
                 "open": {"form": "bos_list", "billFormId": "haos_chargeperson", "parent": "haos_adminorgdetail", "params": {"adminorg": 1001}}}""");
    }

    @Test
    void listShowsCurrentAndCancelledRowsMainFirstWithEmployeeDetails() {
        // Only three rows are journaled, so 8004 with datastatus 0 does not appear.
        List<String> rows = journal("[haos_chargepersonlist] row ");
        assertEquals(3, rows.size());
        // Main row 8001 comes first with its employee's gender name and photo path joined in, and
        // its open-ended leffdt shows as empty text.
        assertTrue(rows.get(0).contains("\"id\":8001,"));
        assertTrue(rows.get(0).contains("\"employee.gender.name\":\"男\",\"employee.headsculpture\":\"pic/zs.png\""));
        assertTrue(rows.get(0).contains("\"leffdt\":\"\""));
        // Current row 8003 follows, and cancelled 8002 comes last with its actual end date shown.
        assertTrue(rows.get(1).contains("\"id\":8003"));
        assertTrue(rows.get(2).contains("\"id\":8002") && rows.get(2).contains("\"leffdt\":\"2024-05-01\""));
    }

    @Test
    void removingNeedsASelectionOfRowsNotCancelledYet() {
        // With nothing selected, the first try only tips to select rows. With 8002 selected, which
        // is already cancelled, the tip names that row's person and no cancel form opens.
        act("{\"act\": \"operation\", \"key\": \"donothing_removecharge\"}");
        act("{\"act\": \"select\", \"rows\": [8001, 8002]}");
        act("{\"act\": \"operation\", \"key\": \"donothing_removecharge\"}");

        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 李四已取消部门负责人，无需重复操作。"), list.getMessages());
        assertNull(view("haos_chargeperson"));
    }

    @Test
    void removeAndNewOpenTheirFormsAndASuccessfulReturnRefreshes() {
        // Selecting two current rows opens the cancel form with the ids as a JSON array string,
        // operatetype 1 and the list's org id as a Long; closing it without a return leaves no
        // message.
        act("{\"act\": \"select\", \"rows\": [8001, 8003]}");
        act("{\"act\": \"operation\", \"key\": \"donothing_removecharge\"}");
        FormView cancel = view("haos_chargeperson");
        assertEquals("[8001,8003]", cancel.getFormShowParameter().getCustomParam("selectIds"));
        assertEquals("1", cancel.getFormShowParameter().getCustomParam("operatetype"));
        assertEquals(1001L, (Long) cancel.getFormShowParameter().getCustomParam("adminorg"));
        act("{\"act\": \"close\", \"form\": \"haos_chargeperson\"}");
        assertTrue(list.getMessages().isEmpty());

        // New opens the add form in ADDNEW with operatetype 0. Saving there closes the form,
        // refreshes the list once and shows the save-success message.
        act("{\"act\": \"operation\", \"key\": \"donothing_new\"}");
        FormView add = view("haos_chargeperson_add");
        assertEquals(OperationStatus.ADDNEW, add.getFormShowParameter().getStatus());
        assertEquals("0", add.getFormShowParameter().getCustomParam("operatetype"));
        act("{\"act\": \"operation\", \"form\": \"haos_chargeperson_add\", \"key\": \"donothing_savenew\"}");
        assertNull(view("haos_chargeperson_add"));
        assertEquals(1, journal("[haos_chargepersonlist] operation refresh: success").size());
        assertEquals(List.of("success: 保存成功。"), list.getMessages());
    }

    @Test
    void nameLinkOpensTheCardOtherLinksTheEditForm() {
        // The open_info link opens the card, passing the row id as a string parameter.
        act("{\"act\": \"hyperlink\", \"row\": 8003, \"field\": \"open_info\"}");
        assertEquals("8003", view("haos_chargepersoncard").getFormShowParameter().getCustomParam("id"));
        act("{\"act\": \"close\", \"form\": \"haos_chargepersoncard\"}");

        // Another field link, here effdt, opens the edit form on that row with operatetype 2 and
        // mulemployee disabled.
        act("{\"act\": \"hyperlink\", \"form\": \"haos_chargepersonlist\", \"row\": 8001, \"field\": \"effdt\"}");
        FormView edit = view("haos_chargeperson_add");
        assertEquals(8001L, edit.getModel().getDataEntity().getPkValue());
        assertEquals("2", edit.getFormShowParameter().getCustomParam("operatetype"));
        assertEquals(Boolean.FALSE, edit.getControlState("mulemployee", "enable"));
    }

    @Test
    void logOpensForTheListsOrgAndClosingTheListClosesItsOpener() {
        // The log list receives the list's org id as a one-element JSON array string.
        act("{\"act\": \"operation\", \"key\": \"viewchargepersonlog\"}");
        assertEquals("[1001]", view("haos_chargepersonloglist").getFormShowParameter().getCustomParam("adminOrgIds"));

        // Closing the list also closes the org detail form that opened it.
        act("{\"act\": \"close\", \"form\": \"haos_chargepersonlist\"}");
        assertNull(view("haos_adminorgdetail"));
    }
}
