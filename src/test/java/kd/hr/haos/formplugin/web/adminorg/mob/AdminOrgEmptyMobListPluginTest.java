/*
 * Checks the mobile org search: it opens on an empty panel, matches only a whole name or number as
 * of query_date, and falls back to the empty panel without a new query when the text is cleared.
 * last() returns the newest journal line containing a given part.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture;

class AdminOrgEmptyMobListPluginTest extends AdminOrgTreeFixture {
    private static final String FORM = "haos_adminorgmobsearch";

    @Test
    void startsEmptyAndFindsExactNameOrNumberOnQueryDate() {
        open("{\"form\": \"haos_adminorgmobsearch\", \"params\": {\"query_date\": \"2022-06-01\"}}");
        // On open no rows are loaded, and the empty panel is shown.
        assertTrue(lastRows(FORM).isEmpty());
        assertEquals("[haos_adminorgmobsearch] control emptypanelap.visible = true", last("emptypanelap"));

        act("{\"act\": \"search\", \"text\": \"财务一部\"}");
        assertEquals(List.of("{\"id\":1210,\"name\":\"财务一部\",\"number\":\"E1\",\"bsed\":\"2020-01-01\",\"belongcompany.name\":\"华东公司\"}"),
                lastRows(FORM));
        // A partial name finds nothing, so matching is exact, while the number E2 alone finds one
        // row.
        act("{\"act\": \"search\", \"text\": \"财务\"}");
        assertTrue(lastRows(FORM).isEmpty());
        act("{\"act\": \"search\", \"text\": \"E2\"}");
        assertEquals(1, lastRows(FORM).size());
    }

    @Test
    void emptySearchTextGoesBackToTheEmptyPanel() {
        open("{\"form\": \"haos_adminorgmobsearch\"}");
        act("{\"act\": \"search\", \"text\": \"E2\"}");
        assertEquals("[haos_adminorgmobsearch] control listflexpanelap.visible = true", last("listflexpanelap"));
        int pages = journal("] page ").size();
        act("{\"act\": \"search\", \"text\": \"\"}");
        assertEquals("[haos_adminorgmobsearch] control emptypanelap.visible = true", last("emptypanelap"));
        // Clearing the text shows the empty panel again without loading another page, which is why
        // the page-line count is unchanged.
        assertEquals(pages, journal("] page ").size());
    }

    private static String last(String part) {
        List<String> lines = journal(part);
        return lines.get(lines.size() - 1);
    }
}
