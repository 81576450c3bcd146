/*
 * Serves as the base template for other-structure org tree lists on top of
 * OrgTeamTreeListTemplate. The constructor installs a structure-project processor whose project
 * set, default project and classification filter all come from CustomStructHelper for the current
 * view. It also clears the model's classification lists and sets the subtree ordering. Queries
 * read getEntityName() with fixed field lists that alias adminorg fields to flat keys such as id,
 * boid, name, parentorg and enable, and the results are sorted in memory with the subtree order.
 * setFilter swaps the data-permission filters for the list permission filter when the user lacks
 * permission on all orgs, and disabled orgs get a grey label in the tree.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.otherstruct.helper.CustomStructHelper;
import kd.hr.haos.common.util.QFilterUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.hr.hbp.formplugin.web.org.template.OrgTeamTreeListTemplate;

public class OtherOrgTeamTreeListTemplate extends OrgTeamTreeListTemplate {
    /**
     * Aliases let tree code read id (adminorg.id), boid (adminorg.boid), name, number, parentorg,
     * otclassify, enable and sortcode by short keys from each structure row.
     */
    private static final String OTH_ORG_STRUCT_FIELDS =
            "adminorg.id id, adminorg.boid boid, adminorg.name name, adminorg.number number,parentorg.id parentorg, "
                    + "structlongnumber, isleaf, adminorg.otclassify.id otclassify, adminorg.enable enable,adminorg.sortcode,adminorg.sortcode sortcode";
    /**
     * For search results, boid is aliased to adminorg.id itself, and otclassify and enable are not
     * read, so search nodes carry no enable information.
     */
    private static final String SEARCH_OTH_ORG_STRUCT_FIELDS =
            "adminorg.number number,adminorg.id id,adminorg.id as boid, adminorg.name name, "
                    + "parentorg.id parentorg, structlongnumber, isleaf,adminorg.sortcode,adminorg.sortcode sortcode";
    /**
     * Root lookup fields omit parentorg and isleaf, which the root row does not need.
     */
    private static final String OTH_ORG_ROOT_STRUCT_FIELDS = "adminorg.id id, adminorg.boid boid, adminorg.name name,"
            + "structlongnumber, adminorg.otclassify.id otclassify, adminorg.enable enable";

    public OtherOrgTeamTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
        // The processor methods read the view each time they are called, so the project and
        // classification follow whatever CustomStructHelper returns for the current page.
        super.setStructProjectCapable(new DefaultStructProjectProcessor() {
            @Override
            public Set<Long> getStructProjectIdSet() {
                // The project set always holds exactly one id, the one CustomStructHelper reports
                // for this view.
                return Sets.newHashSet(getStructProjectId());
            }

            @Override
            public QFilter getOtClassifyStructProjectFilter() {
                return new QFilter("otclassify.id", "=", getOtClassify());
            }

            public long getDefaultFirstStructProjectId() {
                return getStructProjectId();
            }

            protected long getOtClassify() {
                return CustomStructHelper.getOthOtClassifyId(getView());
            }

            private Long getStructProjectId() {
                return CustomStructHelper.getOthStructProjectId(getView());
            }
        });
        //不需要过滤组织类别
        orgTreeModel.setListOtClassify(null);
        orgTreeModel.setTreeOtClassify(null);
        // These order-bys are the ones sortDynColsOrderBys applies to the query results further
        // below.
        super.setSubTreeOrderBys("adminorg.sortcode,number");
    }


    public List<Long> getOTTreeFocus() {
        return getOrgTreeListClassify();
    }


    /**
     * Classification is resolved in order: the custom show parameter struct_project_classify_id,
     * then CustomStructHelper, then the fixed id 1010 when the helper returns 0. The result is
     * always a one-element list. A show parameter that is not a Long makes the cast throw
     * ClassCastException.
     */
    protected List<Long> getOrgTreeListClassify() {
        Object otClassifyId = getView().getFormShowParameter().getCustomParam("struct_project_classify_id");
        if(otClassifyId == null){
            // Requires the view to be a list view; any other view type makes the cast throw
            // ClassCastException.
            IListView listView = (IListView) getView();
            long othOtClassifyId = CustomStructHelper.getOthOtClassifyId(listView);
            if(othOtClassifyId == 0){
                return Lists.newArrayList(1010L);
            }
            return Lists.newArrayList(othOtClassifyId);
        }else {
            return Lists.newArrayList((Long) otClassifyId);
        }
    }

    public Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        // The selected row's primary key is turned into text and parsed, so a non-numeric key
        // throws NumberFormatException.
        return Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
    }

    public List<String> getAllPermissionStructLongNumbers() {
        // Returns one long number per structure row passing the tree filter, in query order, with
        // duplicates kept.
        DynamicObjectCollection collection =
                HRBaseDaoFactory.getInstance(getEntityName()).queryColl("structlongnumber", new QFilter[]{getOrgTreeFilter()}, null);
        return collection.stream().map(dynamicObject -> dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
    }

    public boolean isInCludeChild() {
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        logger.info("queryCurTreeViewDynamicCollection, qFilters={}", QFilterUtils.getQFilterStr(Lists.newArrayList(qFilters)));
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName())
                .queryColl(OTH_ORG_STRUCT_FIELDS, qFilters, null);
        // A null result is logged and passed on as null, so callers must check for it. A non-null
        // result is sorted in place before it is returned.
        if (dynCol == null) {
            logger.error("queryCurTreeViewDynamicCollection, dynCol is null");
            return null;
        }
        OrgTreeUtils.sortDynColsOrderBys(dynCol, this.getSubTreeOrderBys());
        logger.info("queryCurTreeViewDynamicCollection, dynCol.size={}", dynCol.size());
        return dynCol;
    }

    public List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
        // The search text is wrapped in wildcards as given. The name, structure and tree filters
        // are passed together, so a row must pass all three.
        QFilter nameFilter = new QFilter("adminorg.name", "like", "%" + searchText + "%");
        QFilter[] filters = {nameFilter, structFilter, getOrgTreeFilter()};
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName())
                .queryColl(SEARCH_OTH_ORG_STRUCT_FIELDS, filters, null);
        if (dynCol == null) {
            return treeNodes;
        }
        setOrgLeaf(dynCol, "parentorg");
        OrgTreeUtils.sortDynColsOrderBys(dynCol, this.getSubTreeOrderBys());
        dynCol.forEach(dynamicObject -> {
            String orgId = dynamicObject.getString("id");
            // Nodes form a flat list: each one names its parent through parentorg and carries its
            // structure long number, but children are not attached here.
            TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorg"), orgId,
                    dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            treeNodes.add(treeNode);
        });
        return treeNodes;
    }

    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        if (node == null || dyn == null) {
            return;
        }
        String enable = dyn.getString("enable");
        // The label show type is set for every node, including enabled ones; only the label text
        // itself depends on the enable value.
        node.setLabelShowType(1);
        addDisabledOrgTeamNameLabel(node, enable);
    }

    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        if (node == null || nodeMap == null) {
            return;
        }
        // Same as the row-based overload, but the enable flag is read from a string map.
        String enable = nodeMap.get("enable");
        node.setLabelShowType(1);
        addDisabledOrgTeamNameLabel(node, enable);
    }

    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter orgTreeFilter) {
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(orgTreeModel.getEntityName(),
                OTH_ORG_ROOT_STRUCT_FIELDS, permFilter, orgTreeFilter, getCurTreeBizCommonQFilter());
    }

    /**
     * 列表权限过滤设置
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // Users with permission on all orgs keep the base permission filters unchanged.
        if (!getPermOrgResult().isHasAllOrgPerm()) {
            // 是否有全局的组织权限
            // 如果没有，需要给列表的权限过滤设置自定义的
            List<QFilter> list = new ArrayList<>(1);
            list.add(getListPermFilter());
            ((BillList) getView().getControl("billlistap")).setDataPermQFilters(list);

            // 权限过滤条件修改
            final List<QFilter> dataPermQFilters = setFilterEvent.getDataPermQFilters();
            if (dataPermQFilters != null && !dataPermQFilters.isEmpty()) {
                setFilterEvent.setDataPermQFilters(list);
            }
        }
    }

    /**
     * 返回树查询的结构项目条件
     */
    public QFilter getTreeStructProjectFilter() {
        // Because the processor returns a single id, this filter selects exactly one structure
        // project.
        Set<Long> structProjectIdSet = getStructProjectCapable().getStructProjectIdSet();
        return new QFilter("structproject", "in", structProjectIdSet);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After the base handling of the refresh operation, the tree is redrawn as well as the
        // list.
        if (HRStringUtils.equals(operateKey, "refresh")) {
            // 刷新树的操作
            ITreeListView treeListView = getTreeListView();
            treeListView.refreshTreeView();
        }
    }

    private void addDisabledOrgTeamNameLabel(TreeNode node, String enable) {
        // Only an enable value of exactly "0" adds the grey "disabled" label; null or any other
        // value leaves the node's labels untouched.
        if (HRStringUtils.equals(enable, "0")) {
            List<TreeNodeLabel> labelParaList = new ArrayList<>(2);
            TreeNodeLabel treeNodeLabel =
                    new TreeNodeLabel(ResManager.loadKDString("已停用", "OtherOrgTeamTreeListTemplate_0",
                            "hrmp-haos-formplugin"), "#999999");
            labelParaList.add(treeNodeLabel);
            node.setLabelPara(labelParaList);
        }
    }

    /**
     * Without a root filter, the root is looked up by root id. Otherwise the filter is limited to
     * top-level root rows (parentorg 0, isroot 1).
     */
    public DynamicObject getCurTreeRootNodeDyn(String selectFields) {
        QFilter orgTreeFilter = getOrgRootTreeFilter();
        if (orgTreeFilter == null) {
            return getRootDynByRootId();
        }
        // 组织树 过滤 parentorg为0的数据：即为根节点 的数据
        orgTreeFilter.and(new QFilter("parentorg", "=", 0L));
        orgTreeFilter.and(new QFilter("isroot", "=", "1"));

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{orgTreeFilter});
        // If no top-level root rows match, the lookup falls back to the root id.
        if (null == dynamicObjects || 1 > dynamicObjects.length) {
            return getRootDynByRootId();
        }

        // Several roots are reduced to their common parent long number, and the single row with
        // that long number, passing the tree's enable filter, becomes the tree root.
        String commonParentStructLongNumber =
                TreeTemplateHelper.getParentOrgStructLongNumberByOrgArray(dynamicObjects);
        QFilter[] filters = {new QFilter("structlongnumber", "=", commonParentStructLongNumber),
                getOrgTreeNoEnableFilter()};
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    protected String getListPermProKey() {
        // Permission filters are applied to boid here; OtherStructOtherTreeListPlugin applies them
        // to adminorg instead.
        return "boid";
    }
}
