/*
 * Checks the relation list under tree node 7002: confirming before removal, the row order, the
 * rules for opening a change, and the org filter lookup. openOn7002 opens the list with the given
 * data and selects node 7002 before each scenario. The removal is asked first and carried out only
 * after the user answers Yes. The last test starts the list inside a structure-type tab and shows
 * that closing the list also closes that tab.
 */
package kd.hr.haos.formplugin.web.otherstruct.othemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OthEmpRoleOrgRelListPluginTest extends OthStructCase {
    /**
     * Two relations in org 7002 with index 2 and 1. The indexes are listed in reverse of the ids,
     * so the sort test can tell the orders apart.
     */
    private static final String HELD = """
            "haos_othemproleorgrel": [{"id": 9501, "employee": 9001, "adminorg": 7002, "otherrole": 6102, "index": 2},
              {"id": 9502, "employee": 9002, "adminorg": 7002, "otherrole": 6101, "index": 1}]""";

    private static FormView openOn7002(String more) {
        FormView list = open("haos_othemproleorgrellist", more);
        act("{\"act\": \"node\", \"node\": \"7002\"}");
        return list;
    }

    @Test
    void removeAsksFirstAndDeletesTheSelectedRowsOnlyAfterYes() {
        FormView list = openOn7002(HELD);
        act("{\"act\": \"select\", \"rows\": [9501, 9502]}");
        act("{\"act\": \"operation\", \"key\": \"remove\"}");
        // Remove first asks for confirmation and gives the count of selected rows, for example 2.
        // Nothing is deleted yet.
        assertEquals("confirm: 你已选中2条记录，移除后将不可恢复，是否继续？ [OKCancel]", list.getMessages().get(0));
        assertEquals(2, all("haos_othemproleorgrel").size());

        act("{\"act\": \"answer\", \"result\": \"Yes\"}");
        // After Yes both rows are deleted and success is reported. The last page load shows 0
        // rows.
        assertEquals("success: 移除成功", list.getMessages().get(1));
        assertTrue(all("haos_othemproleorgrel").isEmpty());
        assertEquals("[haos_othemproleorgrellist] page 1: 0 of 0 rows", journal("page 1:").get(journal("page 1:").size() - 1));
    }

    @Test
    void cancelledRemoveKeepsTheRows() {
        openOn7002(HELD);
        act("{\"act\": \"select\", \"rows\": [9501]}");
        act("{\"act\": \"operation\", \"key\": \"remove\"}");
        // Answering Cancel leaves both records stored.
        act("{\"act\": \"answer\", \"result\": \"Cancel\"}");
        assertEquals(2, all("haos_othemproleorgrel").size());
    }

    @Test
    void rowsComeByOrgSortCodeThenIndex() {
        openOn7002(HELD);
        // Both rows share org 7002, so index decides the order, and 9502 (index 1) comes first.
        assertTrue(journal("row {").get(0).startsWith("[haos_othemproleorgrellist] row {\"id\":9502"));
    }

    @Test
    void changeNeedsOneRowAndTheModifyPermission() {
        FormView list = openOn7002(HELD);
        act("{\"act\": \"select\", \"rows\": [9501, 9502]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        act("{\"act\": \"select\", \"rows\": [9501]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");

        // Two selected rows give a tip. One row without the modify permission gives an error.
        // Neither case opens the edit form.
        assertEquals("tip: 请选择一条数据进行变更", list.getMessages().get(0));
        assertEquals("error: 无“人员角色关系”的“修改”权限，请联系管理员。", list.getMessages().get(1));
        assertNull(view("haos_othemproleorgrel"));

        // Reopened with the modify permission, the same single-row change opens the edit form,
        // captioned with the employee's name.
        openOn7002(HELD + ", \"host_userperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_othemproleorgrel\", \"permitem\": \"4715a0df000000ac\"}]");
        act("{\"act\": \"select\", \"rows\": [9501]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        assertEquals("张三", view("haos_othemproleorgrel").getFormShowParameter().getCaption());
    }

    @Test
    void orgFilterLookupGetsTheStructureAndClosingClosesTheTypeTab() {
        // Opens the list with haos_structtypetab as its parent and the shared PARAMS, with no
        // data.
        start("{\"data\": {}, \"open\": {\"form\": \"haos_othemproleorgrellist\", \"parent\": \"haos_structtypetab\", \"params\": " + PARAMS + "}}");
        act("{\"act\": \"filterf7\", \"field\": \"adminorg.id\"}");
        FormView lookup = view("haos_othorgteamf7");
        assertNotNull(lookup);
        // The org filter lookup gets the structure classification id and the project ids, here
        // [5001].
        assertEquals(3000000001L, (Long) lookup.getFormShowParameter().getCustomParam("struct_project_classify_id"));
        assertEquals("[5001]", String.valueOf((Object) lookup.getFormShowParameter().getCustomParam("struct_project_ids")));

        act("{\"act\": \"close\", \"form\": \"haos_othorgteamf7\"}");
        act("{\"act\": \"close\", \"form\": \"haos_othemproleorgrellist\"}");
        // Closing the list also closes its parent structure-type tab.
        assertNull(view("haos_structtypetab"));
    }
}
