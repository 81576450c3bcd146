// Part of the stand-in for the import framework: what all its plug-in event args share, the run's
// context and the extra parameters the plug-ins pass on.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImptPluginContext;

public abstract class ImptEventArgs {
    private final ImptPluginContext context;

    protected ImptEventArgs(ImptPluginContext context) {
        this.context = context;
    }

    public ImptPluginContext getContext() {
        return context;
    }

    public String getExtParams() {
        return context.getExtParams();
    }
}
