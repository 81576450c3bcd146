// Stand-in for the platform class of this name: the base of an entity's operation plug-ins, which the
// operation engine (OperationServiceHelper) creates for each run of an operation whose metadata names
// them ("opplugins": key -> classes) and calls around its write: beginOperationTransaction and
// endOperationTransaction inside the all-or-nothing write.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    /** Set by the engine before the events: the caller's option with its variables. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
