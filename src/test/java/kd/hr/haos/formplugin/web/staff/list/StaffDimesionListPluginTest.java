/*
 * Tests the dimension list, where a combined dimension opens in a modal combined-dimension dialog,
 * both for a new entry and from the name hyperlink. A plain dimension opens in its own form. The
 * setup seeds plain dimension 11 and combined dimension 13, which is built from 11.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class StaffDimesionListPluginTest extends HostCase {
    /**
     * Runs before each test, so every test starts from the same freshly opened list.
     */
    @BeforeEach
    void open() {
        start("""
                {"data": {"haos_dynamicdimension": [{"id": 11, "number": "D01", "name": "职级"},
                  {"id": 13, "number": "D03", "name": "职级组合", "iscombdim": true, "combdim": [11]}]},
                 "open": {"form": "haos_staffdimension"}}""");
    }

    @Test
    void addCombOpensAnEmptyCombinedDimensionDialog() {
        act("{\"act\": \"operation\", \"key\": \"addcomb\"}");
        FormView dialog = view("haos_combdimension");
        assertEquals(OperationStatus.ADDNEW, dialog.getFormShowParameter().getStatus());
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        // An id of 0 shows the dialog holds a new, unsaved record.
        assertEquals(0L, dialog.getModel().getDataEntity().getLong("id"));
    }

    @Test
    void hyperlinkEditsCombinedDimensionsInTheDialogAndOthersAsUsual() {
        act("{\"act\": \"hyperlink\", \"row\": 13, \"field\": \"name\"}");
        FormView dialog = view("haos_combdimension");
        assertEquals(OperationStatus.EDIT, dialog.getFormShowParameter().getStatus());
        assertEquals(13L, dialog.getModel().getDataEntity().getLong("id"));
        // Closing the dialog first lets the later null check prove that row 11 opened no new
        // combined-dimension dialog.
        act("{\"act\": \"close\", \"form\": \"haos_combdimension\"}");

        // Row 11 is not combined, so it opens the ordinary haos_dynamicdimension form.
        act("{\"act\": \"hyperlink\", \"form\": \"haos_staffdimension\", \"row\": 11, \"field\": \"name\"}");
        assertNull(view("haos_combdimension"));
        assertEquals(11L, view("haos_dynamicdimension").getModel().getDataEntity().getLong("id"));
    }
}
