/*
 * Opens the admin-org report form and checks the permParams custom parameter it carries, compared
 * as one whole map.
 */
package kd.hr.haos.formplugin.web.adminorg.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgReportPluginTest extends HostCase {

    @Test
    void reportOpensWithPermParams() {
        FormView report = start("{\"open\": {\"form\": \"haos_adminorgreport\"}}");

        // The map must hold exactly these four keys (permission entity, permission item id, app
        // and property key), so an extra or missing key fails assertEquals.
        Map<String, String> permParams = report.getFormShowParameter().getCustomParam("permParams");
        assertEquals(Map.of("permEntityId", "hbpm_positionhr", "permItemId", "47150e89000000ac",
                "appId", "homs", "propKey", "adminorg"), permParams);
    }
}
