/*
 * Shows a permission-aware list of other-structure organizations next to an org tree, built on an
 * OrgTreeModel over haos_adminorgstruct and haos_othadminorg. A node click narrows the list to the
 * org ids collected by the base class. setFilter adds classification, current-version and
 * data-status conditions on top of the template's permission filters. When a tree root exists,
 * rows are limited to orgs whose structure long number starts with the root's, within the selected
 * structure project on the chosen date. A root with no long number pins the list to that root's
 * id, and a missing root yields an always-false filter.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.common.util.QFilterUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;

public class OtherOrgTeamPermTreeListPlugin extends OtherOrgTeamTreeListTemplate {

    private static final Log LOGGER = LogFactory.getLog(OtherOrgTeamPermTreeListPlugin.class);

    public OtherOrgTeamPermTreeListPlugin() {
        super(new OrgTreeModel("haos_adminorgstruct", "haos_othadminorg", Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }

    /**
     * Writes the current classification into both list and tree settings before collecting ids,
     * replacing the null classification the template constructor leaves in place; rows are matched
     * on their own id.
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent event) {
        List<Long> orgTreeListClassify = getOrgTreeListClassify();
        orgTreeModel.setListOtClassify(orgTreeListClassify);
        orgTreeModel.setTreeOtClassify(orgTreeListClassify);
        return new QFilter("id", "in", getAllOrgBoIdList());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        Object nodeId = treeNodeEvent.getNodeId();
        // Only the node with id "0" triggers this check: it runs only when an enabled root
        // structure row exists for the current classification.
        if(HRObjectUtils.equals(nodeId,"0")){
            List<Long> orgTreeListClassify = getOrgTreeListClassify();
            QFilter qFilter = new QFilter("adminorg.otclassify.id", "in", orgTreeListClassify);
            DynamicObject rootStruct =
                    BusinessDataServiceHelper.loadSingle("haos_adminorgstruct", "id",
                            qFilter.and("isroot", "=", "1").and("adminorg.enable","=","1").toArray());
            if( rootStruct != null ){
                // The cached org_root_node entry is overwritten before the tree is rebuilt, so the
                // rebuild does not start from the previously cached root.
                this.getPageCache().put("org_root_node","");
                this.rebuildTreeNode();
            }
        }
        // Runs on every click, whether or not the tree was rebuilt above.
        super.treeNodeClick(treeNodeEvent);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters, including the permission filters, are applied first; everything below
        // only adds further restrictions.
        super.setFilter(setFilterEvent);

        // 增加过滤条件： 组织机构类别
        setFilterEvent.getQFilters().add(new QFilter("otclassify", "in", getOrgTreeListClassify()));
        // Only rows flagged as the current version and with data status 1 are listed.
        setFilterEvent.getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
        setFilterEvent.getQFilters().add(new QFilter("datastatus", "=", "1"));

        // 最终数据过滤条件：
        TreeNode root = this.getTreeListView().getTreeModel().getRoot();
        if( root != null ) {
            String longNumber = root.getLongNumber();
            Date date = this.getDateParam();
            // Without a date parameter the tree date is today with the time removed, so the
            // version lookup below uses whole days.
            if ( date == null ) {
                // 组织树默认的是取的当天的版本
                date = HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate());
            }
            if( HRStringUtils.isNotEmpty(longNumber) ) {
                // 层级编码不为空的情况
                StructProjectCapable projectCapable = getStructProjectCapable();
                // With no structure project available, no long-number restriction is added, and
                // only the filters above apply.
                if (projectCapable != null) {
                    DynamicObject structProject = projectCapable.getStructProject();
                    if (structProject != null) {
                        long structProjectId = structProject.getLong("id");
                        // Prefix match on the structure long number: a root long number "R" gives
                        // "R%", which matches the root itself and every row whose long number
                        // starts with "R".
                        String longNumberFilterStr = longNumber + "%";
                        // Both ends of the date window are inclusive: a structure row valid from
                        // the 1st to the 31st matches a tree date of the 1st and one of the 31st.
                        QFilter structDateFilter = new QFilter("haos_adminorgstruct.startdate", "<=",
                                HRDateTimeUtils.truncateDate(date))
                                .and(new QFilter("haos_adminorgstruct.enddate", ">=",
                                        HRDateTimeUtils.truncateDate(date)));
                        QFilter structProjectFilter = new QFilter("haos_adminorgstruct.structproject", "=", structProjectId);
                        QFilter structFilter =
                                new QFilter("haos_adminorgstruct.structlongnumber", "like", longNumberFilterStr)
                                        .and(structDateFilter)
                                        .and(structProjectFilter);
                        // A list row is kept when its boid equals the adminorg of a structure row
                        // that passes the long-number, date and project conditions together. It is
                        // added as a custom filter rather than to the plain filter list.
                        QFilter structJoinFilter = QFilter.join("boid", "haos_adminorgstruct.adminorg", structFilter);
                        setFilterEvent.addCustomQFilter(structJoinFilter);
                    }
                }
            }else{
                // 层级编码为空 （虚拟根节点的情况下），数据权限定为根节点
                setFilterEvent.addCustomQFilter(new QFilter("id", "=", Long.valueOf(root.getId())));
            }
        }else{
            // 没有获取到根节点的情况
            setFilterEvent.addCustomQFilter(QFilter.of("1 != 1"));
        }

        // Orders rows by sort code and then by number, and logs the merged filters to help trace
        // which rows a user saw.
        setFilterEvent.setOrderBy("sortcode asc,number asc");
        LOGGER.info("OtherOrgTeamPermTreeListPlugin_setFilterEvent_filter_{}",QFilterUtils.getQFilterStr(setFilterEvent.getMergeQFilters()));
    }
}
