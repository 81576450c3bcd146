/*
 * Imports change scenes and checks that only the row pointing at the INFO change type is saved,
 * while the DISABLE type matched by number and the ENABLE type matched by id both find no record.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class HaosChangeSceneImportPluginTest extends HostCase {

    @Test
    void disableAndEnableChangeTypesCannotBeMatched() {
        start("""
                {"data": {"haos_orgchangetype": [{"id": 1030, "number": "INFO"}, {"id": 1040, "number": "DISABLE"},
                  {"id": 1050, "number": "ENABLE"}]}, "open": {"form": "haos_changescene"}}""");
        act("""
                {"act": "import", "entity": "haos_changescene", "plugin": "kd.hr.haos.formplugin.web.impo.HaosChangeSceneImportPlugin",
                 "rows": [{"number": "CS11", "orgchangetype": "INFO"}, {"number": "CS13", "orgchangetype": "DISABLE"},
                   {"number": "CS14", "orgchangetype": {"id": 1050}}]}""");

        // A single save of one row means rows 2 and 3 were dropped before the save rather than
        // failing inside it.
        assertEquals(List.of("operation save on haos_changescene, 1 rows"), journal("operation save"));
        assertEquals(List.of("import haos_changescene row 2: error: 变动类型: no record matches {\"number\":\"DISABLE\"}"), journal("row 2"));
        // The object form {"id": 1050} shows that the exclusion holds for lookups by id as well as
        // by number.
        assertEquals(List.of("import haos_changescene row 3: error: 变动类型: no record matches {\"id\":1050}"), journal("row 3"));
    }
}
