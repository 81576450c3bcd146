/*
 * Builds the permission-aware administrative organization tree list: it turns a clicked tree node
 * into a QFilter for the list, restricts and orders the list query, and decorates tree node labels
 * and names. A node click goes to buildNodeClickFilter, which tries the virtual-node rules first
 * and then the normal-node rules; those rules combine the user's authorized organizations from
 * getPermOrgResultWithSub with structure long-number prefixes and the query date. The protected
 * DynamicObject maps are shared state: the same instances are handed to the list data provider in
 * beforeCreateListDataProvider and to AdminOrgTreeListTemplateHelper.packageData. Label rendering
 * runs through both resetOrgNameByEnableInfo overloads and a lazily created extension-plugin
 * proxy, which encapsulationTreeMap and refreshNode also use.
 */
package kd.hr.haos.formplugin.web.adminorg.template;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.application.ext.DefAdminOrgTreeLablePluginExtend;
import kd.hr.haos.business.domain.adminorg.models.OrgSortRuleDto;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgTreeListTemplateHelper;
import kd.hr.haos.business.util.AdminOrgSortUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.QFilterUtils;
import kd.hr.haos.common.util.protype.IProType;
import kd.hr.haos.common.util.protype.imp.ProType;
import kd.hr.haos.formplugin.web.adminorg.util.TreeNodeNameSetter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.sdk.hr.haos.formplugin.extpoint.AdminOrgTreeLabelEventArgs;
import kd.sdk.hr.haos.formplugin.extpoint.IAdminOrgTreeLabelExtPlugin;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.commons.lang.StringUtils;

/**
 * <p>带有权限控制的行政组织树列表基类</p>
 */
public class AdminOrgPermTreeListBase extends AdminOrgTreeListTemplate {
    /**
     * 加载下级树时的层数据map：{组织bo的id，组织对象}
     */
    protected Map<Long, DynamicObject> orgGroupDataMap = new ConcurrentHashMap<>(16);
    /**
     * Also keyed by org bo id, like orgGroupDataMap; the seven maps from orgGroupDataMap to
     * parentOrgMap are always passed together, to both the list data provider and the package-data
     * helper.
     */
    protected Map<Long, DynamicObject> orgCompanyDataMap = new ConcurrentHashMap<>(16);
    protected Map<Long, DynamicObject> departmentDataMap = new ConcurrentHashMap<>(16);
    protected Map<Long, DynamicObject> belongcompanyMap = new ConcurrentHashMap<>(16);
    protected Map<Long, DynamicObject> structDataMap = new ConcurrentHashMap<>(16);
    protected Map<Long, String> fullNameDataMap = new ConcurrentHashMap<>(16);
    protected Map<Long, DynamicObject> parentOrgMap = new ConcurrentHashMap<>(16);
    /* 传给列表数据提供程序的列表信息 */
    protected Map<String, Object> listInfoMap = new ConcurrentHashMap<>(16);
    public static final String HAOS_ADMINORGLIST = "haos_adminorgtablist";
    private static final Log LOGGER = LogFactory.getLog(AdminOrgPermTreeListBase.class);
    /**
     * Prepares company-suffixed node names; both constructors create it, so it is never null when
     * an encapsulation or label callback runs.
     */
    private TreeNodeNameSetter treeNodeNameSetter;
    /**
     * Created lazily on first use by encapsulationTreeMap, refreshNode or either
     * resetOrgNameByEnableInfo overload, with DefAdminOrgTreeLablePluginExtend as the default
     * implementation; one instance is then reused for every later call.
     */
    private PluginProxy<IAdminOrgTreeLabelExtPlugin> iAdminOrgTreeLablePluginExtendPluginProxy;
    // 交给扩展插件的树节点信息
    private Map<Long, Map<String, String>> extTreeNodeInfoMap = new ConcurrentHashMap<>(16);
    // 交给扩展插件的根节点信息
    private Map<Long, Map<String, String>> extRootTreeNodeInfoMap = new ConcurrentHashMap<>(16);
    /**
     * 公司后缀是否可见的缓存值
     */
    IProType<Boolean> companySuffixVisible = new ProType();

