// Stand-in for the platform class of this name: the template's header columns, one format per
// entity, before they are written; a plug-in may change their settings.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeCreateHeaderColumnEventArgs extends ImptEventArgs {
    private final List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(ImptPluginContext context, List<ExportHeaderWriterFormat> formats) {
        super(context);
        this.headerWriterFormats = formats;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
