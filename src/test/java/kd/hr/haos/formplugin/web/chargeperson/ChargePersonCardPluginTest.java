/*
 * Tests the charge-person card, opened under the org detail form for one haos_chargeperson id.
 * DATA seeds org 1001 with 1002 under it, four employees each with one position relation, three
 * charge rows on 1001 and one on 1002, and employee files for two of them; card can add privacy
 * rules to this data. The tests check the file fields, masking with and without click-to-view, the
 * first two superiors, and hiding the info when no file exists.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class ChargePersonCardPluginTest extends HostCase {
    /**
     * DATA leaves the data object open, so card can append more seeded tables such as
     * host_privacyrule before closing it.
     */
    static final String DATA = """
            "now": "2024-06-01", "data": {
              "haos_adminorgdetail": [{"id": 1001, "boid": 1001}, {"id": 1002, "boid": 1002, "parentorg": 1001}],
              "hrpi_employee": [{"id": 3001, "name": "张三", "headsculpture": "pic/zs.png"}, {"id": 3002, "name": "李四"},
                {"id": 3003, "name": "王五"}, {"id": 3004, "name": "赵六"}],
              "hrpi_empposorgrel": [{"id": 4001, "employee": 3001}, {"id": 4002, "employee": 3002}, {"id": 4003, "employee": 3003},
                {"id": 4004, "employee": 3004}],
              "haos_chargeperson": [
                {"id": 8001, "adminorg": 1001, "empposorgrel": 4001, "effdt": "2023-01-01", "leffdt": "2999-12-31"},
                {"id": 8002, "adminorg": 1001, "empposorgrel": 4002, "effdt": "2023-01-01", "leffdt": "2999-12-31"},
                {"id": 8004, "adminorg": 1001, "empposorgrel": 4004, "effdt": "2023-01-01", "leffdt": "2999-12-31"},
                {"id": 8003, "adminorg": 1002, "empposorgrel": 4003, "effdt": "2024-01-01", "leffdt": "2999-12-31"}],
              "hspm_ermanfile": [{"id": 9003, "employee": 3003, "depemp": 4003, "adminorg": 1002, "number": "E003", "name": "王五",
                "headsculpture": "pic/ww.png", "gender": "男", "phone": "13800001234", "position": "财务经理"},
                {"id": 9001, "employee": 3001, "depemp": 4001, "adminorg": 1001, "number": "E001", "name": "张三"}]""";

    /**
     * Also used by ChargePersonCardMorePluginTest. Because rules is spliced straight into the data
     * object, it must be empty or start with a comma.
     */
    static FormView card(String id, String rules) {
        start("{" + DATA + rules + "}, \"open\": {\"form\": \"haos_chargepersoncard\", \"parent\": \"haos_adminorgdetail\","
                + " \"params\": {\"id\": \"" + id + "\"}}}");
        return view("haos_chargepersoncard");
    }

    /**
     * A control the plugin never filled reads as null, as the missing-file case shows.
     */
    private static Object text(FormView card, String key) {
        return card.getControlState(key, "text");
    }

    @Test
    void cardShowsFileAndFirstTwoSuperiorsMaskedUntilClickToView() {
        // Rule 1 keeps the first character of employee names. Rule 2 keeps the first three and
        // last four digits of the phone and allows click-to-view.
        FormView card = card("8003", ", \"host_privacyrule\": [{\"id\": 1, \"entity\": \"hrpi_employee\", \"field\": \"name\", \"keepstart\": 1},"
                + " {\"id\": 2, \"entity\": \"hrpi_percontact\", \"field\": \"phone\", \"strategy\": \"CLICKVIEW\", \"keepstart\": 3, \"keepend\": 4}]");
        assertEquals("/image/pic/ww.png", card.getControlState("headsculpture", "url"));
        // The name shows its first character and then a star; the 11-digit phone keeps 3 + 4
        // digits, with four stars between.
        assertEquals("王*", text(card, "name"));
        assertEquals("138****1234", text(card, "phone"));
        assertEquals("财务经理", text(card, "position"));
        // The file holds no email, and the email control is hidden.
        assertEquals(Boolean.FALSE, card.getControlState("vectorap_email", "visible"));
        // The first two superiors are the employees of 1001 charge rows 8001 and 8002, in seed
        // order, and the count label covers all three rows.
        assertEquals("张三", text(card, "leader_name0"));
        assertEquals("李四", text(card, "leader_name1"));
        assertEquals("(3)", text(card, "leader_number"));
        assertEquals(Boolean.TRUE, card.getControlState("view_desensitize", "visible"));

        // Clicking view unmasks only the click-to-view field: the phone shows in full, the name
        // stays masked and the view link hides.
        act("{\"act\": \"click\", \"control\": \"view_desensitize\"}");
        assertEquals("13800001234", text(card, "phone"));
        assertEquals("王*", text(card, "name"));
        assertEquals(Boolean.FALSE, card.getControlState("view_desensitize", "visible"));
    }

    @Test
    void maskedWithoutClickToViewOffersNoViewAndNothingMaskedShowsAll() {
        // A rule with no strategy masks the whole number as four stars and offers no view link.
        // With no rules, the number shows as stored and the link is still hidden.
        FormView card = card("8003", ", \"host_privacyrule\": [{\"id\": 1, \"entity\": \"hrpi_employee\", \"field\": \"number\"}]");
        assertEquals("****", text(card, "number"));
        assertEquals(Boolean.FALSE, card.getControlState("view_desensitize", "visible"));

        card = card("8003", "");
        assertEquals("E003", text(card, "number"));
        assertEquals(Boolean.FALSE, card.getControlState("view_desensitize", "visible"));
    }

    @Test
    void superiorsComeFromTheParentOrgAndAMissingFileHidesTheInfo() {
        // Row 8001 sits on org 1001, which has no parent, and the superiors shown are the other
        // two charge persons of 1001 (employees 3002 and 3004); with nothing beyond two,
        // leader_more hides.
        FormView card = card("8001", "");
        assertEquals("李四", text(card, "leader_name0"));
        assertEquals("赵六", text(card, "leader_name1"));
        assertEquals(Boolean.FALSE, card.getControlState("leader_more", "visible"));

        // Employee 3002 of row 8002 has no file, so chargeinfo hides and name is never set; id
        // 9999, which matches no charge row, hides it as well.
        card = card("8002", "");
        assertEquals(Boolean.FALSE, card.getControlState("chargeinfo", "visible"));
        assertNull(text(card, "name"));
        assertEquals(Boolean.FALSE, card("9999", "").getControlState("chargeinfo", "visible"));
    }
}
