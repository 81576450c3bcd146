/*
 * Extends the permission tree list for use as an F7 selection dialog. The constructor forces
 * permission filtering of the tree and includes child orgs. Toggling the isshowdisabled field
 * copies the value into the show parameter, clears the cached root and long-number data and
 * rebuilds the tree. The permitted-org result is computed once and kept in permOrgTeamResult. When
 * a business filter is supplied, through the page cache or the bizQFilterKey parameter, that
 * result is narrowed to orgs passing the tree filter, the business filter and the original
 * permission together.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRStringUtils;

public final class OtherStructOTPermTreeListF7Plugin extends OtherOrgTeamPermTreeListPlugin {

    private static final String IS_SHOW_DISABLED = "isshowdisabled";

    public OtherStructOTPermTreeListF7Plugin() {
        // 强制过滤组织树的权限
        this.orgTreeModel.setFilterTreePerm(true);
        // 组织树打开的时候包含下级
        this.orgTreeModel.setIncludeChild(true);
    }

    @Override
    public boolean isInCludeChild() {
        // Reads the model flag instead of the form's include-child checkbox, so it stays true
        // unless the model flag is changed elsewhere.
        return this.orgTreeModel.isIncludeChild();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String propName = changedArgs.getProperty().getName();
        if (HRStringUtils.equals(IS_SHOW_DISABLED, propName)) {
            this.getView().getFormShowParameter().setCustomParam(IS_SHOW_DISABLED, this.getModel().getValue(IS_SHOW_DISABLED));
            // 修改是否显示已停用的时候， 需要清除根节点缓存信息
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            // The caches are cleared before the rebuild so the new tree does not reuse a root
            // computed under the old disabled-org setting.
            this.rebuildTreeNode();
        }
    }

    @Override
    protected AuthorizedOrgTeamResult getPermOrgTeamResult() {
        // Computed lazily once per plugin instance, so a business filter that arrives after the
        // first call does not change the cached result.
        if (permOrgTeamResult == null) {
            permOrgTeamResult = super.getPermOrgTeamResult();

            // 存在业务过滤条件时，按其重置有权限的组织
            final QFilter curTreeBizCommonQFilter = getTreeCustomFilter();
            if (curTreeBizCommonQFilter != null) {
                resetPermOrgResultWithSubWithCustomFilter(permOrgTeamResult, curTreeBizCommonQFilter);
            }
        }
        return permOrgTeamResult;
    }

    private QFilter getTreeCustomFilter() {
        // 先从缓存获取
        String curTreeBizFilterStr = this.getPageCache().get("cur_tree_biz_filter");
        QFilter curTreeBizQFilter = null;
        if (HRStringUtils.isEmpty(curTreeBizFilterStr)) {
            // 再从入参获取
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            curTreeBizFilterStr = (String) formShowParameter.getCustomParam("bizQFilterKey");
        }
        if (!HRStringUtils.isEmpty(curTreeBizFilterStr)) {
            this.getPageCache().put("cur_tree_biz_filter", curTreeBizFilterStr);
            curTreeBizQFilter = QFilter.fromSerializedString(curTreeBizFilterStr);
        }
        // Renames a top-level adminorg.id condition to adminorg so it matches the structure
        // entity's field. For example, a filter on adminorg.id in (5, 6) becomes adminorg in (5,
        // 6).
        if (curTreeBizQFilter != null && HRStringUtils.equals(curTreeBizQFilter.getProperty(), "adminorg.id")) {
            curTreeBizQFilter.__setProperty("adminorg");
        }
        return curTreeBizQFilter;
    }


    private void resetPermOrgResultWithSubWithCustomFilter(AuthorizedOrgTeamResult permOrgTeamResult, QFilter curTreeBizQFilter) {
        Map<Long, List<Long>> hasPermOrgTeamMap = permOrgTeamResult.getHasPermOrgTeamMap();
        // Requires a selected structure project, and only that project's entry in the permission
        // map is used.
        long structProjectId = getStructProjectCapable().getStructProject().getLong("id");
        QFilter orgAndSubInPermFilter;
        if (permOrgTeamResult.isHasAllOrgPerm()) {
            // A user with permission on all orgs gets an always-true condition, so only the tree
            // and business filters narrow the result.
            orgAndSubInPermFilter = new QFilter("1", "=", 1);
        } else {
            List<Long> orgTeamIds = hasPermOrgTeamMap.get(structProjectId);
            orgAndSubInPermFilter = new QFilter("adminorg", "in", orgTeamIds);
        }

        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl("adminorg.id", new QFilter[]{getOrgTreeFilter(), curTreeBizQFilter, orgAndSubInPermFilter}, null);
        Map<Long, List<Long>> newHasPermOrgTeamMap = new HashMap<>();
        // After narrowing, the all-org flag is always cleared and the map holds just the current
        // project. Example: a user with full permission and a business filter adminorg in (5, 6)
        // ends up with {project: [5, 6]} as returned by the query.
        permOrgTeamResult.setHasAllOrgPerm(false);
        newHasPermOrgTeamMap.put(structProjectId, collection.stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toList()));
        permOrgTeamResult.setHasPermOrgTeamMap(newHasPermOrgTeamMap);
    }
}
