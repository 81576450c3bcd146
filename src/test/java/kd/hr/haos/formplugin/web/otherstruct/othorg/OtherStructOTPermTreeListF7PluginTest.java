/*
 * Checks the permission tree picker opened as a lookup. It covers which orgs the tree holds, how
 * the show-disabled tick rebuilds it, and how a business filter from the opener narrows it. LOOKUP
 * is an open request left unclosed, so each case can add params before closing it.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherStructOTPermTreeListF7PluginTest extends OthStructCase {
    /**
     * Passes classify id 3000000001 and project 5001. The caller closes the params object with
     * "}}".
     */
    private static final String LOOKUP = "{\"form\": \"haos_othorgpermf7\", \"lookUp\": true, \"params\": "
            + "{\"struct_project_classify_id\": 3000000001, \"struct_project_ids\": [5001]";

    /**
     * Reads the newest tree entry, since the tick rebuilds the tree and journals it again.
     */
    private static String lastTree() {
        return journal("[haos_othorgpermf7] tree:").get(journal("[haos_othorgpermf7] tree:").size() - 1);
    }

    @Test
    void showingDisabledOrgsBuildsTheTreeAgainWithThem() {
        openWith(LOOKUP + "}}", "");
        // 7003 stays out of the tree until the tick is set.
        assertEquals("[haos_othorgpermf7] tree:\n    7001 项目部\n      7002 研发组", lastTree());
        set("isshowdisabled", true);
        // With the tick, the tree is rebuilt with 7003 marked 已停用, and node 7001 then pages all
        // three orgs.
        assertEquals("[haos_othorgpermf7] tree:\n    7001 项目部\n      7002 研发组\n      7003 测试组 [已停用]", lastTree());
        act("{\"act\": \"node\", \"node\": \"7001\"}");
        assertEquals("[haos_othorgpermf7] page 1: 3 of 3 rows", journal("page 1").get(journal("page 1").size() - 1));
    }

    @Test
    void aBusinessFilterOfTheOpenerNarrowsEvenAllOrgsToThoseItLetsThrough() {
        // The filter is JSON inside a JSON string inside Java, hence the double escapes. It admits
        // 7002 and 7003 only.
        openWith(LOOKUP + ", \"bizQFilterKey\": \"{\\\"p\\\": \\\"adminorg.id\\\", \\\"cp\\\": \\\"in\\\", \\\"v\\\": [7002, 7003]}\"}}", "");
        // 7001 is outside the filter and 7003 is hidden as disabled, so only 7002 remains.
        assertEquals("[haos_othorgpermf7] tree:\n    7002 研发组", lastTree());
    }

    @Test
    void underABusinessFilterTheTickAddsTheDisabledOrgsItLetsThrough() {
        openWith(LOOKUP + ", \"bizQFilterKey\": \"{\\\"p\\\": \\\"adminorg.id\\\", \\\"cp\\\": \\\"in\\\", \\\"v\\\": [7001, 7003]}\"}}", "");
        assertEquals("[haos_othorgpermf7] tree:\n    7001 项目部", lastTree());
        set("isshowdisabled", true);
        // The tick adds 7003 under 7001, because the filter admits it.
        assertEquals("[haos_othorgpermf7] tree:\n    7001 项目部\n      7003 测试组 [已停用]", lastTree());
    }
}
