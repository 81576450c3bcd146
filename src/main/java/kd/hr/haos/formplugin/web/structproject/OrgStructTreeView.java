/*
 * Admin-organisation tree that fixes the project to the admin-org structure and, when the cached
 * show-disabled flag is set, also loads disabled organisations.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.Arrays;

import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * 行政组织架构树：调整其他架构时选取组织的来源树；页面缓存中"显示禁用"（chkshowdisable + 树筛选按钮）为 true 时含已停用的组织
 */
public class OrgStructTreeView extends StructTreeView {

    public OrgStructTreeView(TreeView treeView, boolean isInitTree) {
        super(treeView, isInitTree);
    }

    @Override
    protected Long getStructProjectId() {
        return AdminOrgConstants.ADMINORG_STRUCT;
    }

    @Override
    protected QFilter getOtherQFilter() {
        // For tree key "tree" this reads "chkshowdisabletree_filter"; returning null lets the base
        // query keep enable = 1.
        return "true".equals(pageCache.get("chkshowdisable" + treeView.getKey() + "_filter"))
                ? new QFilter("adminorg.enable", "in", Arrays.asList("0", "1")) : null;
    }
}
