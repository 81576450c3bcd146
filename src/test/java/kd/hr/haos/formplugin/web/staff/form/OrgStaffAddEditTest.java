/*
 * Checks the caption the staff-record form gets on opening. A record opened for viewing is
 * captioned with a fixed prefix plus its name, and the name is cut to eighty characters. A record
 * opened for editing keeps no caption.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffAddEditTest extends HostCase {
    /**
     * Seeds one enabled staff record, 41, on cycle 1010 and opens it in haos_staff. Name and
     * status are spliced unescaped into the JSON, so the test's names must stay plain text.
     */
    private static FormView open(String name, String status) {
        return start("""
                {"now": "2024-06-01", "data": {"haos_staffcycle": [{"id": 1010, "name": "年度"}],
                  "haos_staff": [{"id": 41, "name": "%s", "year": "2024-01-01", "staffcycle": 1010, "enable": "1"}]},
                 "open": {"form": "haos_staff", "pkId": 41, "status": "%s"}}""".formatted(name, status));
    }

    @Test
    void viewingCaptionsTheFormWithTheStaffNameAndLeavesItUnchanged() {
        FormView form = open("2024年集团编制", "VIEW");
        assertEquals("编制信息-2024年集团编制", form.getFormShowParameter().getCaption());
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void captionKeepsEightyCharactersOfTheNameAndOnlyWhenViewing() {
        String name = "编".repeat(85);
        // 85 characters go in and 80 come out after the prefix. The EDIT line below shows the same
        // long name gets no caption at all.
        assertEquals("编制信息-" + "编".repeat(80), open(name, "VIEW").getFormShowParameter().getCaption());
        assertNull(open(name, "EDIT").getFormShowParameter().getCaption());
    }
}
