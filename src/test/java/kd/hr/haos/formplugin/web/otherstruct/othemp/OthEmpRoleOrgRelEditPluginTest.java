/*
 * Drives the edit form of person-role-org relations, opened from the relation list either by "new"
 * on a tree node or by "modify" on a selected row. The tests check the field defaults, the history
 * table filled when an employee is chosen, and the date order rule. They also check how role and
 * org depend on each other, and which filters the role, org and employee lookups get. The HISTORY
 * data gives employee 9001 three relations and gives user 1 data permission on org 7002 and admin
 * org 1001, which drives the lookup and history checks.
 */
package kd.hr.haos.formplugin.web.otherstruct.othemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OthEmpRoleOrgRelEditPluginTest extends OthStructCase {
    /**
     * Role QA (6103) belongs to the disabled org 7003. Employee 9001 has two open relations in
     * 7002, started 2024-01-01 and 2024-06-01, and one in 7003 that ended 2023-12-31. The data
     * permissions cover org 7002 of project 5001 and admin org 1001.
     */
    private static final String HISTORY = """
            "haos_othrole_xm": [{"id": 6103, "number": "QA", "name": "质量专员", "adminorg": 7003, "sourcetpl": 6002}],
            "haos_othemproleorgrel": [
              {"id": 9501, "employee": 9001, "adminorg": 7002, "otherrole": 6102, "startdate": "2024-01-01", "enddate": "2999-12-31"},
              {"id": 9502, "employee": 9001, "adminorg": 7002, "otherrole": 6101, "startdate": "2024-06-01", "enddate": "2999-12-31"},
              {"id": 9503, "employee": 9001, "adminorg": 7003, "otherrole": 6103, "startdate": "2023-01-01", "enddate": "2023-12-31"}],
            "bos_user": [{"id": 9101, "number": "E001", "name": "张三", "phone": "13800000001"}],
            "hrcs_dataperm": [{"id": 1, "user": 1, "entity": "haos_othemproleorgrel", "structproject": 5001, "org": 7002},
              {"id": 2, "user": 1, "entity": "haos_adminorgdetail", "org": 1001}]""";

    private static FormView addOn(String node) {
        return addOn(node, HISTORY);
    }

    /**
     * Opens the list with the given data, selects the tree node, runs "new", and returns the edit
     * form that this opens.
     */
    private static FormView addOn(String node, String data) {
        open("haos_othemproleorgrellist", data);
        act("{\"act\": \"node\", \"node\": \"" + node + "\"}");
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        return view("haos_othemproleorgrel");
    }

    @Test
    void addingOnANodeTakesItsOrgAndAnEmployeeBringsHisPermittedHistoryNewestFirst() {
        FormView edit = addOn("7002");
        // The new form's caption reads "添加成员", and the selected node 7002 becomes the org.
        assertEquals("添加成员", edit.getFormShowParameter().getCaption());
        assertEquals(7002L, edit.getModel().getDataEntity().getLong("adminorg.id"));

        set("employee", 9001);
        DynamicObjectCollection history = edit.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Only the two relations in 7002 are listed. The 7003 record is left out, and 9502
        // (started 2024-06-01) comes before 9501 (2024-01-01), so the newest is first. The phone
        // is copied from the user.
        assertEquals(2, history.size());
        assertEquals(9502L, history.get(0).getLong("entryboid"));
        assertEquals(9501L, history.get(1).getLong("entryboid"));
        assertEquals("13800000001", edit.getModel().getValue("phone"));

        set("employee", null);
        // Clearing the employee empties the history table that was filled for him.
        assertTrue(history.isEmpty());
    }

    @Test
    void disabledNodeOrgIsNotTaken() {
        // Node 7003 is a disabled org, so the new record gets no org.
        assertNull(addOn("7003", "").getModel().getValue("adminorg"));
    }

    @Test
    void endDateNeedsAStartDateNotAfterIt() {
        FormView edit = addOn("7002");
        set("enddate", "2025-12-31");
        set("startdate", "2025-03-01");
        set("enddate", "2025-02-01");
        // An end date entered with no start date gives a tip. An end date before the start date
        // gives a second tip and is cleared.
        assertEquals("tip: 请先选择任职开始日期", edit.getMessages().get(0));
        assertEquals("tip: 任职结束日期需晚于等于任职开始日期", edit.getMessages().get(1));
        assertNull(edit.getModel().getValue("enddate"));
        set("enddate", "2025-03-01");
        // An end date equal to the start date is accepted.
        assertEquals("2025-03-01", kd.bos.host.Values.text(edit.getModel().getValue("enddate")));
    }

    @Test
    void roleBringsItsOrgAndAnotherOrgClearsTheRole() {
        FormView edit = addOn("7002");
        set("adminorg", null);
        set("otherrole", 6104);
        // With no org set, choosing role 6104 fills in its org 7001.
        assertEquals(7001L, edit.getModel().getDataEntity().getLong("adminorg.id"));
        assertEquals(6104L, edit.getModel().getDataEntity().getLong("otherrole.id"));
        set("adminorg", 7002);
        // Changing the org to 7002 clears a role that belongs to 7001.
        assertNull(edit.getModel().getValue("otherrole"));
    }

    @Test
    void lookupsAreNarrowedToTheOrgTheStructureAndThePermittedOrgs() {
        addOn("7002");
        act("{\"act\": \"f7\", \"control\": \"otherrole\"}");
        // With org 7002 set, the role lookup shows that org's two roles. With no org, it is
        // limited to roles whose template has structure type 3000000001.
        assertEquals(2, journal("[bos_listf7] row").size());
        act("{\"act\": \"close\", \"form\": \"bos_listf7\"}");
        set("adminorg", null);
        act("{\"act\": \"f7\", \"control\": \"otherrole\"}");
        assertEquals("[sourcetpl.structtype = 3000000001]", ((ListShowParameter) view("bos_listf7").getFormShowParameter())
                .getListFilterParameter().all().toString());
        act("{\"act\": \"close\", \"form\": \"bos_listf7\"}");

        act("{\"act\": \"f7\", \"control\": \"adminorg\"}");
        ListShowParameter orgs = (ListShowParameter) view("haos_othorgteamf7").getFormShowParameter();
        // The org lookup shows only enabled orgs and receives the structure classification id.
        assertEquals("[adminorg.enable = '1']", orgs.getTreeFilterParameter().getQFilters().toString());
        assertEquals(3000000001L, (Long) orgs.getCustomParam("struct_project_classify_id"));
        act("{\"act\": \"close\", \"form\": \"haos_othorgteamf7\"}");

        act("{\"act\": \"f7\", \"control\": \"employee\"}");
        // The employee lookup tree is limited to admin org 1001, the one org granted to user 1 for
        // haos_adminorgdetail.
        assertEquals("[id in (1001)]", ((ListShowParameter) view("bos_listf7").getFormShowParameter())
                .getTreeFilterParameter().getQFilters().toString());
    }

    @Test
    void editingShowsTheEmployeeAsCaptionAndHisOtherRecords() {
        // The extra host_userperm record gives user 1 the permission item that the modify action
        // requires.
        open("haos_othemproleorgrellist", HISTORY + ", \"host_userperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_othemproleorgrel\", \"permitem\": \"4715a0df000000ac\"}]");
        act("{\"act\": \"node\", \"node\": \"7002\"}");
        act("{\"act\": \"select\", \"rows\": [9501]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        FormView edit = view("haos_othemproleorgrel");
        // In modify mode the caption is the employee's name. The history shows his other record
        // 9502, without the edited 9501.
        assertEquals("张三", edit.getFormShowParameter().getCaption());
        DynamicObjectCollection history = edit.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(1, history.size());
        assertEquals(9502L, history.get(0).getLong("entryboid"));

        act("{\"act\": \"close\", \"form\": \"haos_othemproleorgrel\"}");
        // Closing the edit form empties the history collection read earlier.
        assertTrue(history.isEmpty());
    }
}
