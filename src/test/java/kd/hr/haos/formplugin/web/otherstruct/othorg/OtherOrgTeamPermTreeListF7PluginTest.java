/*
 * Opens the parent-org picker from a new other-org and checks its tree, the filter a tree node
 * applies, and that a picked row fills the edit page's parent.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherOrgTeamPermTreeListF7PluginTest extends OthStructCase {

    @Test
    void theParentLookupTreeHoldsEnabledOrgsAndANodeListsAllOrgsBelowIt() {
        OthAdminOrgListPluginTest.orgs("7002", OtherOrgTeamPermTreeListPluginTest.TEAM_UNDER_7002);
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        FormView edit = view("haos_othadminorg_xm");
        act("{\"act\": \"f7\", \"control\": \"parentothorg\"}");
        // 7003 is absent from the tree, yet clicking 7001 filters on all four orgs under it, 7003
        // included.
        assertEquals("[haos_othorgteamf7] tree:\n    7001 项目部\n      7002 研发组\n        7004 前端小组", journal("[haos_othorgteamf7] tree:").get(0));
        assertEquals("[haos_othorgteamf7] tree node 7001 filter [id in (7001,7002,7003,7004)]", journal("[haos_othorgteamf7] tree node").get(0));

        // Picking 7004 sets parentorg on the edit page that opened the picker.
        act("{\"act\": \"pick\", \"rows\": [7004]}");
        assertEquals(7004L, edit.getModel().getDataEntity().getLong("parentorg.id"));
    }
}
