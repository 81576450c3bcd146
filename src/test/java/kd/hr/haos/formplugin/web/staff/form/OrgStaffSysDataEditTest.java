/*
 * Checks the staff system-data form, whose rule panel depends on the parent form. Under the
 * parameter console it opens homs_staffinner into the flexstaffrule target and leaves the panel's
 * visibility unset. Under another parent it hides the panel. Opened alone, it neither writes the
 * panel state nor opens the inner form.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffSysDataEditTest extends HostCase {
    @Test
    void underTheParameterConsoleTheRulePanelLoadsTheInnerForm() {
        // The scenario built by OrgParameterconsoleEditTest.console is expected to open
        // haos_staffsysdata inside the console.
        start(OrgParameterconsoleEditTest.console(""));
        FormView inner = view("homs_staffinner");
        assertNotNull(inner);
        assertEquals("flexstaffrule", inner.getFormShowParameter().getOpenStyle().getTargetKey());
        assertNull(view("haos_staffsysdata").getControlState("flexstaffruleset", "visible"));
    }

    @Test
    void underAnotherParentThePanelIsHiddenAndWithoutParentNothingChanges() {
        // Any parent other than the console, here the compare view, hides flexstaffruleset.
        FormView other = start("{\"open\": {\"form\": \"haos_staffsysdata\", \"parent\": \"haos_staffcompareview\"}}");
        assertEquals(Boolean.FALSE, other.getControlState("flexstaffruleset", "visible"));

        FormView alone = start("{\"open\": {\"form\": \"haos_staffsysdata\"}}");
        assertNull(alone.getControlState("flexstaffruleset", "visible"));
        assertNull(view("homs_staffinner"));
    }
}
