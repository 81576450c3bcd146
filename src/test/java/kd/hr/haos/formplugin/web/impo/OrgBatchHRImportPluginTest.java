/*
 * Exercises the admin-org batch import plug-in on a store that open seeds with classifications,
 * org types, change types and scenes, five org details, one cooperation relation, two change logs
 * and the current structure of project 1010. The tests cover new orgs (index, belonging company,
 * structure long number, change messages), the parent lookup, the template's option sheets, and
 * confirmed changes that are split by scene into a save and a disable operation. Results are read
 * from the store through org and from the journal.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.formplugin.web.HostCase;

class OrgBatchHRImportPluginTest extends HostCase {
    /**
     * Shared JSON member naming the plug-in, spliced into each act string so every test runs the
     * same import plug-in.
     */
    private static final String PLUGINS = "\"plugin\": \"kd.hr.haos.formplugin.web.impo.OrgBatchHRImportPlugin\"";

    @BeforeEach
    void open() {
        start("""
                {"now": "2024-06-01", "data": {
                  "haos_otclassify": [{"id": 1010, "number": "1010"}, {"id": 1020, "number": "1020"}],
                  "haos_coopreltype": [{"id": 1010, "number": "SUB"}],
                  "haos_adminorgtypestd": [{"id": 1020, "number": "COMPANY"}, {"id": 1040, "number": "DEPT"}],
                  "haos_adminorgtype": [{"id": 20, "number": "T20", "adminorgtypestd": 1020}, {"id": 30, "number": "T30", "adminorgtypestd": 1040}],
                  "haos_orgchangetype": [{"id": 1030, "number": "INFO"}, {"id": 1040, "number": "DISABLE"}],
                  "haos_changescene": [{"id": 1030, "number": "CS03", "orgchangetype": 1030}, {"id": 2001, "number": "CS21", "orgchangetype": 1040}],
                  "haos_adminorgdetail": [
                    {"id": 1001, "boid": 1001, "number": "G01", "name": "华东公司", "otclassify": 1010, "adminorgtype": 20, "index": 1,
                      "bsed": "2020-01-01", "bsled": "2999-12-31"},
                    {"id": 1002, "boid": 1002, "number": "G0101", "name": "财务部", "parentorg": 1001, "otclassify": 1010, "adminorgtype": 30,
                      "index": 3, "belongcompany": 1001},
                    {"id": 1003, "boid": 1003, "number": "G0102", "name": "旧部门", "parentorg": 1001, "otclassify": 1010, "enable": "0",
                      "bsed": "2020-01-01", "bsled": "2021-12-31"},
                    {"id": 1004, "boid": 1004, "number": "V01", "name": "虚拟组织", "otclassify": 1010, "isvirtualorg": true},
                    {"id": 1009, "boid": 1009, "number": "T01", "name": "项目团队", "otclassify": 1020}],
                  "haos_adminorgcooprel": [
                    {"id": 5001, "org": 1002, "coopreltype": 1010, "cooporgteam": 1001, "startdate": "2020-01-01", "enddate": "2999-12-31"}],
                  "haos_adminorgchangelog": [{"id": 7001, "msgstatus": "0", "entryentity": [{"aftervid": 1002, "changescene": 1030},
                    {"aftervid": 1003, "changescene": 2001}]}, {"id": 7002, "msgstatus": "1", "entryentity": [{"aftervid": 1001}]}],
                  "haos_adminorgstruct": [
                    {"id": 1, "adminorg": 1001, "structproject": 1010, "structlongnumber": "G01", "level": 1, "isroot": true,
                      "startdate": "2020-01-01", "enddate": "2999-12-31"},
                    {"id": 2, "adminorg": 1002, "parentorg": 1001, "structproject": 1010, "structlongnumber": "G01!G0101", "level": 2,
                      "startdate": "2020-01-01", "enddate": "2999-12-31"}]},
                 "open": {"form": "haos_adminorgdetail"}}""");
    }

    /**
     * Returns the first stored detail with the number or null, so a missing org surfaces as a
     * NullPointerException at the getter that follows.
     */
    private static DynamicObject org(String number) {
        return Store.current().all("haos_adminorgdetail").stream().filter(o -> number.equals(o.getString("number")))
                .findFirst().orElse(null);
    }

    @Test
    void newOrgsGetIndexAfterSiblingsAndTheirBelongingCompany() {
        // The fourth row has no name, so only the first three rows are created.
        act("{\"act\": \"import\", \"entity\": \"haos_adminorgdetail\", " + PLUGINS + ", \"rows\": ["
                + "{\"number\": \"G0103\", \"name\": \"人力部\", \"parentorg\": \"G01\"},"
                + "{\"number\": \"G0104\", \"name\": \"法务部\", \"parentorg\": \"G01\"},"
                + "{\"number\": \"G010101\", \"name\": \"核算组\", \"parentorg\": \"G0101\", \"index\": 7},"
                + "{\"number\": \"G0105\", \"parentorg\": \"G01\"}]}");

        // Among G01's seeded children only G0101 carries an index (3), so G0103 gets 4 and G0104,
        // imported later in the same batch, gets 5.
        assertEquals(4, org("G0103").getInt("index"));
        assertEquals(5, org("G0104").getInt("index"));
        // An index given in the row is kept as it is rather than computed.
        assertEquals(7, org("G010101").getInt("index"));
        // G0103 takes its parent G01 as belonging company because G01's type T20 has the COMPANY
        // standard; G010101 instead inherits 1001 from its parent G0101.
        assertEquals(1001L, org("G0103").getLong("belongcompany.id"));
        assertEquals(1001L, org("G010101").getLong("belongcompany.id"));
        DynamicObject struct = OrgStructRepository.getInstance().queryOriginalCurrentStructDys(1010L,
                new QFilter("adminorg", "=", org("G010101").getLong("id")))[0];
        // The new structure row joins the parent's long number G01!G0101 with the new org's id,
        // not its number.
        assertEquals("G01!G0101!" + org("G010101").getLong("id"), struct.getString("structlongnumber"));
        assertEquals(List.of("import haos_adminorgdetail row 4: error: 名称: must be filled in"), journal("row 4"));
        // Log 7001 had msgstatus 0 and is marked 1 once its messages are sent; log 7002 was
        // already 1, so its org 1001 gets no message.
        assertEquals("1", Store.current().find("haos_adminorgchangelog", 7001L).getString("msgstatus"));
        // one message per pending change: the two logged before, then the three orgs this import made
        assertEquals(List.of(1002L, 1003L, org("G0103").getLong("id"), org("G0104").getLong("id"), org("G010101").getLong("id")),
                Store.current().all("host_message").stream().map(m -> m.getLong("bizdataid")).toList());
    }

    @Test
    void parentLookupKeepsDisabledAndExpiredOrgsButNeverVirtualOnes() {
        // Both rows have names, so any failure comes from the parent lookup alone.
        act("{\"act\": \"import\", \"entity\": \"haos_adminorgdetail\", " + PLUGINS + ", \"rows\": ["
                + "{\"number\": \"G010201\", \"name\": \"清算组\", \"parentorg\": \"G0102\"},"
                + "{\"number\": \"V0101\", \"name\": \"虚拟下级\", \"parentorg\": \"V01\"}]}");

        // G0102 is disabled and its bsled ended on 2021-12-31, before today 2024-06-01, yet it is
        // still accepted as parent.
        assertEquals(1003L, org("G010201").getLong("parentorg.id"));
        assertEquals(List.of("import haos_adminorgdetail row 2: error: 上级行政组织: no record matches {\"number\":\"V01\"}"),
                journal("row 2"));
    }

    @Test
    void templateOffersNoParentOrgs() {
        act("{\"act\": \"template\", \"entity\": \"haos_adminorgdetail\", " + PLUGINS + "}");

        // The parent sheet is present but empty, and the belonging-company sheet lists only G01,
        // the one detail whose type has the COMPANY standard.
        assertEquals(List.of("template sheet parentorg: "), journal("template sheet parentorg"));
        assertEquals(List.of("template sheet belongcompany: G01"), journal("template sheet belongcompany"));
    }

    @Test
    void confirmedChangesSplitOffDisablingScenesAndMergeStoredRelations() {
        // The rows are updates under op confirmchange; CS03 belongs to change type INFO and CS21
        // to DISABLE, and that choice decides which operation each row goes through.
        act("{\"act\": \"import\", \"entity\": \"haos_adminorgdetail\", \"type\": \"update\", \"op\": \"confirmchange\", "
                + PLUGINS + ", \"rows\": ["
                + "{\"number\": \"G0101\", \"name\": \"财务管理部\", \"changescene\": \"CS03\"},"
                + "{\"number\": \"G01\", \"name\": \"华东公司\", \"changescene\": \"CS21\"},"
                + "{\"number\": \"T01\", \"name\": \"项目团队\"}]}");

        // G0101 goes through confirmchange, run as a save, and G01 through disableorg, run as a
        // disable, with one row each.
        assertEquals(1, journal("operation confirmchange (save) on haos_adminorgdetail, 1 rows").size());
        assertEquals(1, journal("operation disableorg (disable) on haos_adminorgdetail, 1 rows").size());
        assertEquals("0", org("G01").getString("enable"));
        DynamicObject changed = org("G0101");
        assertEquals("财务管理部", changed.getString("name"));
        // The imported row gives no cooperation relations; the one listed comes from stored
        // relation 5001, whose id is kept in cooprelid.
        List<DynamicObject> rels = changed.getDynamicObjectCollection("cooprelentryentity");
        assertEquals(1, rels.size());
        assertEquals(1010L, rels.get(0).getLong("coopreltype.id"));
        assertEquals(1001L, rels.get(0).getLong("cooporgteam.id"));
        assertEquals(5001L, rels.get(0).getLong("cooprelid"));
        // T01 exists but is classified 1020, not 1010, so the update lookup does not see it.
        assertEquals(List.of("import haos_adminorgdetail row 3: error: no record with number=T01 exists"), journal("row 3"));
    }
}
