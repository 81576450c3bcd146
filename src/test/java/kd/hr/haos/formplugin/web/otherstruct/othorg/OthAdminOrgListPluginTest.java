/*
 * Checks the list of "_xm" organisations. Each org row carries a count of its live roles and a
 * count of its distinct live holders. These counts link to the role view and the people view. A
 * change opens only for one enabled org and only with the modify permission. "Add from admin orgs"
 * and the parent filter lookup get the list's structure. The helpers orgs and MODIFY_PERM are
 * shared with the edit and view tests of this package.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OthAdminOrgListPluginTest extends OthStructCase {
    /**
     * Gives user 1 the permission item on haos_othadminorg_xm that the modify action requires.
     */
    static final String MODIFY_PERM = "\"host_userperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_othadminorg_xm\", \"permitem\": \"4715a0df000000ac\"}]";

    /**
     * Opens the org list of entity haos_othadminorg_xm with the extra data and selects the given
     * tree node.
     */
    static FormView orgs(String node, String moreData) {
        FormView list = openOf("haos_othadminorglist", "haos_othadminorg_xm", moreData);
        act("{\"act\": \"node\", \"node\": \"" + node + "\"}");
        return list;
    }

    @Test
    void countsActiveRolesAndDistinctHoldersOfEnabledOrgsAndOpensTheirViews() {
        orgs("7001", """
                "haos_othrole_xm": [{"id": 6105, "number": "QA", "name": "测试工程师", "adminorg": 7002, "startdate": "2024-01-01", "enddate": "2024-12-31"},
                  {"id": 6106, "number": "QA", "name": "测试工程师", "adminorg": 7003, "startdate": "2024-01-01", "enddate": "2999-12-31"}],
                "haos_othemproleorgrel": [{"id": 9501, "employee": 9001, "adminorg": 7002, "otherrole": 6101, "enddate": "2999-12-31"},
                  {"id": 9502, "employee": 9001, "adminorg": 7002, "otherrole": 6102, "enddate": "2999-12-31"},
                  {"id": 9503, "employee": 9002, "adminorg": 7002, "otherrole": 6102, "enddate": "2999-12-31", "businessstatus": "0"},
                  {"id": 9504, "employee": 9002, "adminorg": 7001, "otherrole": 6104, "enddate": "2025-02-28"}]""");
        // For root 7001, role 6104 counts as live, while its only holder record ended 2025-02-28
        // and is not counted.
        assertEquals("{\"id\":7001,\"number\":\"XM01\",\"name\":\"项目部\",\"parentorg\":\"\",\"rolecount\":\"1\",\"personcount\":\"0\"}",
                row(7001));
        // Org 7002 counts roles 6101 and 6102 but not 6105, which ended 2024-12-31. It counts one
        // holder: 9001 appears twice, and 9002's only open record has businessstatus "0".
        assertEquals("\"rolecount\":\"2\",\"personcount\":\"1\"}", row(7002).substring(row(7002).indexOf("\"rolecount")));
        // Org 7003 is disabled and shows zeros, although its role 6106 is still open.
        assertEquals("\"rolecount\":\"0\",\"personcount\":\"0\"}", row(7003).substring(row(7003).indexOf("\"rolecount")));

        act("{\"act\": \"hyperlink\", \"row\": 7002, \"field\": \"personcount\"}");
        FormView people = view("haos_othemproleorgrelview");
        assertEquals(7002L, (Long) people.getFormShowParameter().getCustomParam("adminorg"));
        // The people view gets org 7002 and shows three rows, although its count was 1.
        assertEquals(3, people.getModel().getEntryRowCount("entryentity"));
    }

    private static String row(long id) {
        var rows = journal("row {\"id\":" + id + ",");
        // Takes the last journal line for the id, so it reads the most recent rendering of the
        // row, and cuts it from its first brace.
        return rows.get(rows.size() - 1).substring(rows.get(rows.size() - 1).indexOf('{'));
    }

    @Test
    void changeNeedsOneEnabledOrgAndTheModifyPermission() {
        FormView list = orgs("7001", "");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        act("{\"act\": \"select\", \"rows\": [7003]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        act("{\"act\": \"select\", \"rows\": [7002]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        // Nothing selected, the disabled 7003, and 7002 without permission each give one message,
        // in that order.
        assertEquals("[tip: 仅能选择一条数据进行变更。, tip: 组织已停用，不能进行变更。, error: 无“其他组织-项目团队”的“修改”权限，请联系管理员。]",
                list.getMessages().toString());
        assertNull(view("haos_othadminorg_xm"));

        orgs("7001", MODIFY_PERM);
        act("{\"act\": \"select\", \"rows\": [7002]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        FormView change = view("haos_othadminorg_xm");
        // With permission the change form gets the org as boid and shows the confirm-change bar.
        assertEquals(7002L, (Long) change.getFormShowParameter().getCustomParam("boid"));
        assertEquals(true, change.getControlState("bar_confirmchange", "visible"));
    }

    @Test
    void addingFromAdminOrgsOpensItsPageForTheTypeAndTheCurrentNode() {
        orgs("7002", "");
        act("{\"act\": \"operation\", \"key\": \"donothing_ot_addbyorg\"}");
        FormView add = view("haos_othaddbyorg");
        assertEquals("从行政组织添加-项目团队", add.getFormShowParameter().getCaption());
        // The page gets the project ids, the current node's name, the entity type and the
        // structure type id.
        assertEquals("{struct_project_ids=[5001], adminorg=研发组, entitytype.number=haos_othadminorg_xm, structproject=3000000001}",
                add.getFormShowParameter().getCustomParams().toString());
    }

    @Test
    void theParentFilterLookupOffersTheOrgsOfTheListsStructure() {
        orgs("7001", "");
        act("{\"act\": \"filterf7\", \"field\": \"parentothorg.name\"}");
        // The parent filter lookup is limited to project 5001 of the list.
        assertEquals("[5001]", String.valueOf((Object) view("haos_othorgteamf7").getFormShowParameter().getCustomParam("struct_project_ids")));
    }
}
