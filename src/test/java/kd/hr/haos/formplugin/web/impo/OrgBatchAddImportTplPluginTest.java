/*
 * Builds the batch-add template for admin-org details with a code rule placed at different orgs
 * and checks whether the number column is marked required.
 */
package kd.hr.haos.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class OrgBatchAddImportTplPluginTest extends HostCase {

    /**
     * Restarts the host on each call with user org 100000 and one prefix rule for
     * haos_adminorgdetail at ruleOrg, then returns the first template line.
     */
    private static String template(long ruleOrg) {
        start("{\"user\": {\"id\": 1, \"org\": 100000}, \"data\": {\"host_coderule\": [{\"id\": 1, \"entity\": \"haos_adminorgdetail\","
                + " \"org\": " + ruleOrg + ", \"prefix\": \"ORG\"}]}, \"open\": {\"form\": \"haos_adminorgdetail\"}}");
        act("{\"act\": \"template\", \"entity\": \"haos_adminorgdetail\", \"plugin\": \"kd.hr.haos.formplugin.web.impo.OrgBatchAddImportTplPlugin\"}");
        return journal("template haos_adminorgdetail: ").get(0);
    }

    @Test
    void numberIsOptionalOnlyWhenTheUsersOrgHasACodeRule() {
        // A trailing * marks a required column: with the rule at the user's org 100000 or at 0 the
        // number is optional, and at the other org 200000 it is required.
        assertTrue(template(100000L).contains(" number, name*"));
        assertTrue(template(0L).contains(" number, name*"));
        assertTrue(template(200000L).contains(" number*, name*"));
    }
}
