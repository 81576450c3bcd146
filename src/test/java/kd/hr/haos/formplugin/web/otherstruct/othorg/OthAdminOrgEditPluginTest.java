/*
 * Drives the edit form of "_xm" organisations, opened from the org list either by "new" on a tree
 * node or by "modify" on a selected org. The tests check which defaults the tree node and the data
 * permissions give, and the save checks for name and duplicate number. They check that the start
 * date is moved up to the parent's start, that saving refreshes the list, and how a change moves
 * an org. A dated change also splits its structure row in two.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OthAdminOrgEditPluginTest extends OthStructCase {
    /**
     * Data permissions of user 1 in project 5001 cover only orgs 7002 and 7003, not the root 7001.
     */
    private static final String SOME_ORGS = "\"hrcs_dataperm\": [{\"id\": 1, \"user\": 1, \"structproject\": 5001, \"org\": 7002},"
            + " {\"id\": 2, \"user\": 1, \"structproject\": 5001, \"org\": 7003}]";

    /**
     * Opens the org list through the list test's helper, selects the node, runs "new" and returns
     * the edit form.
     */
    private static FormView addOn(String node, String moreData) {
        OthAdminOrgListPluginTest.orgs(node, moreData);
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        return view("haos_othadminorg_xm");
    }

    @Test
    void aNewOrgUnderTheNodeStartsNoEarlierThanItsParentAndIsSavedForTheStructure() {
        FormView edit = addOn("7002", "");
        assertEquals("新增组织", edit.getFormShowParameter().getCaption());
        // The node 7002 fills in both the parent and the structure parent, and the classification
        // is set to the structure type.
        assertEquals("7002 7002 3000000001", edit.getModel().getDataEntity().getLong("parentorg.id") + " "
                + edit.getModel().getDataEntity().getLong("parentothorg.id") + " " + edit.getModel().getDataEntity().getLong("otclassify.id"));
        set("parentothorg", 7001);
        set("number", "XM0101");
        // The first save fails because the name is missing. After the name is set, the second save
        // fails because number XM0101 already exists.
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        set("name", "运维组");
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        assertEquals(1, journal("operation save: failure: 请填写“名称”。").size());
        assertEquals(1, journal("operation save: failure: 编码“XM0101”已存在。").size());
        set("number", "XM0103");
        set("bsed", "2019-01-01");
        // A start date of 2019-01-01 is earlier than the parent's earliest start 2020-01-01. It is
        // reset to 2020-01-01 with a tip.
        assertEquals("tip: 生效日期应晚于等于上级组织的最早生效日期“2020-01-01“，已自动更新生效日期为“2020-01-01“。", edit.getMessages().get(0));
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        // The save carries the structure project 5001 in its options, and the org list is
        // refreshed after it.
        assertEquals(1, journal("[haos_othadminorg_xm] operation save: success {OP_STRUCT_PROJECT_ID_KEY=5001}").size());
        assertFalse(journal("[haos_othadminorglist] operation refresh").isEmpty());
        // The stored parentorg follows the structure parent 7001 chosen on the form.
        assertEquals(7001L, stored("haos_othadminorg_xm", edit.getModel().getDataEntity().getLong("id")).getLong("parentorg.id"));
    }

    @Test
    void theNodeBecomesTheParentOnlyWhereTheUserMayWork() {
        // Node 7002 is permitted and becomes the parent. Node 7001 is not permitted, so no parent
        // is filled in, though the classification still is.
        assertEquals(7002L, addOn("7002", SOME_ORGS).getModel().getDataEntity().getLong("parentorg.id"));
        FormView edit = addOn("7001", SOME_ORGS);
        assertNull(edit.getModel().getValue("parentothorg"));
        assertEquals(3000000001L, edit.getModel().getDataEntity().getLong("otclassify.id"));
    }

    @Test
    void aChangeMovesAnOrgInTheStructureButNotUnderItselfNorTheRootAnywhere() {
        OthAdminOrgListPluginTest.orgs("7001", OthAdminOrgListPluginTest.MODIFY_PERM);
        act("{\"act\": \"select\", \"rows\": [7002]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        FormView change = view("haos_othadminorg_xm");
        set("parentothorg", 7002);
        // Choosing the org itself as its parent is refused, and the old parent 7001 stays.
        assertEquals("tip: 不能选择本组织或下级组织作为上级", change.getMessages().get(0));
        assertEquals(7001L, change.getModel().getDataEntity().getLong("parentothorg.id"));
        set("parentothorg", 7003);
        act("{\"act\": \"operation\", \"key\": \"confirmchange\"}");
        // After the change is confirmed, the list tree shows 7002 under 7003.
        assertEquals("7003", ((TreeView) view("haos_othadminorglist").getControl("treeview")).getNode("7002").getParentid());

        act("{\"act\": \"select\", \"form\": \"haos_othadminorglist\", \"rows\": [7001]}");
        act("{\"act\": \"item\", \"form\": \"haos_othadminorglist\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        // For the root 7001 the structure parent field is disabled.
        assertEquals(false, view("haos_othadminorg_xm").getControlState("parentothorg", "enable"));
    }

    @Test
    void aMoveFromALaterDateIsWrittenOnceAndFoundByTheNextSave() {
        OthAdminOrgListPluginTest.orgs("7001", OthAdminOrgListPluginTest.MODIFY_PERM);
        act("{\"act\": \"select\", \"rows\": [7002]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        set("bsed", "2025-04-01");
        set("parentothorg", 7003);
        act("{\"act\": \"operation\", \"key\": \"confirmchange\"}");
        set("name", "研发二组");
        act("{\"act\": \"operation\", \"key\": \"confirmchange\"}");
        // Moving from 2025-04-01 ends the old structure row on 2025-03-31 under 7001 and adds one
        // row from 2025-04-01 under 7003. The following rename adds no third row.
        assertEquals("[2020-01-01 2025-03-31 7001, 2025-04-01 2999-12-31 7003]", all("haos_adminorgstruct").stream()
                .filter(row -> row.getLong("adminorg.id") == 7002L).map(row -> row.getString("startdate").substring(0, 10) + " "
                        + row.getString("enddate").substring(0, 10) + " " + row.getLong("parentorg.id")).sorted().toList().toString());
    }
}
