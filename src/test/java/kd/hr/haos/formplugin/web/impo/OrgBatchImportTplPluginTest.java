/*
 * Builds the admin-org import template and checks the options of its change-scene and
 * cooperation-type sheets. It then imports a row whose scene is left out of those options.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class OrgBatchImportTplPluginTest extends HostCase {

    @Test
    void templateLeavesOutDisableEnableScenesAndOffersOnlyOrgCoopTypesButSubordination() {
        // Cooperation types are filtered against classification 1010 here; OLD is disabled, and
        // HRBP belongs to both classifications.
        start("""
                {"data": {
                  "haos_otclassify": [{"id": 1010, "number": "1010"}, {"id": 1020, "number": "1020"}],
                  "haos_coopreltype": [{"id": 1010, "number": "SUB", "orgteamtype": [1010]},
                    {"id": 1020, "number": "FIN", "orgteamtype": [1010]}, {"id": 1030, "number": "TEAM", "orgteamtype": [1020]},
                    {"id": 1040, "number": "HRBP", "orgteamtype": [1020, 1010]}, {"id": 1050, "number": "OLD", "orgteamtype": [1010], "enable": "0"}],
                  "haos_changescene": [{"id": 1010, "number": "CS01"}, {"id": 1050, "number": "CS05"}, {"id": 1060, "number": "CS06"},
                    {"id": 2001, "number": "CS21"}]},
                 "open": {"form": "haos_adminorgdetail"}}""");
        act("{\"act\": \"template\", \"entity\": \"haos_adminorgdetail\", \"plugin\": \"kd.hr.haos.formplugin.web.impo.OrgBatchImportTplPlugin\"}");

        // Of the four scenes, those with ids 1050 and 1060 are left out, while CS01 and CS21 stay.
        assertEquals(List.of("template sheet changescene: CS01, CS21"), journal("sheet changescene"));
        // SUB is left out although it belongs to 1010, TEAM because it belongs only to 1020, and
        // OLD because it is disabled; HRBP stays because its list includes 1010.
        assertEquals(List.of("template sheet coopreltype: FIN, HRBP"), journal("sheet coopreltype"));

        act("{\"act\": \"import\", \"entity\": \"haos_adminorgdetail\", \"plugin\": \"kd.hr.haos.formplugin.web.impo.OrgBatchImportTplPlugin\","
                + " \"rows\": [{\"number\": \"G01\", \"name\": \"集团\", \"changescene\": \"CS06\"}]}");
        // The import lookup excludes CS06 as well, so a scene kept off the sheet cannot be typed
        // in by hand.
        assertEquals(List.of("import haos_adminorgdetail row 1: error: 变动场景: no record matches {\"number\":\"CS06\"}"), journal("row 1"));
    }
}
