// Stand-in for the platform class of this name: what an import run shares with its plug-ins: the
// start page, the import type (new, update, overridenew), the entities imported and the extra
// parameters the plug-ins pass from one event to the next.
package kd.hr.impt.common.dto;

import java.util.LinkedHashSet;
import java.util.Set;

public class ImptPluginContext {
    private final String pageId;
    private final String importtype;
    private final Set<String> allEntityId = new LinkedHashSet<>();
    private String extParams;

    public ImptPluginContext(String pageId, String importtype, String extParams) {
        this.pageId = pageId;
        this.importtype = importtype;
        this.extParams = extParams;
    }

    public String getPageId() {
        return pageId;
    }

    public String getImporttype() {
        return importtype;
    }

    public Set<String> getAllEntityId() {
        return allEntityId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
