/*
 * Checks the template org picker, which draws the saved tree and then lays pending template
 * changes on it: orgs to add, new parents and full names, passed as custom params. With a search
 * date, the root is labelled with that date, the added 240 joins the children of 200, and 300
 * moves under 200 with the given full name. Without a date, moves apply to the current tree.
 * Permission comes from an all-org grant on homs_orgtemplate.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

class AdminOrgTempTreeListF7PluginTest extends AdminOrgTreeFixture {

    @Test
    void pendingAdditionAndMoveLieOnTheSavedTree() {
        // The parent-change and full-name params are JSON text inside a string, hence the escaped
        // quotes; both map org 300, to its new parent 200 and to its full-name prefix.
        open("""
                {"form": "haos_adminorgtempf7", "lookUp": true, "params": {"searchdate": "2024-06-01",
                 "CUSTOM_PARAM_TEMP_TREE_PERM_PROP_KEY": "adminorg", "CUSTOM_PARAM_TEMP_TREE_PERM_ENTITY": "homs_orgtemplate",
                 "CUSTOM_PARAM_TEMP_ADD_ORG_IDS": "240", "CUSTOM_PARAM_TEMP_ORG_CHANGE_PARENT": "{\\"300\\": \\"200\\"}",
                 "CUSTOM_PARAM_TEMP_ORG_FULL_NAME": "{\\"300\\": \\"集团_华东公司\\"}"}}""",
                "{\"entity\": \"homs_orgtemplate\", \"allorg\": true}");
        // The moved 300 sits last under 200, after 240, which has no structure row of its own.
        assertEquals(1, journal("tree:\n    100 集团 [2024-06-01]\n      200 华东公司\n        210 财务部\n"
                + "        220 人事部 [待停用]\n        240 新设部\n        300 华南公司").size());

        // Selecting node 200 lists five rows, with the moved 300 last.
        act("{\"act\": \"node\", \"node\": \"200\"}");
        List<String> rows = lastRows("haos_adminorgtempf7");
        assertEquals(5, rows.size());
        // The given full name gets the org's own name appended: 集团_华东公司 becomes 集团_华东公司_华南公司.
        assertEquals("{\"id\":300,\"number\":\"S\",\"name\":\"华南公司\",\"parentorg.name\":\"华东公司\",\"fullname\":\"集团_华东公司_华南公司\"}",
                rows.get(4));
        act("{\"act\": \"node\", \"node\": \"100\"}");
        assertEquals(2, lastRows("haos_adminorgtempf7").size());
    }

    /** Opens the picker on the current tree with the pending parent changes given (JSON text). */
    private static void openOnTheCurrentTree(String changeParent) {
        // changeParent is quoted with JSON.toJSONString so the map text travels as one string
        // param.
        open("{\"form\": \"haos_adminorgtempf7\", \"lookUp\": true, \"params\": {\"CUSTOM_PARAM_TEMP_TREE_PERM_PROP_KEY\": \"adminorg\","
                + " \"CUSTOM_PARAM_TEMP_TREE_PERM_ENTITY\": \"homs_orgtemplate\", \"CUSTOM_PARAM_TEMP_ORG_CHANGE_PARENT\": "
                + JSON.toJSONString(changeParent) + "}}", "{\"entity\": \"homs_orgtemplate\", \"allorg\": true}");
    }

    @Test
    void withoutASearchDateAPendingMoveLiesOnTheCurrentTree() {
        openOnTheCurrentTree("{\"300\": \"200\"}");
        // Without searchdate the root carries no date label, and 300 is drawn under 200 as before.
        assertEquals(1, journal("tree:\n    100 集团\n      200 华东公司\n        210 财务部\n        220 人事部 [待停用]\n"
                + "        300 华南公司").size());

        // a child moved under a later sibling leaves the other children where they were
        openOnTheCurrentTree("{\"210\": \"220\"}");
        assertEquals(1, journal("tree:\n    100 集团\n      200 华东公司\n        220 人事部 [待停用]\n          210 财务部\n"
                + "      300 华南公司").size());
    }
}
