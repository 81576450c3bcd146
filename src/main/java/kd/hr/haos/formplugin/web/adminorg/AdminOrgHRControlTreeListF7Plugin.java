/*
 * Extends the permission-aware admin-organization tree-list F7 picker with options read from
 * custom parameters. "queryDate" decides whether the tree is historical, and "showStyle" set to
 * "0" drops the node-click filter so the list isn't narrowed by the tree. When the user lacks
 * permission on all organizations, results are limited by a permission filter on "boid". Changing
 * the effective date writes it into the cached show parameters so later requests can read it.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @description 行政组织树形列表F7插件，具备权限过滤能力
 */
public final class AdminOrgHRControlTreeListF7Plugin extends AdminOrgPermTreeListF7Plugin {

    @Override
    protected void setHisTree() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String queryDate = (String) customParams.get("queryDate");
        // Only "0" turns the history tree off; any other value, including a missing parameter,
        // turns it on.
        if ("0".equals(queryDate)) {
            orgTreeModel.setHisTree(false);
        } else {
            orgTreeModel.setHisTree(true);
        }
    }

    @Override
    public Date getDateParam() {
        // Before the model is loaded there's no effective date to read, so null is returned.
        if (getModel().isDataLoaded()) {
            return (Date) getModel().getValue("effectdate");
        }
        return null;
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // In list style (showStyle "0") clicking a tree node adds no filter.
        if (isShowStyleList()) {
            return null;
        }
        return super.buildNodeClickFilter(buildTreeListFilterEvent);
    }

    private boolean isShowStyleList() {
        String showStyle = (String) this.getView().getFormShowParameter().getCustomParams().get("showStyle");
        if ("0".equals(showStyle)) {
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // 获取授权结果，构造数据权限
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
        // 判断权限结果是否有所有权限，如果没有，则构造数据权限，作为查询条件
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            // The permission filter targets "boid" and is added only when the user lacks
            // permission on all organizations.
            QFilter dataPermFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid");
            setFilterEvent.getQFilters().add(dataPermFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String propName = changedArgs.getProperty().getName();
        // 切换生效日期
        if("effectdate".equals(propName)) {
            ChangeData changeData = changedArgs.getChangeSet()[0];

            // 将生效日期缓存到formShowParam中
            if (changeData.getNewValue() == null) {
                getView().getFormShowParameter().setCustomParam("searchdate", null);
                getView().getFormShowParameter().setCustomParam("effectdate", null);
            } else {
                getView().getFormShowParameter().setCustomParam("searchdate", HRDateTimeUtils.formatDate((Date) changeData.getNewValue()));
                getView().getFormShowParameter().setCustomParam("effectdate", HRDateTimeUtils.formatDate((Date) changeData.getNewValue()));
            }
            getView().cacheFormShowParameter();
        }
    }
}
