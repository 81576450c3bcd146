/*
 * Checks the role view and the people view that open from the count links of the org list. Each
 * view shows only the live entries of the chosen org, and a disabled org shows none. The org
 * detail link opens haos_othadminorg. Once the list has numberprefix XM, the link opens the
 * structure's own form in view mode for the same org.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OthOrgRoleEmpRelViewPluginTest extends OthStructCase {
    /**
     * Role 6105 of 7002 ended 2025-02-28. Role 6106 is open but belongs to the disabled org 7003.
     */
    private static final String EXPIRED = """
            "haos_othrole_xm": [{"id": 6105, "number": "QA", "name": "测试工程师", "adminorg": 7002, "startdate": "2024-01-01", "enddate": "2025-02-28"},
              {"id": 6106, "number": "QA", "name": "测试工程师", "adminorg": 7003, "startdate": "2024-01-01", "enddate": "2999-12-31"}]""";

    @Test
    void theRoleViewListsTheLiveRolesOfTheOrgAndItsLinksOpenTheTypesOwnForm() {
        FormView list = OthAdminOrgListPluginTest.orgs("7001", EXPIRED);
        act("{\"act\": \"hyperlink\", \"row\": 7002, \"field\": \"rolecount\"}");
        DynamicObjectCollection roles = view("haos_othroleview").getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Org 7002 shows PM and DEV, its two live roles, without the ended 6105.
        assertEquals("PM 项目经理 研发组 2024-01-01, DEV 开发工程师 研发组 2024-01-01", String.join(", ", roles.stream().map(r -> r.getString("number")
                + " " + r.getString("name") + " " + r.getString("adminorg.name") + " " + kd.bos.host.Values.text(r.get("startdate"))).toList()));
        act("{\"act\": \"detail\", \"control\": \"adminorg\", \"row\": 1}");
        // Without a number prefix the org detail opens the generic form haos_othadminorg.
        assertNotNull(view("haos_othadminorg"));
        act("{\"act\": \"close\", \"form\": \"haos_othadminorg\"}");
        act("{\"act\": \"close\", \"form\": \"haos_othroleview\"}");

        act("{\"act\": \"hyperlink\", \"form\": \"haos_othadminorglist\", \"row\": 7003, \"field\": \"rolecount\"}");
        // Org 7003 shows no roles, although 6106 is still open.
        assertEquals(0, view("haos_othroleview").getModel().getEntryRowCount("entryentity"));
        act("{\"act\": \"close\", \"form\": \"haos_othroleview\"}");

        list.getFormShowParameter().setCustomParam("numberprefix", "XM");
        act("{\"act\": \"hyperlink\", \"form\": \"haos_othadminorglist\", \"row\": 7002, \"field\": \"rolecount\"}");
        act("{\"act\": \"detail\", \"control\": \"adminorg\", \"row\": 1}");
        BaseShowParameter detail = (BaseShowParameter) view("haos_othadminorg_xm").getFormShowParameter();
        // With numberprefix XM the detail opens haos_othadminorg_xm for org 7002 in view mode.
        assertEquals(7002L, detail.getPkId());
        assertEquals("VIEW", String.valueOf(detail.getStatus()));
    }

    @Test
    void thePersonViewShowsEachLiveHolderOfTheOrg() {
        OthAdminOrgListPluginTest.orgs("7002", """
                "haos_othemproleorgrel": [{"id": 9501, "employee": 9001, "adminorg": 7002, "otherrole": 6101, "ischarge": true, "startdate": "2024-01-01", "enddate": "2999-12-31"},
                  {"id": 9502, "employee": 9002, "adminorg": 7002, "otherrole": 6102, "startdate": "2024-01-01", "enddate": "2025-02-28"}]""");
        act("{\"act\": \"hyperlink\", \"row\": 7002, \"field\": \"personcount\"}");
        DynamicObjectCollection people = view("haos_othemproleorgrelview").getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Record 9502 ended 2025-02-28 and is left out. The one row shows 9001's name, number and
        // role, and his ischarge flag.
        assertEquals(1, people.size());
        assertEquals("张三 E001 项目经理 true", people.get(0).getString("name") + " " + people.get(0).getString("person") + " "
                + people.get(0).getString("otherrole.name") + " " + people.get(0).getBoolean("ischarge"));
    }
}
