// Stand-in for the platform class of this name: the whole import has run.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterImportCompleteArgs extends ImptEventArgs {
    public AfterImportCompleteArgs(ImptPluginContext context) {
        super(context);
    }
}
