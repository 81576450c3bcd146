/*
 * Checks which versions the org-detail lookup list renders, with now fixed. ids() opens the lookup
 * list with a lookUp flag and parameters and returns the rendered ids in row order. The second
 * test takes the form's first plugin and calls its two column helpers directly on a column list
 * containing a duplicate.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.hr.haos.formplugin.web.HostCase;

class OrgDetailCommonListPluginTest extends HostCase {

    private static List<String> ids(boolean lookUp, String params) {
        start("""
                {"now": "2025-06-15",
                 "data": {"haos_adminorgdetail": [
                  {"id": 100, "boid": 100, "name": "华东公司"},
                  {"id": 110, "boid": 100, "iscurrentversion": false, "datastatus": "2", "bsed": "2010-03-01", "bsled": "2019-12-31"},
                  {"id": 111, "boid": 100, "iscurrentversion": false, "datastatus": "1", "bsed": "2020-01-01", "bsled": "2999-12-31"}]},
                 "open": {"form": "haos_orgdetaillookup", "lookUp": %s, "params": %s}}""".formatted(lookUp, params));
        return journal("[haos_orgdetaillookup] row").stream()
                .map(r -> r.replaceAll(".*\"id\":(\\d+),.*", "$1")).collect(Collectors.toList());
    }

    @Test
    void lookupsShowTheVersionsOfTheSearchDateOrThoseInEffect() {
        // In lookup mode, searchdate picks the version whose period covers it, which is 110. With
        // isFromSchemeFilterColumn and no date, the version in effect at the fixed now (111) is
        // shown instead. The current version 100 has no period, so it never matches in lookup
        // mode.
        assertEquals(List.of("110"), ids(true, "{\"searchdate\": \"2015-06-01\"}"));
        assertEquals(List.of("111"), ids(true, "{\"isFromSchemeFilterColumn\": true}"));
        // Outside lookup mode, searchdate is ignored and all three versions are listed.
        assertEquals(List.of("100", "110", "111"), ids(false, "{\"searchdate\": \"2015-06-01\"}"));
        // A searchdate that cannot be parsed as a date raises KDBizException with this exact
        // message instead of listing anything.
        KDBizException e = assertThrows(KDBizException.class, () -> ids(true, "{\"searchdate\": \"一五年\"}"));
        assertEquals("data format error!", e.getMessage());
    }

    @Test
    void theColumnHelpersDropOnlyTheFirstMatchingColumn() {
        // ids() is called only to open the form so that its plugin instance exists.
        ids(false, "{}");
        OrgDetailCommonListPlugin plugin = (OrgDetailCommonListPlugin) view("haos_orgdetaillookup").getPlugins().get(0);
        List<IListColumn> columns = new ArrayList<>(List.of(new ListColumn("struct_parent_org.name"),
                new ListColumn("isvirtualorg"), new ListColumn("struct_parent_org.name")));
        // Passing true to both helpers must leave the list untouched.
        plugin.setListColumnVisible(true, columns);
        plugin.setIsVirtualOrgListColumnVisible(columns, true);
        assertEquals(3, columns.size());
        plugin.setListColumnVisible(false, columns);
        plugin.setIsVirtualOrgListColumnVisible(columns, false);
        // With false, each helper removes just the first column with its key. The second
        // struct_parent_org.name column therefore survives, and isvirtualorg is removed.
        assertEquals(List.of("struct_parent_org.name"), columns.stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));
    }
}
