/*
 * Checks the form for combined dimensions. A new combined dimension is picked from plain
 * dimensions only. Saving it stores the combined flag and parts and refreshes the parent dimension
 * list. The parts field is locked only while some other record references the dimension.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffCombDimensionEditTest extends HostCase {
    /**
     * Dimensions 13 and 14 combine the same two plain dimensions in opposite order. This lets one
     * be referenced while the other stays free.
     */
    private static final String DIMENSIONS = """
            "haos_dynamicdimension": [
              {"id": 11, "number": "D01", "name": "职级"},
              {"id": 12, "number": "D02", "name": "用工类型"},
              {"id": 13, "number": "D03", "name": "职级+用工类型", "iscombdim": true, "combdim": [11, 12]},
              {"id": 14, "number": "D04", "name": "用工类型+职级", "iscombdim": true, "combdim": [12, 11]}]""";

    @Test
    void newCombinedDimensionIsMadeOfPlainOnesAndRefreshesTheList() {
        // The form opens under haos_staffdimension so the parent-refresh path after saving can be
        // checked.
        start("{\"data\": {" + DIMENSIONS + "}, \"open\": {\"form\": \"haos_combdimension\", \"parent\": \"haos_staffdimension\"}}");
        act("{\"act\": \"f7\", \"control\": \"combdim\"}");
        // The lookup lists only 11 and 12, 2 of 2 rows; the combined 13 and 14 are left out.
        assertEquals(List.of("[haos_dynamicdimension] page 1: 2 of 2 rows"), journal("[haos_dynamicdimension] page 1"));
        act("{\"act\": \"pick\", \"form\": \"haos_dynamicdimension\", \"rows\": [11, 12]}");
        act("{\"act\": \"set\", \"field\": \"number\", \"value\": \"D05\"}");
        act("{\"act\": \"operation\", \"key\": \"save\"}");

        // Reads the saved record back by the primary key the form ended up with.
        DynamicObject saved = Store.current().find("haos_dynamicdimension", view("haos_combdimension").getModel().getDataEntity().getPkValue());
        assertTrue(saved.getBoolean("iscombdim"));
        assertEquals(2, saved.getDynamicObjectCollection("combdim").size());
        // The parent is refreshed and sent actions exactly once per save.
        assertEquals(1, journal("[haos_staffdimension] operation refresh: success").size());
        assertEquals(1, journal("send actions to haos_staffdimension").size());
    }

    @Test
    void combDimLockedOnlyWhileAnotherRecordUsesTheDimension() {
        // Project 21 references dimension 13 only.
        String used = "\"haos_staffproject\": [{\"id\": 21, \"number\": \"P01\", \"name\": \"编制\", \"dimension\": [13]}]";
        FormView referenced = start("{\"data\": {" + DIMENSIONS + ", " + used + "}, \"open\": {\"form\": \"haos_combdimension\", \"pkId\": 13}}");
        assertEquals(Boolean.FALSE, referenced.getControlState("combdim", "enable"));

        FormView free = start("{\"data\": {" + DIMENSIONS + ", " + used + "}, \"open\": {\"form\": \"haos_combdimension\", \"pkId\": 14}}");
        // Dimension 14 is not referenced, so the enable state of combdim is never written and
        // reads null.
        assertNull(free.getControlState("combdim", "enable"));
    }
}
