/*
 * Imports org details into a structure through the batch-import start page. It checks that the
 * save uses the first structure project, fills in the effective date and the org, places new orgs
 * after existing children, and rejects a parent outside classification 1010. The second test shows
 * that without project ids the act throws and nothing is inserted. The store from open has user
 * org 100000, two bos orgs, G01 as root of project 2001, and G0201 already under G01 with index 1.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.formplugin.web.HostCase;

class StructOrgBatchHRImportPluginTest extends HostCase {

    @BeforeEach
    void open() {
        start("""
                {"now": "2024-06-01", "user": {"id": 1, "org": 100000}, "data": {
                  "bos_org": [{"id": 100000, "number": "ROOT"}, {"id": 100001, "number": "SUB"}],
                  "haos_otclassify": [{"id": 1010, "number": "1010"}, {"id": 1020, "number": "1020"}],
                  "haos_adminorgdetail": [
                    {"id": 1001, "boid": 1001, "number": "G01", "otclassify": 1010, "bsed": "2020-01-01", "bsled": "2999-12-31"},
                    {"id": 1002, "boid": 1002, "number": "G0201", "struct_org_parent_org": 1001, "otclassify": 1010, "index": 1},
                    {"id": 1009, "boid": 1009, "number": "T01", "otclassify": 1020, "bsed": "2020-01-01", "bsled": "2999-12-31"}],
                  "haos_adminorgstruct": [{"id": 1, "adminorg": 1001, "structproject": 2001, "structlongnumber": "G01", "level": 1,
                    "isroot": true, "startdate": "2020-01-01", "enddate": "2999-12-31"}]},
                 "open": {"form": "haos_adminorgdetail"}}""");
    }

    /**
     * Builds an import act that goes through the start page, with the given params JSON and rows
     * JSON array.
     */
    private static String importAct(String params, String rows) {
        return "{\"act\": \"import\", \"start\": \"haos_orgbatchimportstart\", \"params\": " + params
                + ", \"entity\": \"haos_structorgdetail\", \"plugin\": \"kd.hr.haos.formplugin.web.impo.StructOrgBatchHRImportPlugin\","
                + " \"rows\": " + rows + "}";
    }

    /**
     * Unlike the helper in the other import test, this one throws when no detail has the number.
     */
    private static DynamicObject org(String number) {
        return Store.current().all("haos_adminorgdetail").stream().filter(o -> number.equals(o.getString("number")))
                .findFirst().orElseThrow();
    }

    @Test
    void savesThroughSavebtnWithTheFirstProjectAndFillsDateAndOrg() {
        act(importAct("{\"struct_project_ids\": \"[2001,2002]\"}", "["
                + "{\"number\": \"G0202\", \"name\": \"设计院\", \"struct_org_parent_org\": \"G01\", \"bsed\": \"2024-07-01\"},"
                + "{\"number\": \"G0203\", \"name\": \"检测中心\", \"struct_org_parent_org\": \"G01\", \"org\": \"SUB\"},"
                + "{\"number\": \"G0204\", \"name\": \"项目部\", \"struct_org_parent_org\": \"T01\"}]"));

        // Only two rows reach the savebtn save, and its option carries 2001, the first of the two
        // project ids.
        assertEquals(1, journal("operation savebtn (save) on haos_structorgdetail, 2 rows {OP_STRUCT_PROJECT_ID_KEY=2001}").size());
        assertEquals("2024-07-01", Values.formatDate(org("G0202").getDate("bsed")));
        // G0203 gives no bsed and so gets today, 2024-06-01, while G0202 keeps its own date.
        assertEquals("2024-06-01", Values.formatDate(org("G0203").getDate("bsed")));
        assertEquals(100000L, org("G0202").getLong("org.id"));
        // G0202 names no org and gets the user's org 100000, while "SUB" resolves to bos org
        // 100001.
        assertEquals(100001L, org("G0203").getLong("org.id"));
        assertEquals(2, org("G0202").getInt("index"));
        // G0201 already holds index 1 under G01, so the new children follow with 2 and 3 in row
        // order.
        assertEquals(3, org("G0203").getInt("index"));
        assertEquals(1001L, OrgStructRepository.getInstance().queryOriginalCurrentStructDys(2001L,
                new QFilter("adminorg", "=", org("G0203").getLong("id")))[0].getLong("parentorg.id"));
        // T01 exists but is classified 1020, so the structure parent lookup rejects it.
        assertEquals(List.of("import haos_adminorgdetail row 3: error: 架构上级组织: no record matches {\"number\":\"T01\"}"),
                journal("row 3"));
    }

    @Test
    void withoutProjectIdsNothingIsSaved() {
        String rows = "[{\"number\": \"G0205\", \"name\": \"培训中心\", \"struct_org_parent_org\": \"G01\"}]";
        KDBizException e = assertThrows(KDBizException.class, () -> act(importAct("{}", rows)));
        assertEquals("struct_projectId_is_null", e.getMessage());
        // An empty array fails with the same message as a missing parameter.
        e = assertThrows(KDBizException.class, () -> act(importAct("{\"struct_project_ids\": \"[]\"}", rows)));
        assertEquals("struct_projectId_is_null", e.getMessage());
        // Both failures happen before any store insert.
        assertTrue(journal("store insert").isEmpty());
    }
}
