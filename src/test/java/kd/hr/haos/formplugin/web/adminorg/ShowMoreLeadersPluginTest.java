/*
 * Feeds a leader list into the more-leaders form through its moreap parameter, together with
 * privacy rules, and reads the leaderlist entry back column by column. The entries are merged into
 * one row per employee, and names are masked according to the rules. The CLICKVIEW rule makes the
 * reveal control available so a selected row can show the full name.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class ShowMoreLeadersPluginTest extends HostCase {
    /**
     * The JSON is escaped twice, once for Java and once because it travels as a string value
     * inside the moreap parameter. Employee 501 appears twice with different positions and types,
     * and employee 503 has datastatus "2".
     */
    private static final String LEADERS = "[{\\\"employee\\\":501,\\\"name\\\":\\\"张三丰\\\",\\\"number\\\":\\\"E001\\\","
            + "\\\"adminorg.name\\\":\\\"华东公司\\\",\\\"position\\\":\\\"总经理\\\",\\\"postype\\\":\\\"全职\\\"},"
            + "{\\\"employee\\\":501,\\\"name\\\":\\\"张三丰\\\",\\\"number\\\":\\\"E001\\\",\\\"position\\\":\\\"董事\\\",\\\"postype\\\":\\\"兼职\\\"},"
            + "{\\\"employee\\\":503,\\\"name\\\":\\\"王五\\\",\\\"datastatus\\\":\\\"2\\\"}]";

    private static FormView open(String rules) {
        return start("{\"data\": {\"host_privacyrule\": [" + rules + "]},"
                + " \"open\": {\"form\": \"haos_leaderlist\", \"params\": {\"moreap\": \"" + LEADERS + "\"}}}");
    }

    /**
     * Collects one field from every leaderlist row, in row order.
     */
    private static List<Object> column(FormView list, String field) {
        return list.getModel().getEntryEntity("leaderlist").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void leadersAreMergedPerEmployeeMaskedAndRevealedByRow() {
        FormView list = open("{\"id\": 1, \"entity\": \"hrpi_employee\", \"field\": \"name\", \"scene\": \"LIST\", \"keepstart\": 1},"
                + "{\"id\": 2, \"entity\": \"hrpi_person\", \"field\": \"name\", \"strategy\": \"CLICKVIEW\"}");
        // A single row remains because 501's two entries merge and 503's entry produces none. The
        // LIST rule with keepstart 1 keeps only the first character of the name and masks the
        // rest.
        assertEquals(List.of("张**"), column(list, "personname"));
        // Positions of the merged entries are joined with "、" in input order. Postype comes out
        // empty, and department comes from the only entry that has adminorg.name.
        assertEquals(List.of("总经理、董事"), column(list, "posname"));
        assertEquals(List.of(""), column(list, "postype"));
        assertEquals(List.of("华东公司"), column(list, "department"));
        // The CLICKVIEW rule leaves click_view untouched, so its state stays null.
        assertNull(list.getControlState("click_view", "visible"));

        // A row must be selected before click_view, because the reveal acts on the selected rows.
        act("{\"act\": \"rows\", \"control\": \"leaderlist\", \"rows\": [0]}");
        act("{\"act\": \"click\", \"control\": \"click_view\"}");
        assertEquals(List.of("张三丰"), column(list, "personname"));
    }

    @Test
    void withNothingMaskedTheRevealControlIsHidden() {
        // With no privacy rules the name is shown in full, the reveal control is explicitly
        // hidden, and close still closes the form.
        FormView list = open("");
        assertEquals(List.of("张三丰"), column(list, "personname"));
        assertEquals(false, list.getControlState("click_view", "visible"));
        act("{\"act\": \"close\"}");
        assertEquals(true, list.isClosed());
    }
}
