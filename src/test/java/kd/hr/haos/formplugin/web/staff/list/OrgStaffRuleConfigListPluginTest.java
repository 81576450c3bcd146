/*
 * Checks that the staff-rule list ignores the org filter set in the list design. Records are
 * sorted by org, then by year descending.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffRuleConfigListPluginTest extends HostCase {
    @Test
    void listIgnoresTheDesignedOrgFilterAndSortsByOrgThenYearDescending() {
        start("""
                {"data": {"bos_org": [{"id": 100, "name": "集团"}, {"id": 200, "name": "海外"}],
                  "haos_staffruleconfig": [{"id": 51, "org": 100, "year": "2023-01-01"}, {"id": 52, "org": 100, "year": "2024-01-01"},
                    {"id": 53, "org": 200, "year": "2023-01-01"}]},
                 "open": {"form": "haos_staffruleconfiglist"}}""");
        assertTrue(journal("filter").isEmpty());
        // Takes each row's id from between "id": and the first comma, so it assumes id is the
        // first field in the row text.
        List<String> ids = journal("[haos_staffruleconfiglist] row").stream().map(r -> r.substring(r.indexOf("\"id\":") + 5, r.indexOf(",")))
                .collect(Collectors.toList());
        // 53 of org 200 comes first. Within org 100, the 2024 record 52 comes before the 2023
        // record 51.
        assertEquals(List.of("53", "52", "51"), ids);
    }
}
