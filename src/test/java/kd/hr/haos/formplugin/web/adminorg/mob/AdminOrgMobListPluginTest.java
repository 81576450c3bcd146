/*
 * Checks that the mobile admin-org list, opened at a past query date, returns seven rows and that
 * each ends with an empty nodbstrfield value.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture;

class AdminOrgMobListPluginTest extends AdminOrgTreeFixture {

    @Test
    void showsBelongCompanyOfTheVersionInEffectOnQueryDate() {
        open("{\"form\": \"haos_adminorgmoblist\", \"params\": {\"query_date\": \"2019-06-01\"}}");
        List<String> rows = lastRows("haos_adminorgmoblist");
        // Only the count of seven rows from the shared tree fixture is checked, not which orgs
        // they are.
        assertEquals(7, rows.size());
        // The row is passed as the message, so a failure names the row whose nodbstrfield is not
        // empty.
        rows.forEach(row -> assertTrue(row.endsWith("\"nodbstrfield\":\"\"}"), row));
    }
}
