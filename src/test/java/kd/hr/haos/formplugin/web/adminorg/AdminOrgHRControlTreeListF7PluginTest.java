/*
 * Tests the HR-control admin-org F7 lookup over the AdminOrgTreeFixture data with permission on
 * org 200 and its subordinates. Each test counts the list rows after a tree node is clicked, under
 * different show styles and query dates.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AdminOrgHRControlTreeListF7PluginTest extends AdminOrgTreeFixture {
    private static final String F7 = "haos_adminorghrcontrolf7";
    private static final String PERM = "{\"org\": 200, \"containssub\": true}";

    @Test
    void listStyleKeepsAllPermittedRowsAndEffectDateBecomesSearchDate() {
        // showStyle 0 is the list style, where clicking node 220 still leaves 3 rows; a set
        // effectdate is copied to the searchdate custom param.
        open("{\"form\": \"haos_adminorghrcontrolf7\", \"lookUp\": true, \"params\": {\"queryDate\": \"0\", \"showStyle\": \"0\"}}", PERM);
        act("{\"act\": \"node\", \"node\": \"220\"}");
        assertEquals(3, lastRows(F7).size());

        act("{\"act\": \"set\", \"field\": \"effectdate\", \"value\": \"2024-01-01\"}");
        assertEquals("2024-01-01", view(F7).getFormShowParameter().getCustomParam("searchdate"));
    }

    @Test
    void treeStyleNarrowsToClickedNode() {
        // With no showStyle, clicking node 220 narrows the list to one row.
        open("{\"form\": \"haos_adminorghrcontrolf7\", \"lookUp\": true, \"params\": {\"queryDate\": \"0\"}}", PERM);
        act("{\"act\": \"node\", \"node\": \"220\"}");
        assertEquals(1, lastRows(F7).size());
    }

    @Test
    void historyTreeListsOnlyVersionsInEffectOnTheChosenDate() {
        // queryDate 1 with effectdate 2019-06-01 makes node 210 list no rows, because none of its
        // versions is in effect on that date.
        open("{\"form\": \"haos_adminorghrcontrolf7\", \"lookUp\": true, \"params\": {\"queryDate\": \"1\"}}", PERM);
        act("{\"act\": \"set\", \"field\": \"effectdate\", \"value\": \"2019-06-01\"}");
        act("{\"act\": \"node\", \"node\": \"210\"}");
        assertEquals(0, lastRows(F7).size());
    }
}
