/*
 * Drives the add-from-admin-org page of the other-org list through the test host and checks what
 * it copies, saves and refuses. Each case opens the list at node 7002 with ADMIN_ORGS plus extra
 * data and runs donothing_ot_addbyorg, which opens haos_othaddbyorg. The case then ticks nodes in
 * the admin tree (org_tree) and in the other-org tree (other_tree) and clicks the page's buttons.
 * The add button pairs the ticked admin orgs with one ticked parent on the right. Save writes
 * those pairs as new other-orgs, reports on the list and closes the page. Rows made by a save are
 * told apart by ids above 10,000,000.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherOrgAddByOrgEditPluginTest extends OthStructCase {
    /** Admin orgs 集团 (100) over 华东公司 (200) over 财务部 (210) and 人事部 (220), and an org E already in the type. */
    private static final String ADMIN_ORGS = """
            "haos_adminorgdetail": [{"id": 100, "boid": 100, "number": "G", "name": "集团", "structnumber": "G", "status": "C"},
              {"id": 200, "boid": 200, "number": "E", "name": "华东公司", "parentorg": 100, "structnumber": "E", "status": "C"},
              {"id": 210, "boid": 210, "number": "E1", "name": "财务部", "parentorg": 200, "structnumber": "E1", "status": "C"},
              {"id": 220, "boid": 220, "number": "E2", "name": "人事部", "parentorg": 200, "structnumber": "E2", "status": "C"}],
            "haos_othadminorg_xm": [{"id": 7005, "boid": 7005, "number": "E", "name": "旧华东", "otclassify": 3000000001, "bsed": "2020-01-01", "bsled": "2999-12-31"}],
            "haos_adminorgstruct": [
              {"id": 1, "adminorg": 100, "structproject": 1010, "structlongnumber": "G", "level": 1, "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 2, "adminorg": 200, "parentorg": 100, "structproject": 1010, "structlongnumber": "G!E", "level": 2, "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 3, "adminorg": 210, "parentorg": 200, "structproject": 1010, "structlongnumber": "G!E!E1", "level": 3, "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 4, "adminorg": 220, "parentorg": 200, "structproject": 1010, "structlongnumber": "G!E!E2", "level": 3, "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 8001, "adminorg": 7001, "structproject": 5001, "structlongnumber": "XM01", "level": 1, "isroot": true, "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 8002, "adminorg": 7002, "parentorg": 7001, "structproject": 5001, "structlongnumber": "XM01!XM0101", "level": 2, "startdate": "2020-01-01", "enddate": "2999-12-31"}]""";
    /**
     * Grants user 1 a permission item on haos_othadminorg_xm, and cases that leave it out see the
     * save refused. It begins with a comma so it can follow ADMIN_ORGS directly.
     */
    private static final String SAVE_PERM = ", \"host_userperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_othadminorg_xm\", \"permitem\": \"3ZD+BCF49Q+6\"}]";

    /**
     * Opens the list through OthAdminOrgListPluginTest.orgs with node 7002 and ADMIN_ORGS followed
     * by moreData, so moreData must be empty or start with a comma. It returns the page the
     * operation opens.
     */
    private static FormView addPage(String moreData) {
        OthAdminOrgListPluginTest.orgs("7002", ADMIN_ORGS + moreData);
        act("{\"act\": \"operation\", \"key\": \"donothing_ot_addbyorg\"}");
        return view("haos_othaddbyorg");
    }

    /**
     * Joins the node ids into a JSON array, so check("org_tree", "200", "210") sends ["200",
     * "210"]. The ids go in unescaped and must hold no quote.
     */
    private static void check(String tree, String... nodes) {
        act("{\"act\": \"check\", \"control\": \"" + tree + "\", \"nodes\": [\"" + String.join("\", \"", nodes) + "\"]}");
    }

    private static void click(String control) {
        act("{\"act\": \"click\", \"control\": \"" + control + "\"}");
    }

    @Test
    void pickedAdminOrgsAreCopiedUnderTheChosenOrgAndSavedWithFreeNumbers() {
        FormView page = addPage(SAVE_PERM);
        assertEquals("项目团队", page.getControlState("otherlap", "text"));
        TreeView right = page.getControl("other_tree");
        // The right tree opens focused on 研发组, the org 7002 the list was opened at.
        assertEquals("研发组", right.getNode(right.getTreeState().getFocusNodeId()).getText());
        // Ticking 200 and its child 210 copies both and keeps 210 under the copy of 200.
        check("org_tree", "200", "210");
        check("other_tree", "7002");
        click("btn_addnode");
        act("{\"act\": \"operation\", \"key\": \"btnsave\"}");

        // Worked example: 华东公司 has number E, which 7005 already holds in this type, so its copy
        // gets E_1. 财务部 keeps E1 because nothing holds it. The copy of 200 hangs under 7002, the
        // ticked parent, and the copy of 210 hangs under that copy, which is printed by its
        // number.
        assertEquals("E_1 华东公司 under 7002, E1 财务部 under E_1", all("haos_othadminorg_xm").stream().filter(o -> o.getLong("id") > 10_000_000L)
                .map(o -> o.getString("number") + " " + o.getString("name") + " under "
                        + (o.getLong("parentorg.id") == 7002L ? "7002" : o.getString("parentorg.number"))).collect(Collectors.joining(", ")));
        // The save message lands on the list, and the add page is closed.
        assertEquals("success: 保存成功。", view("haos_othadminorglist").getMessages().get(0));
        assertNull(view("haos_othaddbyorg"));
        TreeView listTree = view("haos_othadminorglist").getControl("treeview");
        // The refreshed list tree shows the copied branch under 7002, with the same nesting.
        TreeNode copy = listTree.getNode("7002").getChildren().get(0);
        assertEquals("华东公司 > 财务部", copy.getText() + " > " + copy.getChildren().get(0).getText());
    }

    @Test
    void numbersWhoseNewNumbersWouldMeetGetDistinctOnes() {
        // 7006 holds XM01_1 under the same classify id, so that suffix is taken.
        open("haos_othadminorglist", """
                "haos_othadminorg_xm": [{"id": 7006, "boid": 7006, "number": "XM01_1", "name": "项目二部", "otclassify": 3000000001, "bsed": "2020-01-01", "bsled": "2999-12-31"}]""");
        // Worked example: neither XM01 nor XM01_1 keeps its number, XM01_1 is held by 7006, and
        // the two new numbers must differ, so they become XM01_2 and XM01_3. The values are
        // compared as a set because which key gets which is not fixed.
        Map<String, String> renamed = OtherOrgAddByOrgEditPlugin.generateUniqueNumberMappingsWrapper(new HashSet<>(Set.of("XM01", "XM01_1")), 3000000001L);
        assertEquals(Set.of("XM01_2", "XM01_3"), new HashSet<>(renamed.values()));
    }

    @Test
    void addingAndRemovingNeedTheRightSelections() {
        FormView page = addPage(SAVE_PERM);
        click("btn_addnode");
        check("org_tree", "200");
        click("btn_addnode");
        act("{\"act\": \"operation\", \"key\": \"btnsave\"}");
        check("other_tree", "7001", "7002");
        click("btn_addnode");
        // Four refusals come in order: adding with nothing ticked, adding an admin org with no
        // parent, saving with nothing added, and adding with two parents ticked, whose tip carries
        // the count.
        assertEquals("[tip: 未选中任何数据。, tip: 请从右树选择一个组织作为上级组织。, tip: 无信息修改，请确认。, "
                + "tip: 请从右树选择一个组织作为上级组织，当前已选数量：2。]", page.getMessages().toString());
        // Removing is refused because the ticked 7001 and 7002 were already in the tree and were
        // not added on this page.
        assertEquals("只可移除新增的组织。", assertThrows(KDBizException.class, () -> click("btn_delnode")).getMessage());

        // After clean_struct, adding 200 under 7002 succeeds once, and adding it under the same
        // parent again is refused with the parent's name.
        click("clean_struct");
        check("other_tree", "7002");
        click("btn_addnode");
        check("org_tree", "200");
        assertEquals("组织“研发组”下已添加该组织", assertThrows(KDBizException.class, () -> click("btn_addnode")).getMessage());
    }

    @Test
    void savingNeedsThePermissionAndClosingWithChangesAsksFirst() {
        // Passing no extra data leaves out SAVE_PERM, so the save fails on permission while the
        // added row stays unsaved.
        FormView page = addPage("");
        check("org_tree", "220");
        check("other_tree", "7002");
        click("btn_addnode");
        act("{\"act\": \"operation\", \"key\": \"btnsave\"}");
        assertEquals("error: 无“其他组织-项目团队”的“从行政组织添加”权限，请联系管理员。", page.getMessages().get(0));
        // Closing with unsaved additions asks first. Answering Yes closes the page, and no new row
        // reaches the store.
        act("{\"act\": \"close\"}");
        assertEquals("confirm: 检测到您有更改内容，是否不保存直接退出？" + System.lineSeparator() + "若不保存，将丢失这些更改。 [OKCancel]",
                page.getMessages().get(1));
        act("{\"act\": \"answer\", \"result\": \"Yes\"}");
        assertNull(view("haos_othaddbyorg"));
        assertEquals(0, all("haos_othadminorg_xm").stream().filter(o -> o.getLong("id") > 10_000_000L).count());
    }

    @Test
    void theAdminTreeShowsOnlyThePermittedOrgs() {
        // Data permission on admin orgs covers 210 only, while the other-org type is open for all
        // orgs.
        addPage(", \"hrcs_dataperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_adminorgdetail\", \"org\": 210},"
                + " {\"id\": 2, \"user\": 1, \"entity\": \"haos_othadminorg_xm\", \"allorg\": true}]");
        // The admin tree holds just 财务部, the one permitted org.
        assertEquals("财务部", view("haos_othaddbyorg").getControlState("org_tree", "add"));
    }
}
