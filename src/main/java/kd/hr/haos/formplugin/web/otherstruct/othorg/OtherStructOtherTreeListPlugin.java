/*
 * Lists other-structure org rows for the tree without the permission plugin's root and date
 * handling, matching rows through their adminorg reference rather than by their own id.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public final class OtherStructOtherTreeListPlugin extends OtherOrgTeamTreeListTemplate {

    public OtherStructOtherTreeListPlugin() {
        super(new OrgTreeModel("haos_adminorgstruct", "haos_othadminorg", Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent event) {
        List<Long> orgTreeListClassify = getOrgTreeListClassify();
        orgTreeModel.setListOtClassify(orgTreeListClassify);
        orgTreeModel.setTreeOtClassify(orgTreeListClassify);
        // Rows are matched through adminorg against the collected org ids, after the
        // classification is written into the model.
        return new QFilter("adminorg", "in", getAllOrgBoIdList());
    }

    @Override
    protected String getListPermProKey() {
        return "adminorg";
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 增加过滤条件： 组织机构类别
        setFilterEvent.getQFilters().add(new QFilter("adminorg.otclassify", "in", getOrgTreeListClassify()));
    }
}
