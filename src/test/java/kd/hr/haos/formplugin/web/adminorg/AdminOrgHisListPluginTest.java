/*
 * Tests the admin-org history list, seeded with two organisations that each have one current
 * version and older versions. It reads rows back from the journal and checks that each listed
 * version carries the firstbsed of its organisation's current version, across two pages.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgHisListPluginTest extends HostCase {

    @Test
    void eachPageCarriesTheFirstEffectiveDateOfItsOrganizationsCurrentVersion() {
        // Only current versions 100 and 200 carry firstbsed. Versions 110, 111 and 210 must take
        // it from the current version that shares their boid.
        start("""
                {"data": {"haos_adminorgdetail": [
                  {"id": 100, "boid": 100, "name": "华东公司", "firstbsed": "2010-03-01"},
                  {"id": 110, "boid": 100, "name": "华东分公司", "iscurrentversion": false, "bsed": "2010-03-01"},
                  {"id": 111, "boid": 100, "name": "华东公司", "iscurrentversion": false, "bsed": "2020-01-01"},
                  {"id": 200, "boid": 200, "name": "华南公司", "firstbsed": "2018-05-01"},
                  {"id": 210, "boid": 200, "name": "华南公司", "iscurrentversion": false, "bsed": "2018-05-01"}]},
                 "open": {"form": "haos_adminorghis"}}""");
        List<String> rows = journal("[haos_adminorghis] row");
        // Page one holds two rows, 110 and 111, and each ends with org 100's date, 2010-03-01.
        assertEquals(2, rows.size());
        assertEquals(1, journal("\"id\":110,").stream().filter(r -> r.endsWith("\"firstbsed\":\"2010-03-01\"}")).count());
        assertEquals(1, journal("\"id\":111,").stream().filter(r -> r.endsWith("\"firstbsed\":\"2010-03-01\"}")).count());

        // Page two brings 210 with org 200's date 2018-05-01, and the form keeps hisPage set to
        // versionlist.
        act("{\"act\": \"page\", \"page\": 2}");
        assertEquals(1, journal("\"id\":210,").stream().filter(r -> r.endsWith("\"firstbsed\":\"2018-05-01\"}")).count());
        assertEquals("versionlist", view("haos_adminorghis").getFormShowParameter().getCustomParam("hisPage"));
    }
}
