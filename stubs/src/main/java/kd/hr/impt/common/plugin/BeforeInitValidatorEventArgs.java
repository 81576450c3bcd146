// Stand-in for the platform class of this name: the validators of the run, one per slot, before
// they run; a plug-in may put its own handler in a slot in place of the framework's.
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs extends ImptEventArgs {
    private final Map<ValidatorEnum, AbstractValidateHandler> validators;

    public BeforeInitValidatorEventArgs(ImptPluginContext context, Map<ValidatorEnum, AbstractValidateHandler> validators) {
        super(context);
        this.validators = validators;
    }

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler handler) {
        validators.put(slot, handler);
    }
}
