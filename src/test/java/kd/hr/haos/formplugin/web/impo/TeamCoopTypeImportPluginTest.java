/*
 * Imports team cooperation types and checks that the org-team classification lookup accepts 1010,
 * matched here by name, and rejects 1020 matched by number.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class TeamCoopTypeImportPluginTest extends HostCase {

    @Test
    void onlyTheAdminOrgClassifyCanBeChosen() {
        start("""
                {"data": {"haos_otclassify": [{"id": 1010, "number": "1010", "name": "行政组织"}, {"id": 1020, "number": "1020"}]},
                 "open": {"form": "haos_teamcooptype"}}""");
        act("""
                {"act": "import", "entity": "haos_teamcooptype", "plugin": "kd.hr.haos.formplugin.web.impo.TeamCoopTypeImportPlugin",
                 "rows": [{"number": "TC01", "orgteamtype": {"name": "行政组织"}}, {"number": "TC02", "orgteamtype": "1020"}]}""");

        // The name lookup resolves to classification 1010, and row 1 is created as a new record.
        assertEquals(List.of("import haos_teamcooptype row 1: new haos_teamcooptype#10000001"), journal("row 1"));
        assertEquals(List.of("import haos_teamcooptype row 2: error: 组织团队分类: no record matches {\"number\":\"1020\"}"),
                journal("row 2"));
    }
}
