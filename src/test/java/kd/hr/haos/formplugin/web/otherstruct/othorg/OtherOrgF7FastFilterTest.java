/*
 * Checks that the fast lookup on a new org's parent field keeps to the structure type the list was
 * opened for. The helper selects node 7001, starts a new org and types 组 into parentothorg. The
 * journal then records the ids the lookup returned.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OtherOrgF7FastFilterTest extends OthStructCase {
    /**
     * 外部组 matches 组 but carries a classify id that differs from the fixture's other orgs.
     */
    private static final String OTHER_TYPE = """
            "haos_othadminorg_xm": [{"id": 7101, "boid": 7101, "number": "OT01", "name": "外部组", "otclassify": 3000000002, "bsed": "2020-01-01", "bsled": "2999-12-31"}]""";

    private static void lookUpParentFromANewOrg() {
        act("{\"act\": \"node\", \"node\": \"7001\"}");
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        act("{\"act\": \"lookup\", \"control\": \"parentothorg\", \"text\": \"组\"}");
    }

    @Test
    void orgLookupsKeepToTheStructureTypeTheListWasOpenedFor() {
        // With the type parameter set, 7101 is left out.
        openOf("haos_othadminorglist", "haos_othadminorg_xm", OTHER_TYPE);
        lookUpParentFromANewOrg();
        assertEquals("[haos_othadminorg_xm] lookup parentothorg \"组\": [7002, 7003]", journal("lookup parentothorg").get(0));
    }

    @Test
    void withoutTheTypeParameterNothingIsNarrowed() {
        // Opened with billFormId but no type parameter, the lookup also returns 7101.
        openWith("{\"form\": \"haos_othadminorglist\", \"billFormId\": \"haos_othadminorg_xm\"}", OTHER_TYPE);
        lookUpParentFromANewOrg();
        assertEquals("[haos_othadminorg_xm] lookup parentothorg \"组\": [7002, 7003, 7101]", journal("lookup parentothorg").get(0));
    }
}