    public AdminOrgPermTreeListBase() {
        // Builds the tree model from the admin struct and admin main entity definitions of
        // OrgTreeDynEnum, passing the flags FALSE, TRUE, TRUE as they stand.
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(),
                Boolean.FALSE, Boolean.TRUE, Boolean.TRUE));
        treeNodeNameSetter = new TreeNodeNameSetter();
    }

    /**
     * Lets subclasses supply their own tree model; the name setter is still created here because
     * the label methods rely on it.
     */
    public AdminOrgPermTreeListBase(final OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
        treeNodeNameSetter = new TreeNodeNameSetter();
    }

    /**
     * 构建树状节点点击过滤条件
     *
     * @param buildTreeListFilterEvent 树列表构建过滤事件
     * @return {@link QFilter }
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // A blank node id means no node-specific filter, and the caller receives null.
        String nodeId = buildTreeListFilterEvent.getNodeId().toString();
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }

        // Virtual-node handling has priority: any non-null result from it is used unchanged, and
        // only a null result falls through to the normal-node rules.
        QFilter hasVirtualNodeFilter = buildHasVirtualNodeFilter(nodeId);
        if (hasVirtualNodeFilter != null) {
            return hasVirtualNodeFilter;
        } else if (!orgTreeModel.isHisTree() && isAdminStructProjectTree()) {
            // For a current (non-history) structure-project tree, the permission long-number
            // filter on boid is ANDed with the clicked-node filter; if the user has no such
            // restriction, the node filter is used alone.
            QFilter qFilter = TreeTemplateHelper.getPermStructLongNumberFilter(getPermOrgResultWithSub(), "boid");
            if (qFilter != null) {
                return qFilter.and(buildCurrentNormalNodeFilter(nodeId));
            } else {
                return buildCurrentNormalNodeFilter(nodeId);
            }
        } else {
            return buildNormalNodeFilter(nodeId);
        }
    }

    /**
     * 正常节点（非虚拟节点）的过滤规则
     *
     * @param nodeId 节点id
     * @return QFilter
     */
    private QFilter buildNormalNodeFilter(String nodeId) {
        // Trees that are not structure-project trees use the separate struct rules in
        // buildStructNormalNodeFilter.
        if (!isAdminStructProjectTree()) {
            return buildStructNormalNodeFilter(nodeId);
        } else {
            // 点击某一节点,获取点击节点的结构长编码和bo主键
            TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);
            // The node is looked up by id under the current root; an unknown id yields null, so no
            // node filter is added.
            if (treeNode == null) {
                return null;
            }
            String parentStructLongNumber = treeNode.getLongNumber();
            // 树节点的bo主键
            String boIdStr = (String) treeNode.getData();
            // The node data holds the bo id as a string; when it is empty the method falls through
            // to the final return null.
            if(HRStringUtils.isNotEmpty(boIdStr)) {
                long currentBoId = Long.parseLong(boIdStr);
                // 结构上点击节点的后代结构数据过滤
                QFilter parentStructFilter = new QFilter("structlongnumber", "like", parentStructLongNumber + "%");
                QFilter adminOrgFilter = null;
                QFilter adminBoIdFilter = null;
                List<Long> permOrgIds = null;
                AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
                // 判断用户在该结构方案中是否有权限
                if (!permOrgResultWithSub.isHasAllOrgPerm() && !isCurNowDate()) {
                    QFilter longStructNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "adminorg.boid");
                    // Queries struct rows whose adminorg.boid passes the permission long-number
                    // filter and that are effective on the query date, then keeps only their
                    // adminorg ids.
                    DynamicObjectCollection permOrgCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[]{longStructNumberFilter, getHisEffectFilter()}, null);
                    permOrgIds = permOrgCol.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toList());
                    adminOrgFilter = new QFilter("adminorg", "in", permOrgIds);
                    adminBoIdFilter = new QFilter("boid", "in", permOrgIds);
                }

                QFilter qFilter;
                // 包含下级组织情况
                if (isInCludeChild()) {
                    if (isCurNowDate()) {
                        qFilter = parentStructFilter;
                        // Current-date mode needs no query: the descendant prefix is narrowed by
                        // the permission long-number filter on boid.
                        qFilter.and(TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid"));
                    } else {
                        // History mode queries the struct rows under the prefix, limited to
                        // permitted orgs and getOrgTreeNoEnableFilter, and then filters the list
                        // by the collected bo ids.
                        DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[]{parentStructFilter, adminOrgFilter, getOrgTreeNoEnableFilter()}, null);
                        Set<Long> adminOrgIds = dynamicObjects.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toSet());
                        qFilter = new QFilter("boid", "in", adminOrgIds);
                    }
                } else {
                    // Without permission filtering, or with full permission, the clicked org plus
                    // every org whose parentorg is that org is returned directly.
                    if (!orgTreeModel.isFilterTreePerm() || getPermOrgResultWithSub().isHasAllOrgPerm()) {
                        QFilter parentFilter = new QFilter("parentorg", "=", currentBoId);
                        parentFilter.or(new QFilter("boid", "=", currentBoId));
                        return parentFilter;
                    }
                    // Current-date mode uses the same node-plus-children filter, narrowed by the
                    // permission long-number filter.
                    if (orgTreeModel.isCurNowDate()) {
                        QFilter parentFilter = new QFilter("parentorg", "=", currentBoId);
                        parentFilter.or(new QFilter("boid", "=", currentBoId));
                        parentFilter.and(TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid"));
                        return parentFilter;
                    }
                    // In history mode, the node itself is included among the struct numbers only
                    // when its own bo id is in the permitted list; the result is then also limited
                    // to permitted bo ids.
                    qFilter = getStructNumberFilter(treeNode, permOrgIds != null && permOrgIds.contains(currentBoId));
                    qFilter.and(adminBoIdFilter);
                }
                return qFilter;
            }
        }
        return null;
    }

    /**
     * Builds the node filter for trees that are not structure-project trees. The result is either
     * a bo-id set for the whole subtree or a struct-number set for one level, both limited to the
     * user's permitted organizations.
     */
    private QFilter buildStructNormalNodeFilter(String nodeId) {
        // 点击某一节点,获取点击节点的结构长编码和bo主键
        TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);
        if (treeNode == null) {
            return null;
        }
        String parentStructLongNumber = treeNode.getLongNumber();
        // 树节点的bo主键
        if(HRStringUtils.isNotEmpty((String) treeNode.getData())) {
            long currentBoId = Long.parseLong((String) treeNode.getData());
            // 结构上点击节点的后代结构数据过滤
            QFilter parentStructFilter = new QFilter("structlongnumber", "like", parentStructLongNumber + "%");
            QFilter adminOrgFilter = null;
            QFilter adminBoIdFilter = null;
            List<Long> permOrgIds = null;
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
            // 判断用户在该结构方案中是否有权限
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                QFilter longStructNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "adminorg.boid");
                DynamicObjectCollection permOrgCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[]{longStructNumberFilter, getHisEffectFilter()}, null);
                permOrgIds = permOrgCol.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toList());
                adminOrgFilter = new QFilter("adminorg", "in", permOrgIds);
                adminBoIdFilter = new QFilter("boid", "in", permOrgIds);
            } else if (isAdminStructProjectTree()) {
                // A fully authorized user who clicks the structure project's root org in
                // include-child mode gets null, meaning no extra restriction.
                if (currentBoId == getStructProjectCapable().getStructProjectRootOrgId() && isInCludeChild()) {
                    return null;
                }
            }

            QFilter qFilter;
            // 包含下级组织情况
            if (isInCludeChild()) {
                // Collects the adminorg ids of every struct row under the clicked prefix that
                // passes the permission filter (when set) and getOrgTreeFilter, and matches them
                // on boid.
                DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[]{parentStructFilter, adminOrgFilter, getOrgTreeFilter()}, null);
                Set<Long> adminOrgIds = dynamicObjects.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toSet());
                qFilter = new QFilter("boid", "in", adminOrgIds);
            } else {
                // Single-level mode matches struct numbers of the node's direct sub-structures;
                // the node's own struct number is included only when the user holds permission on
                // it.
                qFilter = getStructNumberFilter(parentStructLongNumber, permOrgIds != null && permOrgIds.contains(currentBoId));
                qFilter.and(adminBoIdFilter);
            }
            return qFilter;
        }
        return null;
    }

    /**
     * Derives the struct numbers one level below a parent long number. Under permission filtering
     * with partial permission, the candidates are the permitted long numbers and includeOwn
     * decides whether the parent itself is kept; otherwise all long numbers are used and the
     * parent is always kept.
     */
    private QFilter getStructNumberFilter(String parentStructLongNumber, boolean includeOwn) {
        // 如果树节点需要按照权限过滤, 并且用户的权限组织是非全部权限，根据权限的结构长编码计算子结构
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            // 有权限的结构长编码
            List<String> structLongNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(getPermOrgResultWithSub(),
                    getEntityName(), getOrgTreeNoEnableFilter(), "adminorg.boid", null);
            // OrgTreeUtils.getSubStructNumbers picks, from the candidate long numbers, those that
            // sit under parentStructLongNumber.
            List<String> subStructNumbers = OrgTreeUtils.getSubStructNumbers(parentStructLongNumber, structLongNumbers, includeOwn);
            return new QFilter("structnumber", "in", subStructNumbers);
        } else {
            // 否则根据全部结构长编码计算子结构
            List<String> allPermissionStructLongNumbers = getAllPermissionStructLongNumbers();
            List<String> subStructNumbers = OrgTreeUtils.getSubStructNumbers(parentStructLongNumber, allPermissionStructLongNumbers, true);
            return new QFilter("structnumber", "in", subStructNumbers);
        }
    }

    /**
     * Filter used on current structure-project trees: the subtree by long-number prefix in
     * include-child mode, otherwise the node id plus the orgs whose parentorg equals that id.
     */
    private QFilter buildCurrentNormalNodeFilter(String nodeId) {
        TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);
        if (treeNode == null) {
            return null;
        }
        // 包含下级组织情况
        if (isInCludeChild()) {
            String longNumber = treeNode.getLongNumber();
            //结构上点击节点的后代结构数据过滤
            QFilter parentStructFilter = new QFilter("structlongnumber", "like", longNumber + "%");
            return parentStructFilter;
        } else {
            // The node id is parsed as a Long here, so a non-numeric id would throw
            // NumberFormatException.
            QFilter qFilter = new QFilter("boid", "=", Long.valueOf(nodeId));
            return qFilter.or(new QFilter("parentorg", "=", Long.valueOf(nodeId)));
        }
    }

    /**
     * Restricts rows to those effective on the query date, or on today when none is set. Both
     * bounds are inclusive and both dates are truncated, so a row whose enddate equals the query
     * date still matches.
     */
    private QFilter getHisEffectFilter() {
        // 获取查询日期
        Date dateParam = getDateParam();
        if (dateParam != null) {
            // 构建日期在[查询时间]范围内的行政组织
            return new QFilter("startdate", "<=", HRDateTimeUtils.truncateDate(dateParam)).and("enddate", ">=", HRDateTimeUtils.truncateDate(dateParam));
        } else {
            return new QFilter("startdate", "<=", HRDateTimeUtils.truncateDate(new Date())).and("enddate", ">=", HRDateTimeUtils.truncateDate(new Date()));
        }
    }

    /**
     * 构建与虚拟节点相关的过滤条件
     *
     * @param nodeId 节点id
     * @return {@link QFilter}
     */
    private QFilter buildHasVirtualNodeFilter(String nodeId) {
        // Virtual nodes are handled only for history queries; in current-date mode this method
        // always returns null.
        if (orgTreeModel.isCurNowDate()) {
            return null;
        }
        // 点击的是虚拟节点
        if (HRStringUtils.equals("-1", nodeId)) {
            // The id = -1 filter is the empty-result filter used in this method, matching the root
            // branch below that returns it when no org qualifies.
            return new QFilter("id", "=", -1);
        }

        // 点击节点不是虚拟节点，但pageCache有虚拟节点信息，说明树子节点有虚拟节点，需要添加额外过滤
        String doNotHaveParentOrgStructLongNumberStr = getPageCache().get("do_not_have_parent_org_structlongnumber");
        // A null cache entry means the tree holds no virtual node, so the method ends with null
        // and the normal-node rules apply.
        if (doNotHaveParentOrgStructLongNumberStr != null) {
            if (!isInCludeChild()) {
                // 仅单级展示时，点击虚拟节点则过滤出其包含的节点
                if (HRStringUtils.equals("999999999", nodeId)) {
                    if (HRStringUtils.isNotEmpty(doNotHaveParentOrgStructLongNumberStr)) {
                        Set<String> doNotHaveParentOrgStructLongNumber = (Set<String>) SerializationUtils.fromJsonString(doNotHaveParentOrgStructLongNumberStr, Set.class);
                        return new QFilter("structnumber", "in", doNotHaveParentOrgStructLongNumber);
                    } else {
                        return QFilter.of("1 = 1");
                    }
                } else {
                    // Any other node in single-level mode gets the permission-aware struct-number
                    // filter, with its own struct number included only if its bo id is permitted.
                    TreeNode treeNode = getTreeModel().getRoot().getTreeNode(nodeId);
                    long currentBoId = Long.parseLong((String) treeNode.getData());
                    AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
                    // 判断用户在该结构方案中是否有权限
                    List<Long> permOrgIds = null;
                    if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                        QFilter longStructNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "adminorg.boid");
                        DynamicObjectCollection permOrgCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[]{longStructNumberFilter, getHisEffectFilter()}, null);
                        permOrgIds = permOrgCol.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toList());
                    }
                    return getStructNumberFilter(treeNode, permOrgIds != null && permOrgIds.contains(currentBoId));
                }

            } else {
                // 点击根节点，取全部符合条件组织的bo
                String rootId = getTreeModel().getRoot().getId();
                // Clicking the root in include-child mode lists every bo id cached under
                // all_conditional_org, and returns an empty result when nothing is cached.
                if (rootId.equals(nodeId)) {
                    String conditionalOrgIdStr = getPageCache().get("all_conditional_org");
                    // 没有符合条件的组织时返回空结果
                    if (conditionalOrgIdStr == null) {
                        return new QFilter("id", "=", -1);
                    } else {
                        List<Long> conditionalOrgIds = (List<Long>) SerializationUtils.fromJsonString(conditionalOrgIdStr, List.class);
                        return new QFilter("boid", "in", conditionalOrgIds);
                    }
                }
                // 点击虚拟节点或是第一个挂在虚拟节点下的节点
                if (HRStringUtils.equals("-1", nodeId) || HRStringUtils.equals("999999999", nodeId)) {
                    // For node -1 or 999999999, the filter is rebuilt from the orgs valid at the
                    // search date instead of from the page cache.
                    DynamicObject[] dynObjArr = queryConditionalOrgAtSearchDate();
                    // 取没有父组织的节点，再取其结构长编码下的全部组织
                    Set<String> noParentStructLongNumberSet = Arrays.stream(dynObjArr).filter(dynObj -> dynObj.getLong("parent") == 0)
                            .map(dynObj -> dynObj.getString("structlongnumber")).collect(Collectors.toSet());
                    // The trie maps each long number to its row, and the merge function keeps the
                    // first row on duplicate long numbers. Example: with parentless long numbers
                    // 10 and 20 and rows 10, 1001, 2003 and 30, prefix 10 yields 10 and 1001 and
                    // prefix 20 yields 2003, while 30 is left out.
                    PatriciaTrie<DynamicObject> patriciaTrieDynObjColl = Arrays.stream(dynObjArr).collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"), dyn -> dyn, (value, value2) -> value, PatriciaTrie::new));
                    Set<Long> adminOrgIdSet = new HashSet(dynObjArr.length);
                    for (String noParentStructLongNumber : noParentStructLongNumberSet) {
                        SortedMap<String, DynamicObject> sortedMap = patriciaTrieDynObjColl.prefixMap(noParentStructLongNumber);
                        if (!sortedMap.isEmpty()) {
                            // The row ids collected here are matched against boid in the returned
                            // filter.
                            adminOrgIdSet.addAll(sortedMap.values().stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet()));
                        }
                    }
                    return new QFilter("boid", "in", adminOrgIdSet);
                }
            }
        }

        return null;
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filter is applied first, and the conditions below are added on top of it.
        super.setFilter(setFilterEvent);
        TreeNode root = getTreeListView().getTreeModel().getRoot();

        if (root != null) {
            String longNumber = root.getLongNumber();
            Date date = getDateParam();
            // Without a query date, today's truncated date is used for the structure date range.
            if (date == null) {
                date = HRDateTimeUtils.truncateDate(new Date());
            }
            LOGGER.info("AdminOrgPermTreeListBase_setFilter_root_longNumber_{}", longNumber);
            // With a root long number, only orgs whose struct row in the current structure project
            // lies under the root and is valid on the date are listed; if there is no project or
            // no project object, nothing extra is added.
            if (HRStringUtils.isNotEmpty(longNumber)) {
                // 设置查询出的行政组织的过滤条件
                StructProjectCapable projectCapable = getStructProjectCapable();
                if (projectCapable != null) {
                    LOGGER.info("AdminOrgPermTreeListBase_setFilter_StructProjectCapable_is_not_null");
                    DynamicObject structProject = projectCapable.getStructProject();
                    if (structProject != null) {
                        LOGGER.info("AdminOrgPermTreeListBase_setFilter_structProject_is_not_null");
                        long structProjectId = structProject.getLong("id");
                        String longNumberFilterStr = longNumber + "%";
                        QFilter structDateFilter = new QFilter("haos_adminorgstruct.startdate", "<=", HRDateTimeUtils.truncateDate(date)).and(new QFilter("haos_adminorgstruct.enddate", ">=", HRDateTimeUtils.truncateDate(date)));
                        QFilter structProjectFilter = new QFilter("haos_adminorgstruct.structproject", "=", structProjectId);
                        QFilter structFilter = new QFilter("haos_adminorgstruct.structlongnumber", "like", longNumberFilterStr).and(structDateFilter).and(structProjectFilter);
                        // The join links the list's boid to haos_adminorgstruct.adminorg, so the
                        // three struct conditions act on the joined struct rows.
                        QFilter structJoinFilter = QFilter.join("boid", "haos_adminorgstruct.adminorg", structFilter);
                        setFilterEvent.addCustomQFilter(structJoinFilter);
                    }
                }
            } else { // 根节点没有长编码时只查询根节点
                // A root without a long number restricts the list to the root's own id.
                setFilterEvent.addCustomQFilter(new QFilter("id", "=", Long.valueOf(root.getId())));
            }
        } else { // 没有根节点时不返回数据
            // With no root, the always-false 1 != 1 keeps the list empty.
            setFilterEvent.addCustomQFilter(QFilter.of("1 != 1"));
        }

        LOGGER.info("AdminOrgPermTreeListBase_setFilterEvent_filter_{}", QFilterUtils.getQFilterStr(setFilterEvent.getMergeQFilters()));

        // The organization sort-rule fields always come last. Example: an existing order "number"
        // becomes "number,<sort fields>", and an empty order becomes the sort fields alone.
        OrgSortRuleDto orgSortRuleDto = AdminOrgSortUtils.getOrgSortRuleDto("");
        /*
         * 在已有排序后追加组织排序规则的字段
         */
        String orderBy = setFilterEvent.getOrderBy();
        String orderByExpr;
        if (HRStringUtils.isEmpty(orderBy)) {
            orderByExpr = orgSortRuleDto.getSortFields();
        } else {
            orderByExpr = orderBy + "," + orgSortRuleDto.getSortFields();
        }
        setFilterEvent.setOrderBy(orderByExpr);
        LOGGER.info("AdminOrgPermTreeListBase_setFilterEvent_setOrderBy_{}", orderByExpr);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 创建列表数据提供程序前
     * <p>
     * 使用AdminOrgExactMatchBasedataListDataProvider作为列表数据提供程序。
     * </p>
     *
     * @param args 参数
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The structure project comes from the form's structproject field; when it is empty,
        // AdminOrgConstants.ADMINORG_STRUCT is used.
        DynamicObject structDy = this.getModel().getDataEntity().getDynamicObject("structproject");
        Long structProject = AdminOrgConstants.ADMINORG_STRUCT;
        if (structDy != null) {
            structProject = structDy.getLong("id");
        }
        // The data maps and listInfoMap are passed by reference, so the provider and packageData
        // work on the same map instances.
        AdminOrgExactMatchBasedataListDataProvider provider = new AdminOrgExactMatchBasedataListDataProvider(orgGroupDataMap, orgCompanyDataMap, departmentDataMap, structDataMap, belongcompanyMap, parentOrgMap, fullNameDataMap, true, structProject, listInfoMap);
        // The provider also gets the query date, the history-tree flag and the current-date flag,
        // so its queries follow the same mode as the tree.
        provider.setSearchDate(getDateParam());
        provider.setHisTree(orgTreeModel.isHisTree());
        provider.setHisCurDate(isCurNowDate());
        args.setListDataProvider(provider);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // Receives the same map fields as the provider, in its own argument order, plus the tree
        // model.
        AdminOrgTreeListTemplateHelper.packageData(event, orgGroupDataMap, orgCompanyDataMap, departmentDataMap, structDataMap, belongcompanyMap, parentOrgMap, fullNameDataMap,orgTreeModel);
    }

    /**
     * 获取点击后将要操作的节点ID
     *
     * @param evt 列表行点击事件
     * @return 点击后将要操作的节点ID
     */
    public Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        // The selected row's primary key is read as text and parsed, so a non-numeric key throws
        // NumberFormatException.
        return Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
    }

    /**
     * TreeNode variant of getStructNumberFilter. Under permission filtering with partial
     * permission it matches the permitted sub-struct numbers; otherwise it selects the node's org
     * and its direct children by bo id, taken from the node data.
     */
    private QFilter getStructNumberFilter(TreeNode treeNode, boolean includeOwn) {
        String longNumber = treeNode.getLongNumber();
        // 如果树节点需要按照权限过滤, 并且用户的权限组织是非全部权限，根据权限的结构长编码计算子结构
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            // 有权限的结构长编码
            List<String> structLongNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(getPermOrgResultWithSub(),
                    getEntityName(), getOrgTreeNoEnableFilter(), "adminorg.boid", null);
            List<String> subStructNumbers = OrgTreeUtils.getSubStructNumbers(longNumber, structLongNumbers, includeOwn);
            return new QFilter("structnumber", "in", subStructNumbers);
        } else { // 否则用父级组织来过滤
            long currentBoId = Long.parseLong((String) treeNode.getData());
            QFilter filter = new QFilter("parentorg", "=", currentBoId);
            return filter.or(new QFilter("boid", "=", currentBoId));
        }
    }

    /**
     * <p>封装根节点 </p>
     * 非结构方案树时先设置节点名称
     *
     * @param rootNode   根节点
     * @param dynamicObject 行政组织的动态对象
     */
    @Override
    protected void encapsulateRootNode(TreeNode rootNode, DynamicObject dynamicObject) {
        // Company-suffixed names are prepared only for trees that are not structure-project trees,
        // and before super builds the root, so the prepared name is available to it.
        if (!isAdminStructProjectTree()) {
            treeNodeNameSetter.beforeEncapsulationNode(dynamicObject, getDateParam());
        }
        super.encapsulateRootNode(rootNode, dynamicObject);
    }

    @Override
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection dyColl) {
        // Names are prepared for the whole collection once, before super encapsulates the
        // individual nodes.
        if (isShowCompanyName()) {
            treeNodeNameSetter.beforeEncapsulationTreeMap(dyColl, getDateParam());
        }
        if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
            iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                    IAdminOrgTreeLabelExtPlugin.class, "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
        }

        // A null or empty input is replaced by a new empty collection, so the bo-id stream and
        // super never get null.
        if (CollectionUtils.isEmpty(dyColl)) {
            dyColl = new DynamicObjectCollection();
        }
        // 扩展插件在封装树之前拿到全部组织的bo
        List<Long> orgBoIds = dyColl.stream().map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toList());
        // Every extension plugin receives all bo ids, the view, the query date and the shared
        // extTreeNodeInfoMap before super builds the node maps.
        iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
            AdminOrgTreeLabelEventArgs args = new AdminOrgTreeLabelEventArgs();
            args.setOrgBoIds(orgBoIds);
            args.setView(getView());
            args.setQueryDate(getDateParam());
            args.setExtTree(extTreeNodeInfoMap);
            plugin.beforeEncapsulationTreeMap(args);
            return null;
        });
        return super.encapsulationTreeMap(dyColl);

    }

    /**
     * Rebuilds a node's labels from its row. Disabled (enable "0") gives a grey label; otherwise
     * tobedisableflag "true" gives an orange one. Virtual orgs add a blue label, and a query date
     * other than today adds that date. Missing properties default to enabled, not pending and not
     * virtual.
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        if (node == null || dyn == null) {
            return;
        }
        node.setLabelShowType(1);
        String enable;
        if (dyn.containsProperty("enable")) {
            enable = dyn.getString("enable");
        } else {
            enable = "1";
        }

        String tobedisableflag;
        if (dyn.containsProperty("tobedisableflag")) {
            tobedisableflag = dyn.getString("tobedisableflag");
        } else {
            tobedisableflag = "false";
        }

        // Old labels are cleared first, so labels never pile up on repeated refreshes.
        node.getLabelPara().clear();
        List<TreeNodeLabel> labelParaList = new ArrayList(0);
        if (("0").equals(enable)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用",
                    "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin", new Object[0]), "#999999");
            labelParaList.add(treeNodeLabel);
        } else {
            if (HRStringUtils.equals("true", tobedisableflag)) {
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用",
                        "AdminOrgTreeListTemplate_2", "hrmp-hbp-formplugin", new Object[0]), "#FF991C");
                labelParaList.add(treeNodeLabel);
            }
        }

        String isVirtualOrg;
        if (dyn.containsProperty("isvirtualorg")) {
            isVirtualOrg = dyn.getString("isvirtualorg");
        } else {
            isVirtualOrg = Boolean.FALSE.toString();
        }
        if (HRStringUtils.equals(isVirtualOrg, Boolean.TRUE.toString())) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("虚拟组织",
                    "AdminOrgTreeListTemplate_3", "hrmp-hbp-formplugin", new Object[0]), "#55A0F5");
            labelParaList.add(treeNodeLabel);
        }
        // 添加历史查询时间
        LocalDate cachedSearchDate = getDateParam() == null ? TreeTemplateHelper.date2LocalDate(new Date()) : TreeTemplateHelper.date2LocalDate(getDateParam());
        LocalDate today = TreeTemplateHelper.date2LocalDate(new Date());
        if (!cachedSearchDate.isEqual(today)) {
            TreeNodeLabel searchDate = new TreeNodeLabel(cachedSearchDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "#666666");
            labelParaList.add(searchDate);
        }

        // setLabelPara runs only when at least one label was built; otherwise the node keeps the
        // cleared list.
        if (!CollectionUtils.isEmpty(labelParaList)) {
            node.setLabelPara(labelParaList);
        }

        if (isShowCompanyName()) {
            String companyName = treeNodeNameSetter.createCompanySuffix(dyn);
            if (HRStringUtils.isNotEmpty(companyName)) {
                // The text becomes "name（company）" with full-width parentheses, and only when the
                // setter returned a non-empty suffix.
                node.setText(String.format("%s（%s）", dyn.getString("name"), companyName));
            }
        }

        // 扩展点
        if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
            iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                    IAdminOrgTreeLabelExtPlugin.class, "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
        }
        // The plugin call for a single node uses extRootTreeNodeInfoMap, not the map used for
        // whole-tree encapsulation.
        List<Long> orgBoIds = Collections.singletonList(dyn.getLong("boid"));
        iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
            AdminOrgTreeLabelEventArgs args = new AdminOrgTreeLabelEventArgs();
            args.setOrgBoIds(orgBoIds);
            args.setView(getView());
            args.setQueryDate(getDateParam());
            args.setExtTree(extRootTreeNodeInfoMap);
            plugin.beforeEncapsulationTreeMap(args);
            return null;
        });
    }

    /**
     * 根据行政组织的启用信息重设node节点名称
     *
     * @param node 树节点
     * @param nodeMap 节点信息
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        if (node == null || nodeMap == null) {
            return;
        }

        String enable = nodeMap.get("enable");
        node.setLabelShowType(1);
        node.getLabelPara().clear();
        List<TreeNodeLabel> labelParaList = new ArrayList(0);
        String tobedisableflag = nodeMap.get("tobedisableflag");
        if (("0").equals(enable)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用",
                    "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin", new Object[0]), "#999999");
            labelParaList.add(treeNodeLabel);
        } else {
            if (("1").equals(tobedisableflag) || ("true").equals(tobedisableflag)) {
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用",
                        "AdminOrgTreeListTemplate_2", "hrmp-hbp-formplugin", new Object[0]), "#FF991C");
                labelParaList.add(treeNodeLabel);
            }
        }

        String isVirtualOrg = nodeMap.getOrDefault("isvirtualorg", Boolean.FALSE.toString());
        if (HRStringUtils.equals(isVirtualOrg, Boolean.TRUE.toString())) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("虚拟组织",
                    "AdminOrgTreeListTemplate_3", "hrmp-hbp-formplugin", new Object[0]), "#55A0F5");
            labelParaList.add(treeNodeLabel);
        }

        if (!CollectionUtils.isEmpty(labelParaList)) {
            node.setLabelPara(labelParaList);
        }

        if (isShowCompanyName()) {
            String companyName = treeNodeNameSetter.createCompanySuffix(nodeMap);
            if (HRStringUtils.isNotEmpty(companyName)) {
                node.setText(String.format("%s（%s）", nodeMap.get("name"), companyName));
            }
        }

        // 扩展点
        if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
            // Lazily creates the shared proxy, the same way the other label methods do.
            iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                    IAdminOrgTreeLabelExtPlugin.class, "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
        }
    }


    /**
     *  刷新树节点后，重新设置节点的标签和名称
     *
     * @param refreshNodeEvent 刷新节点事件
     */
    @Override
    public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
        // The base refresh runs first, and labels are then applied to the node it has refreshed.
        super.refreshNode(refreshNodeEvent);
        TreeNode rootNode = getTreeModel().getRoot();
        if (rootNode != null) {
            rootNode.setLabelShowType(1);
        }
        String nodeId = refreshNodeEvent.getNodeId().toString();

        // 刷新根节点使用
        if (rootNode != null && rootNode.getId().equals(nodeId)) {
            DynamicObject rootDy = getRootDynamicObject();
            if (rootDy == null) {
                return;
            }

            // Only a root object that already has tobedisableflag gets the latest value written
            // into it before the labels are rebuilt.
            if (rootDy.containsProperty("tobedisableflag")) {
                // 更新待停用标记
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("tobedisableflag", Long.valueOf(rootNode.getId()));
                if (dynamicObject != null) {
                    rootDy.set("tobedisableflag", dynamicObject.get("tobedisableflag"));
                }
            }
            resetOrgNameByEnableInfo(rootNode, rootDy);
        } else {
            // 取消选中节点，再查询该节点的最新信息
            ITreeListView treeListView = getTreeListView();
            TreeView treeView = treeListView.getTreeView();
            // The current selection is unchecked before the node is re-read.
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());

            TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
            HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // The node id is used as the haos_adminorgdetail primary key; Long.parseLong throws
            // for a non-numeric id.
            DynamicObject orgDy = orgHelper.queryOne("boid,tobedisableflag,enable,tobedisableflag,isvirtualorg", new QFilter[]{new QFilter("id", "=", Long.parseLong(nodeId))});
            Map<String, String> map = Maps.newHashMap();
            map.put("id", nodeId);
            if (orgDy != null) {
                map.put("boid", String.valueOf(orgDy.getLong("boid")));
                // tobedisableflag is normalized to "1" or "0", which the map overload accepts
                // alongside "true".
                if (HRStringUtils.equals(orgDy.getString("tobedisableflag"), "true")) {
                    map.put("tobedisableflag", "1");
                } else {
                    map.put("tobedisableflag", "0");
                }
                map.put("isvirtualorg", orgDy.getString("isvirtualorg"));
                map.put("enable", orgDy.getString("enable"));
            } else {
                // A missing row gets boid "0" so that Long.valueOf below still succeeds for the
                // plugin argument.
                map.put("boid", "0");
            }

            // 扩展点
            if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
                iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                        IAdminOrgTreeLabelExtPlugin.class, "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
            }
            // The plugins run before the labels are reset, with extTreeNodeInfoMap as the shared
            // map, so whatever they put there is in place when the labels are rebuilt.
            iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
                AdminOrgTreeLabelEventArgs args = new AdminOrgTreeLabelEventArgs();
                args.setOrgBoIds(Collections.singletonList(Long.valueOf(map.get("boid"))));
                args.setView(getView());
                args.setQueryDate(getDateParam());
                args.setExtTree(extTreeNodeInfoMap);
                plugin.beforeEncapsulationTreeMap(args);
                return null;
            });
            resetOrgNameByEnableInfo(node, map);
        }
    }

    /**
     * 公司后缀是否可见
     *
     * @return Boolean
     */
    private boolean isShowCompanyName() {
        // The result is computed through companySuffixVisible. An explicit company_name_visible
        // parameter wins; otherwise suffixes are shown only on trees that are not
        // structure-project trees.
        return companySuffixVisible.get(() -> {
            Boolean companyNameVisibleCustomParam = getCompanyNameVisibleCustomParam();
            if (companyNameVisibleCustomParam != null) {
                return companyNameVisibleCustomParam;
            }

            return !isAdminStructProjectTree();
        });
    }

    /**
     * 获取是否显示公司后缀自定义参数
     *
     * @return Boolean，未设置时为null
     */
    private Boolean getCompanyNameVisibleCustomParam() {
        Boolean flag = null;

        // The custom parameter is JSON text, for example "false" decodes to Boolean.FALSE; when it
        // is absent the method returns null so the caller falls back to the tree type.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("company_name_visible");
        if (customParam != null) {
            LOGGER.info(String.format("getCustomStructProjectControlFilter custom param: %s", customParam));
            flag = SerializationUtils.fromJsonString(customParam, Boolean.class);
        }
        return flag;
    }

}
