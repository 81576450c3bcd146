// Stand-in for the platform class of this name: before the validators run, a plug-in may add its
// own handler to a slot: a BEFORE one runs ahead of all validators, an AFTER one after the slot's.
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
