/*
 * Checks the report tree filter. Opened from the report, it reads chkshowdisable from the string
 * parameter TRUE into a boolean. Changing the checkbox writes the new value into the report's
 * custom params, sends actions to the report and closes the filter. Opened without a parent
 * report, the box starts false and a change leaves the filter open.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgReportTreeFilterPluginTest extends HostCase {

    @Test
    void changingTheCheckboxHandsItToTheReportAndCloses() {
        FormView filter = start("{\"open\": {\"form\": \"haos_adminorgreportfilter\", \"parent\": \"haos_adminorgreport\","
                + " \"params\": {\"chkshowdisable\": \"TRUE\"}}}");
        assertEquals(true, filter.getModel().getValue("chkshowdisable"));
        assertFalse(filter.isClosed());
        act("{\"act\": \"set\", \"field\": \"chkshowdisable\", \"value\": false}");
        assertTrue(filter.isClosed());
        // The report receives a Boolean, not the string form the filter was opened with.
        assertEquals(false, view("haos_adminorgreport").getFormShowParameter().getCustomParam("chkshowdisable"));
        assertEquals(1, journal("send actions to haos_adminorgreport").size());
    }

    @Test
    void withoutAReportTheChangeIsIgnored() {
        FormView filter = start("{\"open\": {\"form\": \"haos_adminorgreportfilter\"}}");
        assertEquals(false, filter.getModel().getValue("chkshowdisable"));
        act("{\"act\": \"set\", \"field\": \"chkshowdisable\", \"value\": true}");
        assertFalse(filter.isClosed());
    }
}
