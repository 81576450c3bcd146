/*
 * Tests the other-structure detail editor, where a left tree of admin orgs (org_tree) feeds a
 * right tree (other_tree) holding project 2001's structure. Tests check nodes, click add, remove
 * and clear buttons, drag nodes and save or enable. They then assert tips, the journalled
 * operation parameters, the parent page cache and the stored rows. Every scenario comes from
 * StructData, where project 2001 holds 1 > 2 > 4 and opens under the parent page
 * haos_structproject.
 */
package kd.hr.haos.formplugin.web.structproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.TreeView;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OtherStructDetailEditPluginTest extends HostCase {
    /**
     * The trailing %s lets a test append extra params, for example an adminorg to focus on when
     * the form opens.
     */
    private static final String OPEN = "{\"form\": \"haos_otherstructdetail\", \"parent\": \"haos_structproject\", \"params\": {\"id\": \"2001\"%s}}";

    private static FormView open(long user, String extraData) {
        return start(StructData.scenario(user, extraData, OPEN.formatted("")));
    }

    private static TreeView tree(String key) {
        return view("haos_otherstructdetail").getControl(key);
    }

    private static void acts(String... acts) {
        for (String a : acts) {
            act(a);
        }
    }

    /**
     * The nodes argument is raw JSON array content, so callers pass quoted ids such as
     * "\"1\",\"2\"".
     */
    private static String check(String tree, String nodes) {
        return "{\"act\": \"check\", \"control\": \"" + tree + "\", \"nodes\": [" + nodes + "]}";
    }

    private static String click(String control) {
        return "{\"act\": \"click\", \"control\": \"" + control + "\"}";
    }

    @Test
    void adjustedTreeIsHandedToSaveAndFormCloses() {
        open(1, "{}");
        // Org 5 shows in the left tree, while disabled org 6 stays hidden until the disabled
        // filter is used.
        assertNotNull(tree("org_tree").getNode("5"));
        assertNull(tree("org_tree").getNode("6"));
        // Adds org 3 under root 1, drags 4 under 3, clears the right-tree checks so that only org
        // 2 is checked, and removes it before saving.
        acts(check("org_tree", "\"3\""), check("other_tree", "\"1\""), click("btn_addnode"),
                "{\"act\": \"drag\", \"control\": \"other_tree\", \"node\": \"4\", \"to\": \"3\"}",
                click("clean_struct"), check("other_tree", "\"2\""), click("btn_delnode"),
                "{\"act\": \"operation\", \"key\": \"btnsave\"}");

        // The saved structure lists 1 as root, 3 under 1 and 4 under 3, with org 2 gone. permFlag
        // is true on each entry for user 1, who holds the allorg permission.
        assertEquals(1, journal("other_struct_op_params=[{\"orgId\":1,\"parentId\":null,\"permFlag\":true,\"changeTypeId\":null},"
                + "{\"orgId\":3,\"parentId\":1,\"permFlag\":true,\"changeTypeId\":null},"
                + "{\"orgId\":4,\"parentId\":3,\"permFlag\":true,\"changeTypeId\":null}]").size());
        // Root 1 was kept, so the parent page records that the root did not change.
        assertEquals("false", view("haos_structproject").getPageCache().get("root_change"));
        assertEquals(1, journal("return to parent: 保存成功。").size());
        // After a successful save the editor closes and the edit mutex on project 2001 is
        // released.
        assertNull(view("haos_otherstructdetail"));
        assertEquals(1, journal("mutex released: haos_structproject edit_struct 2001").size());
        // Reopening from the store shows that the moves and the removal were persisted.
        Runner.open(JSON.parseObject(OPEN.formatted("")));
        assertEquals("3", tree("other_tree").getNode("4").getParentid());
        assertNull(tree("other_tree").getNode("2"));
    }

    @Test
    void addAndRemoveNeedFittingSelections() {
        FormView form = open(1, "{}");
        // Add with nothing checked; add with only a left org; add with two right parents; remove
        // the enabled project's root; clear the checks and remove with nothing checked. Each step
        // yields one tip, in this order.
        acts(click("btn_addnode"), check("org_tree", "\"3\""), click("btn_addnode"), check("other_tree", "\"1\",\"2\""),
                click("btn_addnode"), click("btn_delnode"), click("clean_struct"), click("btn_delnode"));

        assertEquals(List.of("tip: 请从左树选择要添加的组织。", "tip: 请从右树选择一个组织作为上级组织。",
                "tip: 请从右树选择一个组织作为上级组织，当前已选数量：2。", "tip: 只有待启用的架构允许更换根组织。",
                "tip: 请从右树选择需要移除的组织。"), form.getMessages());
        // None of the refused attempts added org 3.
        assertNull(tree("other_tree").getNode("3"));
    }

    @Test
    void pendingProjectMayReplaceItsRoot() {
        // Enable value "10" marks project 2001 as pending. That shows the enable button and fills
        // bsed from its effdt of 2024-07-01.
        FormView form = open(1, "{\"haos_structproject\": " + StructData.project("10", 1) + "}");
        assertEquals(true, form.getControlState("btnenable", "visible"));
        assertEquals("2024-07-01", form.getModel().getDataEntity().getString("bsed"));
        // Removes root 1 and tries to add two left orgs as the new root, which is refused. It then
        // clears the checks, adds org 3 alone as root and enables the project.
        acts(check("other_tree", "\"1\""), click("btn_delnode"), check("org_tree", "\"2\",\"3\""), click("btn_addnode"),
                click("clean_org"), check("org_tree", "\"3\""), click("btn_addnode"),
                "{\"act\": \"operation\", \"key\": \"btnenable\"}");

        assertEquals("tip: 请先从左树选择一个组织添加为根组织，当前已选数量：2。", form.getMessages().get(0));
        // Org 3 is saved with a null parent, as the new root.
        assertEquals(1, journal("other_struct_op_params=[{\"orgId\":3,\"parentId\":null").size());
        assertEquals("true", view("haos_structproject").getPageCache().get("root_change"));
        assertEquals(1, journal("return to parent: 保存并启用方案成功。").size());
        // Enabling stores "1" in the project's enable field.
        assertEquals("1", Store.current().find("haos_structproject", 2001L).getString("enable"));
    }

    @Test
    void pendingProjectShowsTheRowsThatStartOnItsEffectiveDate() {
        // These rows replace the standard structure rows and start on the effective date
        // 2024-07-01, later than now (2024-06-01), yet the pending project still shows them.
        open(1, "{\"haos_structproject\": " + StructData.project("10", 1) + ", \"haos_adminorgstruct\": ["
                + "{\"id\": 1, \"adminorg\": 1, \"structproject\": 2001, \"structlongnumber\": \"01\", \"level\": 1, \"isroot\": true, \"startdate\": \"2024-07-01\", \"enddate\": \"2999-12-31\"},"
                + "{\"id\": 2, \"adminorg\": 2, \"parentorg\": 1, \"structproject\": 2001, \"structlongnumber\": \"01!02\", \"level\": 2, \"startdate\": \"2024-07-01\", \"enddate\": \"2999-12-31\"}]}");
        assertEquals("1", tree("other_tree").getNode("2").getParentid());
    }

    @Test
    void addingWithSubordinatesMovesOrgsAlreadyThere() {
        open(1, "{}");
        // With orgcheckbox on, org 2 is added under root 1 together with its subordinates. Orgs 2
        // and 4 were already in the tree, so they are deleted and placed again. The drag of 2 onto
        // its own descendant 5 is then attempted.
        acts("{\"act\": \"set\", \"field\": \"orgcheckbox\", \"value\": true}", check("org_tree", "\"2\""),
                check("other_tree", "\"1\""), click("btn_addnode"),
                "{\"act\": \"drag\", \"control\": \"other_tree\", \"node\": \"2\", \"to\": \"5\"}");

        // The single delete covers exactly the orgs 2 and 4 that were already in the right tree.
        assertEquals(1, journal("control other_tree.delete = [\"2\",\"4\"]").size());
        // The hierarchy 1 > 2 > 4 > 5 survives the drag of 2 onto 5.
        assertEquals("4", tree("other_tree").getNode("5").getParentid());
        assertEquals("2", tree("other_tree").getNode("4").getParentid());
        assertEquals("1", tree("other_tree").getNode("2").getParentid());
    }

    private static void addVirtualOrg() {
        // The dialog opens with the checked node 2 as parentorg, and returning its model adds org
        // 9 under 2.
        acts(check("other_tree", "\"2\""), click("add_org"),
                "{\"act\": \"set\", \"field\": \"orgid\", \"value\": 9}",
                "{\"act\": \"set\", \"field\": \"name\", \"value\": \"项目虚拟组\"}",
                "{\"act\": \"set\", \"field\": \"parentorg\", \"value\": 2}", "{\"act\": \"return\", \"model\": true}");
    }

    @Test
    void virtualOrgIsAddedAndEditedAndTheTemporaryOneDroppedOnClose() {
        FormView form = open(1, "{}");
        // Clicking add_org with nothing checked in the right tree only gives a tip.
        act(click("add_org"));
        addVirtualOrg();
        assertEquals("tip: 请从右树选择一个组织作为虚拟组织的上级组织。", form.getMessages().get(0));
        assertEquals(1, journal("open haos_virtualorg (Modal, from haos_otherstructdetail) params {\"parentorg\":\"2\"").size());
        // describe() appends the [虚拟组织] marker to the name of a virtual org.
        assertEquals("项目虚拟组 [虚拟组织]", tree("other_tree").getNode("9").describe());
        // The added virtual org is recorded as row 0 of entryentity.
        assertEquals(9L, form.getModel().getEntryRowEntity("entryentity", 0).getLong("orgid"));

        // The edit icon reopens the dialog for node 9, and the returned name replaces the node
        // text.
        acts("{\"act\": \"icon\", \"control\": \"other_tree\", \"node\": \"9\", \"icon\": \"edit_org\"}",
                "{\"act\": \"set\", \"field\": \"orgid\", \"value\": 9}", "{\"act\": \"set\", \"field\": \"parentorg\", \"value\": 2}",
                "{\"act\": \"set\", \"field\": \"adminorg\", \"value\": 9}",
                "{\"act\": \"set\", \"field\": \"name\", \"value\": \"项目虚拟一组\"}", "{\"act\": \"return\", \"model\": true}");
        assertEquals("项目虚拟一组", tree("other_tree").getNode("9").getText());

        // Closing with unsaved changes asks for confirmation, and answering OK closes the form.
        acts("{\"act\": \"close\"}", "{\"act\": \"answer\", \"result\": \"OK\"}");
        assertTrue(form.getMessages().get(1).startsWith("confirm: 检测到您有更改内容"));
        // Temporary virtual org 9 is deleted from the store when the form closes unsaved.
        assertNull(Store.current().find("haos_adminorgdetail", 9L));
        assertNull(view("haos_otherstructdetail"));
    }

    @Test
    void removingVirtualOrgAsksFirst() {
        FormView form = open(1, "{}");
        addVirtualOrg();
        // Removing a virtual org asks first, so node 9 stays until the answer arrives.
        acts(click("clean_struct"), check("other_tree", "\"9\""), click("btn_delnode"));
        assertNotNull(tree("other_tree").getNode("9"));
        act("{\"act\": \"answer\", \"result\": \"Yes\"}");

        assertTrue(form.getMessages().get(0).startsWith("confirm: 检测到您需移出虚拟组织"));
        assertNull(tree("other_tree").getNode("9"));
        // Answering Yes removes the node, its entryentity row and the stored org 9.
        assertTrue(form.getModel().getDataEntity().getDynamicObjectCollection("entryentity").isEmpty());
        assertNull(Store.current().find("haos_adminorgdetail", 9L));
    }

    @Test
    void treesShowOnlyPermittedOrgsAndSavingLeavesTheHiddenOnesInPlace() {
        // User 2's only project-scoped permission covers org 2 without subordinates, so the right
        // tree roots at 2 and hides 4. The second row covers org 1 with its subordinates, outside
        // any project.
        FormView form = open(2, """
                {"hrcs_dataperm": [{"id": 1, "user": 2, "structproject": 2001, "org": 2},
                                   {"id": 2, "user": 2, "org": 1, "containssub": true}]}""");
        assertEquals("2", tree("other_tree").getRoots().get(0).getId());
        assertNull(tree("other_tree").getNode("4"));
        // Adding org 1, which already sits in the right tree outside the user's reach, is refused.
        // Adding org 2 is refused too, because its subordinates cannot be removed by this user.
        acts(check("org_tree", "\"1\""), check("other_tree", "\"2\""), click("btn_addnode"), click("clean_org"),
                check("org_tree", "\"2\""), click("btn_addnode"));

        assertEquals(List.of("tip: “集团，G01”已存在右树中，您无权变更该组织。",
                "tip: 检测到组织“华东公司”存在下级组织，但您没有移除这些下级组织的权限，无法移除组织“华东公司”。"), form.getMessages());
        act("{\"act\": \"operation\", \"key\": \"btnsave\"}");
        assertEquals(1, journal("return to parent: 保存成功。").size());
        // No structure rows are written, so the hidden orgs keep their place.
        assertTrue(journal("haos_adminorgstruct").isEmpty());
    }

    @Test
    void creatorSeesAllOnlyWhenTheParameterSaysSo() {
        // User 2 created the project but has no permission rows, so the tree is empty and the
        // no-data panel shows.
        FormView form = open(2, "{\"haos_structproject\": " + StructData.project("1", 2) + "}");
        assertEquals(true, form.getControlState("nodataap", "visible"));
        assertTrue(tree("other_tree").getRoots().isEmpty());

        // A system parameter row for org 100000 with creatorhaspermission true lets the creator
        // see every org.
        form = open(2, "{\"haos_structproject\": " + StructData.project("1", 2) + ","
                + "\"haos_sysparam\": [{\"id\": 1, \"org\": 100000, \"creatorhaspermission\": true}]}");
        assertEquals(false, form.getControlState("nodataap", "visible"));
        assertNotNull(tree("other_tree").getNode("4"));
    }

    @Test
    void searchFindsOrgsAndFilterShowsDisabledOnes() {
        // The adminorg param 销售部 focuses node 4 when the form opens.
        FormView form = start(StructData.scenario(1, "{}", OPEN.formatted(", \"adminorg\": \"销售部\"")));
        assertEquals("4", form.getControlState("other_tree", "focus"));
        // A search with no match gives a tip. The filter opens a floating dialog, and returning
        // true from it shows disabled orgs.
        acts("{\"act\": \"search\", \"control\": \"othersearch\", \"text\": \"无此组织\"}", click("org_tree_filter"),
                "{\"act\": \"return\", \"data\": true}");

        assertEquals("tip: 未找到名称包含“无此组织”的组织。", form.getMessages().get(0));
        assertEquals(1, journal("open haos_orgtreefiter \"显示禁用\" (Floating in org_tree_filter").size());
        // Disabled org 6 now shows in the left tree, marked [已停用].
        assertEquals("旧部门 [已停用]", tree("org_tree").getNode("6").describe());
    }
}
