/*
 * Checks the org sort form, which lists the permitted children of the selected org as entry rows
 * ordered by their index. One test grants user 7 three children, reorders them with set-top and
 * set-bottom, toggles disabled rows in and out, and saves. The other checks that an all-org grant
 * lists each enabled child, while a grant held by another user or an empty selection lists none.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgSortEditPluginTest extends HostCase {

    /**
     * perms is spliced in as raw hrcs_dataperm objects and selected as raw selectRowIds items, so
     * an empty selected gives an empty array; 299 is a dated version of 200 and appears as no row
     * of its own in any expectation here.
     */
    private static FormView open(String perms, String selected) {
        return start("""
                {"user": {"id": 7},
                 "data": {
                  "haos_adminorgdetail": [
                    {"id": 100, "boid": 100, "number": "A", "name": "华东公司"},
                    {"id": 200, "boid": 200, "number": "A1", "name": "市场部", "parentorg": 100, "index": 2},
                    {"id": 201, "boid": 201, "number": "A2", "name": "销售部", "parentorg": 100, "index": 1},
                    {"id": 202, "boid": 202, "number": "A3", "name": "旧业务部", "parentorg": 100, "index": 3, "enable": "0"},
                    {"id": 203, "boid": 203, "number": "A4", "name": "审计部", "parentorg": 100, "index": 1},
                    {"id": 299, "boid": 200, "number": "A1", "name": "市场部", "parentorg": 100, "iscurrentversion": false}],
                  "hrcs_dataperm": [%s],
                  "hrcs_prompt": [{"id": 1, "form": "haos_adminorgsort", "control": "flexpanelap5", "content": "调整顺序</p><p>更多"}]},
                 "open": {"form": "haos_adminorgsort", "parent": "haos_adminorgdetail", "params": {"selectRowIds": [%s]}}}"""
                .formatted(perms, selected));
    }

    /**
     * Returns the primary key of each entry row's adminorg, in row order.
     */
    private static List<Object> rows(FormView sort) {
        return sort.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("adminorg").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void permittedChildrenCanBeReorderedAndSavingTellsTheParent() {
        FormView sort = open("{\"id\": 1, \"user\": 7, \"org\": 200}, {\"id\": 2, \"user\": 7, \"org\": 201},"
                + " {\"id\": 3, \"user\": 7, \"org\": 202}", "100");
        // The prompt content is cut at the first </p> and given a leading <p>, so 调整顺序</p><p>更多
        // shows as <p>调整顺序.
        assertEquals("<p>调整顺序", sort.getControlState("htmlap", "content"));
        // 201 has index 1 and 200 index 2; 202 is disabled and 203 is not granted, so neither
        // shows.
        assertEquals(List.of(201L, 200L), rows(sort));

        act("{\"act\": \"set\", \"field\": \"isshowdisabled\", \"value\": true}");
        assertEquals(List.of(201L, 200L, 202L), rows(sort));
        // Selecting row 2 (202) and setting it to the top puts it ahead of 201 and 200; row 0 set
        // to the bottom then sends 202 back to the end.
        act("{\"act\": \"rows\", \"control\": \"entryentity\", \"rows\": [2]}");
        act("{\"act\": \"item\", \"control\": \"advcontoolbarap\", \"item\": \"btnSetTop\"}");
        assertEquals(List.of(202L, 201L, 200L), rows(sort));
        act("{\"act\": \"rows\", \"control\": \"entryentity\", \"rows\": [0]}");
        act("{\"act\": \"item\", \"control\": \"advcontoolbarap\", \"item\": \"btnsetbottom\"}");
        assertEquals(List.of(201L, 200L, 202L), rows(sort));

        // Hiding disabled rows again drops 202 but keeps the order of the others.
        act("{\"act\": \"set\", \"field\": \"isshowdisabled\", \"value\": false}");
        assertEquals(List.of(201L, 200L), rows(sort));
        act("{\"act\": \"operation\", \"key\": \"saveindex\"}");
        // Saving hands true back to the parent as the form's return data.
        assertEquals(true, sort.getReturnData());
    }

    @Test
    void allOrgPermissionListsEveryEnabledChildAndNoPermissionNone() {
        // With all orgs, the enabled children 201 and 203 (both index 1) come before 200 (index
        // 2), with 201 first, and disabled 202 stays out.
        assertEquals(List.of(201L, 203L, 200L), rows(open("{\"id\": 1, \"user\": 7, \"allorg\": true}", "100")));
        // The grant belongs to user 8, so user 7 sees nothing; an empty selection also lists
        // nothing even with an all-org grant.
        assertEquals(List.of(), rows(open("{\"id\": 1, \"user\": 8, \"allorg\": true}", "100")));
        assertEquals(List.of(), rows(open("{\"id\": 1, \"user\": 7, \"allorg\": true}", "")));
    }
}
