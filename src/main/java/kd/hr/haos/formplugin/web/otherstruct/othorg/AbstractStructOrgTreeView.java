/*
 * Abstract base for architecture-organisation trees that adds nothing to StructTreeView, so
 * subclasses must still supply getStructProjectId.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import kd.bos.form.control.TreeView;
import kd.hr.haos.formplugin.web.structproject.StructTreeView;

/**
 * 架构组织树基类：与架构方案组织树（StructTreeView）同一套构建、权限过滤与缓存逻辑
 */
public abstract class AbstractStructOrgTreeView extends StructTreeView {

    protected AbstractStructOrgTreeView(TreeView treeView, boolean isInitTree) {
        super(treeView, isInitTree);
    }
}
