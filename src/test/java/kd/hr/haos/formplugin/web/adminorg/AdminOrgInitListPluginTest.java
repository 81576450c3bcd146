/*
 * Checks that the init list form, opened on the shared fixture tree with no permission rows,
 * prints one row per version record with its number, name, start date, group, company name and
 * department name.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdminOrgInitListPluginTest extends AdminOrgTreeFixture {

    @Test
    void listsVersionsOfTheChosenLevelWithGroupCompanyAndDepartment() {
        open("{\"form\": \"haos_adminorginitlist\"}");
        // Only the dated versions of 210 and 220 appear, in id order; 1220 has no department, so
        // its belongdept.name prints as an empty string.
        assertEquals(List.of(
                "{\"id\":1210,\"number\":\"E1\",\"name\":\"财务一部\",\"bsed\":\"2020-01-01\",\"orggroup\":\"集团\",\"belongcompany.name\":\"华东公司\",\"belongdept.name\":\"财务部\"}",
                "{\"id\":1211,\"number\":\"E1\",\"name\":\"财务部\",\"bsed\":\"2024-01-01\",\"orggroup\":\"集团\",\"belongcompany.name\":\"华东公司\",\"belongdept.name\":\"财务部\"}",
                "{\"id\":1220,\"number\":\"E2\",\"name\":\"人事部\",\"bsed\":\"2020-01-01\",\"orggroup\":\"集团\",\"belongcompany.name\":\"华东公司\",\"belongdept.name\":\"\"}"),
                lastRows("haos_adminorginitlist"));
    }
}
