/*
 * Drives the related-info page of an admin org through the host harness, started for org 100 with
 * the given custom variables. One test checks that the embedded header form lands in the topinfo
 * container, shows the org's name and hides leader editing. The same test then picks org 201
 * through the header's change control and checks that the old header closes, the page is retitled
 * and refiltered to 201, and a new header shows. The other test checks that a slash-separated
 * search date aborts opening with a business exception.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgPageLeftDynamicPluginTest extends HostCase {

    /**
     * Starts the page as user 7, who holds an all-org grant, over org 100 and its child 201 in
     * structure project 1010, each with a current record and one dated version; the variables text
     * is spliced in unquoted, so it must be a JSON object.
     */
    private static FormView open(String variables) {
        return start("""
                {"user": {"id": 7},
                 "data": {
                  "haos_adminorgdetail": [
                    {"id": 100, "boid": 100, "name": "华东公司"},
                    {"id": 111, "boid": 100, "name": "华东公司", "iscurrentversion": false, "bsed": "2020-01-01", "bsled": "2999-12-31"},
                    {"id": 201, "boid": 201, "name": "销售部"},
                    {"id": 211, "boid": 201, "name": "销售部", "iscurrentversion": false, "bsed": "2020-01-01", "bsled": "2999-12-31"}],
                  "haos_adminorgstruct": [{"id": 1, "adminorg": 100, "structproject": 1010, "structlongnumber": "100", "enddate": "2999-12-31"},
                    {"id": 2, "adminorg": 201, "parentorg": 100, "structproject": 1010, "structlongnumber": "100!201", "enddate": "2999-12-31"}],
                  "hrcs_dataperm": [{"id": 1, "user": 7, "allorg": true}]},
                 "open": {"form": "haos_adminorgrelateinfo", "params": {"customPKFilter": {"boid": "100"}, "customvariables": %s}}}"""
                .formatted(variables));
    }

    @Test
    void theHeaderOfTheOrgIsEmbeddedAndFollowsAnotherPick() {
        FormView page = open("{\"searchdate\": \"2025-06-15\", \"structproject\": \"1010\"}");
        FormView top = view("haos_orgdetailtopinfo");
        assertEquals("topinfo", top.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("100", top.getFormShowParameter().getCustomParam("currentObjectPKId"));
        assertEquals("华东公司", top.getModel().getValue("orgname"));
        assertEquals(false, top.getControlState("edit_leader_icon", "visible"));
        assertEquals(false, page.getControlState("relatepanel2", "visible"));

        // Clicking change in the header opens the org tree picker, and picking row 201 there
        // replaces the org shown by the page.
        act("{\"act\": \"click\", \"form\": \"haos_orgdetailtopinfo\", \"control\": \"change\"}");
        act("{\"act\": \"pick\", \"form\": \"haos_adminorgtreelistf7\", \"rows\": [201]}");
        assertTrue(top.isClosed());
        assertEquals("关联信息-销售部", page.getTitle());
        // The PK filter now holds the new boid as a string, the same form as the filter the page
        // was opened with.
        assertEquals(Map.of("boid", "201"), page.getFormShowParameter().getCustomParam("customPKFilter"));
        assertEquals("销售部", view("haos_orgdetailtopinfo").getModel().getValue("orgname"));
    }

    @Test
    void anUnreadableSearchDateIsRefused() {
        KDBizException e = assertThrows(KDBizException.class, () -> open("{\"searchdate\": \"2025/06/15\"}"));
        // The error code carries the plugin's simple class name.
        assertEquals("AdminOrgPageLeftDynamicPlugin", e.getErrorCode().getCode());
    }
}
