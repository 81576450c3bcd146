/*
 * Tree list for choosing organizations that always includes child organizations. Its filter
 * combines the inherited enable and business-status conditions, and the tree's own conditions join
 * only in getOrgTreeFilter. Collecting organization ids for the selected node uses the filter
 * without the tree conditions.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.tree.TreeFilterParameter;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;

/**
 * 调整组织架构页面
 */
public final class OtherOrgTeamPermTreeListF7Plugin extends OtherOrgTeamPermTreeListPlugin {


    public OtherOrgTeamPermTreeListF7Plugin() {
        super();
        // Sets include-child at construction, and getAllOrgBoIdList sets it again, so the flag
        // holds even if the inherited code changes it in between.
        this.orgTreeModel.setIncludeChild(Boolean.TRUE);
    }

    @Override
    public boolean isInCludeChild() {
        return true;
    }
    public QFilter getOrgTreeFilterF7() {
        QFilter orgTreeFilter = getOrgTreeNoEnableFilter();
        // 业务状态
        orgTreeFilter.and(this.getOrgTreeStatusEffectFilter());
        return orgTreeFilter;
    }

    @Override
    public QFilter getOrgTreeFilter() {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 获取树节点关联的查询条件
        TreeFilterParameter treeFilterParameter = formShowParameter.getTreeFilterParameter();
        QFilter orgTreeFilter = getOrgTreeNoEnableFilter();
        // 业务状态
        orgTreeFilter.and(this.getOrgTreeStatusEffectFilter());
        // 列表的树节点上的查询条件
        for (QFilter qFilter : treeFilterParameter.getQFilters()) {
            orgTreeFilter.and(qFilter);
        }
        return orgTreeFilter;
    }

    @Override
    public List<Long> getAllOrgBoIdList() {
        logger.error("OrgTeamTreeListTemplate.getCurAllOrgBoId currentNodeId={}", this.getTreeModel().getCurrentNodeId());
        this.orgTreeModel.setIncludeChild(isInCludeChild());

        // Collects organization ids for the current tree node using getOrgTreeFilterF7, so the
        // list's tree-parameter conditions do not apply here. Child links are followed through
        // "parentorg".
        List<Long> allOrgTeamBoId = TreeTemplateHelper.getAllOrgTeamBoId(this.getTreeModel(), this.orgTreeModel,
                this.getPermOrgTeamResult(), this.getPermOrgTeamIdResult(), this.getOrgTreeFilterF7(),
                this.isDefDirectlySubOrg(), "parentorg", this.getOrgTreeListClassify());
        logger.error("OrgTeamTreeListTemplate.getCurAllOrgBoId allOrgTeamBoId.size={}", allOrgTeamBoId.size());
        return allOrgTeamBoId;
    }

}
