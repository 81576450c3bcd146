/*
 * Exercises the admin org tab list, whose tree and list show only orgs the user may see, on the
 * shared fixture. Tests cover narrowing the list by the selected node and the include-children
 * box, and an empty tree and list for a user without grants. They also cover the parent filter
 * offered in a second structure project, relabelling of a node on refresh, and the order saved on
 * the sort form reaching a reopened list. Each test starts with open and reads results only from
 * the journal, mostly through the rows printed last.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

class AdminOrgPermTreeListPluginTest extends AdminOrgTreeFixture {
    /**
     * OPEN is the launch request and LIST the bracketed tag its journal lines carry; both name the
     * same form.
     */
    private static final String OPEN = "{\"form\": \"haos_adminorgtablist\"}";
    private static final String LIST = "haos_adminorgtablist";

    @Test
    void treeAndListShowOnlyPermittedOrgs() {
        open(OPEN, "{\"org\": 200, \"containssub\": true}");
        // The tree leaves out disabled 230 while the list rows below still include it; 220 shows
        // the [待停用] suffix from its tobedisableflag.
        assertEquals(1, journal("tree:\n    200 华东公司\n      210 财务部\n      220 人事部 [待停用]").size());
        assertEquals(List.of(
                "{\"id\":200,\"number\":\"E\",\"name\":\"华东公司\",\"parentorg.name\":\"集团\",\"level\":\"2\",\"fullname\":\"\"}",
                "{\"id\":210,\"number\":\"E1\",\"name\":\"财务部\",\"parentorg.name\":\"华东公司\",\"level\":\"3\",\"fullname\":\"集团_华东公司_财务部\"}",
                "{\"id\":220,\"number\":\"E2\",\"name\":\"人事部\",\"parentorg.name\":\"华东公司\",\"level\":\"3\",\"fullname\":\"\"}",
                "{\"id\":230,\"number\":\"E3\",\"name\":\"旧部门\",\"parentorg.name\":\"华东公司\",\"level\":\"3\",\"fullname\":\"\"}"),
                lastRows(LIST));

        // Selecting node 220 narrows the list to that org alone; back on 200 with chkincludechild
        // set, all four orgs of 200's subtree return.
        act("{\"act\": \"node\", \"node\": \"220\"}");
        assertEquals(1, lastRows(LIST).size());
        act("{\"act\": \"node\", \"node\": \"200\"}");
        act("{\"act\": \"set\", \"field\": \"chkincludechild\", \"value\": true}");
        assertEquals(4, lastRows(LIST).size());
    }

    @Test
    void userWithoutPermissionSeesNoTreeAndNoRows() {
        // No perms means an empty hrcs_dataperm array, so user 2 is granted nothing.
        open(OPEN);
        assertEquals(1, journal("tree: no root").size());
        assertTrue(lastRows(LIST).isEmpty());

        // another structure project lists through the sorted path, where the always-false filter stays
        act("{\"act\": \"set\", \"field\": \"structproject\", \"value\": 2010}");
        assertTrue(lastRows(LIST).isEmpty());
        assertTrue(journal("exception").isEmpty());
    }

    @Test
    void otherStructureProjectOffersParentsOfPermittedOrgsAsFilter() {
        // User 2 holds 220 in project 1010 and in 2010; opened on project 2010, the list shows 220
        // at its level there, 2.
        open("{\"form\": \"haos_adminorgtablist\", \"params\": {\"struct_project_ids\": [2010]}}",
                "{\"org\": 220}", "{\"org\": 220, \"structproject\": 2010}");
        assertEquals(List.of("{\"id\":220,\"number\":\"E2\",\"name\":\"人事部\",\"parentorg.name\":\"华东公司\",\"level\":\"2\",\"fullname\":\"\"}"),
                lastRows(LIST));
        // The parentorg.name filter offers the parent of the permitted org, 200, as its only enum
        // choice.
        assertEquals(1, journal("[haos_adminorgtablist] filter parentorg.name=[] enum [200=华东公司]").size());
    }

    @Test
    void refreshReadsNodeLabelsAgain() {
        open(OPEN, "{\"org\": 200, \"containssub\": true}");
        act("{\"act\": \"node\", \"node\": \"210\"}");
        // Marks 210 as to be disabled in the store after the tree was drawn, so only a refresh
        // that rereads the org can show the suffix.
        DynamicObject org = Store.current().find("haos_adminorgdetail", 210L);
        org.set("tobedisableflag", true);
        Store.current().save(org);
        act("{\"act\": \"operation\", \"key\": \"refresh\"}");
        assertFalse(journal("treeview.update = 财务部 [待停用]").isEmpty());
    }

    @Test
    void aRefreshedCompanyNodeKeepsItsCompanySuffix() {
        // With company_name_visible, company nodes print their company name in full-width
        // parentheses after the label, and the refreshed node 300 keeps it.
        open("{\"form\": \"haos_adminorgtablist\", \"params\": {\"company_name_visible\": \"true\"}}", "{\"org\": 100, \"containssub\": true}");
        act("{\"act\": \"node\", \"node\": \"300\"}");
        act("{\"act\": \"operation\", \"key\": \"refresh\"}");
        assertEquals(1, journal("treeview.update = 华南公司（华南公司）").size());
    }

    @Test
    void theOrderSavedOnTheSortFormShowsInTreeAndList() {
        // Opens the sort form for the children of 200: row 0 is 210 (index 1), 220 follows (index
        // 2) and disabled 230 is left out, so moving row 0 to the bottom and saving puts 220 ahead
        // of 210.
        open("{\"form\": \"haos_adminorgsort\", \"parent\": \"haos_adminorgdetail\", \"params\": {\"selectRowIds\": [200]}}",
                "{\"org\": 200, \"containssub\": true}");
        act("{\"act\": \"rows\", \"control\": \"entryentity\", \"rows\": [0]}");
        act("{\"act\": \"item\", \"control\": \"advcontoolbarap\", \"item\": \"btnSetBottom\"}");
        act("{\"act\": \"operation\", \"key\": \"saveindex\"}");
        // Opens the tab list again within the same test, after the save, so the tree and list read
        // the new order.
        Runner.open(JSON.parseObject(OPEN));
        assertEquals(1, journal("tree:\n    200 华东公司\n      220 人事部 [待停用]\n      210 财务部").size());
        // The list follows the tree order, with 230 after the reordered pair.
        assertEquals(List.of(200L, 220L, 210L, 230L), lastRows(LIST).stream()
                .map(r -> JSON.parseObject(r).getLong("id")).toList());
    }
}
