/*
 * Checks that the parameter console with the validator plugin attached saves as its base does: the
 * save succeeds and leaves no message. It reuses the console request of
 * OrgParameterconsoleEditTest with no extra data.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgParameterConsoleValidatorEditTest extends HostCase {
    @Test
    void consoleWithTheValidatorOpensAndSavesAsItsBaseDoes() {
        FormView console = start(OrgParameterconsoleEditTest.console(""));
        // The validator is among the console's plugins.
        assertTrue(console.getPlugins().stream().anyMatch(p -> p instanceof OrgParameterConsoleValidatorEdit));

        act("{\"act\": \"operation\", \"form\": \"homs_parameterconsole\", \"key\": \"save\"}");
        assertEquals(1, journal("[homs_parameterconsole] operation save: success").size());
        assertTrue(console.getMessages().isEmpty());
    }
}
