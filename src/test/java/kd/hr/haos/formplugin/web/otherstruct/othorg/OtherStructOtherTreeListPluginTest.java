/*
 * Checks that the other-role list builds its tree from the permitted other-orgs and filters roles
 * by the org each role belongs to. Role 6107 sits on 7004, and the grant on 7002 with containssub
 * covers 7004 too.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherStructOtherTreeListPluginTest extends OthStructCase {

    @Test
    void rolesAreListedThroughTheirOrgsOfThePermittedTree() {
        open("haos_othrolelist", OtherOrgTeamPermTreeListPluginTest.TEAM_UNDER_7002
                + ", \"haos_othrole_xm\": [{\"id\": 6107, \"number\": \"FE\", \"name\": \"前端工程师\", \"adminorg\": 7004}],"
                + " \"hrcs_dataperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_othrole\", \"structproject\": 5001, \"org\": 7002, \"containssub\": true}]");
        assertEquals("[haos_othrolelist] tree:\n    7002 研发组\n      7004 前端小组", journal("tree:").get(0));
        // Node 7002 filters roles on 7002 and on every org below it, here 7004.
        assertEquals("[haos_othrolelist] tree node 7002 filter [adminorg in (7002,7004)]", journal("tree node").get(0));
        assertEquals("[haos_othrolelist] page 1: 3 of 3 rows", journal("page 1").get(0));
        act("{\"act\": \"node\", \"node\": \"7004\"}");
        // Selecting 7004 shows role 6107, with adminorg given as the org's name.
        assertEquals("[haos_othrolelist] row {\"id\":6107,\"number\":\"FE\",\"name\":\"前端工程师\",\"adminorg\":\"前端小组\",\"index\":\"0\"}",
                journal("row {").get(journal("row {").size() - 1));
    }
}
