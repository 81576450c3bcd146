/*
 * Tests the field chooser list, which offers an entity's fields as "path|type" ids, shows them in
 * pages and narrows them by entity type, date-only mode or a search. Each test opens the form with
 * the chosen params and parses the ids back out of the journalled row lines.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class StaffChooseFieldListTest extends HostCase {
    private static List<String> shownIds(String params) {
        start("{\"open\": {\"form\": \"haos_staffchoosefieldlist\", \"params\": " + params + "}}");
        return ids();
    }

    private static List<String> ids() {
        // The id starts after the six characters of `"id":"` and runs to the first `",` in the
        // row.
        return journal("[haos_staffchoosefieldlist] row").stream()
                .map(r -> r.substring(r.indexOf("\"id\":\"") + 6, r.indexOf("\",")))
                .collect(Collectors.toList());
    }

    @Test
    void referenceFieldsAndTheirOwnReferencesArePagedWithoutATable() {
        assertEquals(List.of("org|bos_org", "org.parent|bos_org", "staffcycle|haos_staffcycle", "staffproject|haos_staffproject"),
                shownIds("{\"paramEntityName\": \"haos_staffruleconfig\"}"));
        // Only 4 of the 5 rows fit on page 1, so the fifth field does not appear yet.
        assertEquals(List.of("[haos_staffchoosefieldlist] page 1: 4 of 5 rows"), journal("page 1"));
        act("{\"act\": \"page\", \"page\": 2}");
        // The journal keeps page 1's four rows, so index 4 is the first row journalled for page 2.
        assertEquals("staffproject.org|bos_org", ids().get(4));
    }

    @Test
    void entityTypeAndDateModesNarrowTheFields() {
        assertEquals(List.of("org|bos_org", "org.parent|bos_org", "staffproject.org|bos_org"),
                shownIds("{\"paramEntityName\": \"haos_staffruleconfig\", \"fieldEntityType\": \"bos_org\"}"));
        // Date-only mode on haos_staff leaves only the two Date fields.
        assertEquals(List.of("year|Date", "modifytime|Date"), shownIds("{\"paramEntityName\": \"haos_staff\", \"onlyDate\": \"1\"}"));
    }

    @Test
    void searchFiltersTheFieldsInMemory() {
        shownIds("{\"paramEntityName\": \"haos_staffruleconfig\"}");
        act("{\"act\": \"search\", \"text\": \"周期\"}");
        List<String> ids = ids();
        // The sublist skips the four rows journalled when the form opened, leaving only what the
        // search for 周期 shows.
        assertEquals(List.of("staffcycle|haos_staffcycle"), ids.subList(4, ids.size()));
    }
}
