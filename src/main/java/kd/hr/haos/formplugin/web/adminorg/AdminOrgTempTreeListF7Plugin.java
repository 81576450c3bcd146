/*
 * Builds the administrative-org tree for an F7 picker over a template, laying pending edits on top
 * of the saved tree. The opening form passes these edits as custom params: newly added org ids, a
 * JSON map of org id to new parent id, and a JSON map of org id to parent full name.
 * getTreeViewCollection merges extra structure rows from getExtNodeColl into each expanded level,
 * and buildTreeChildNodes gives affected parents a child list. beforePackageData rewrites parents
 * and full names in list rows, and buildNodeClickFilter works out which orgs sit under a clicked
 * node. The permission result comes from a remote service once and is then kept in the page cache
 * as JSON.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 管理组织版本模板树F7插件
 */
public class AdminOrgTempTreeListF7Plugin extends AdminOrgPermTreeListF7Plugin {

    /**
     * Field list for current-tree structure queries. The aliases psourcevid and parentorg let
     * these rows be read with the same keys as the tree view rows they are merged into.
     */
    private static final String CUR_SUB_TREE_STRUCT_FIELDS = "id, boid, name, sourcevid, parentorg.sourcevid psourcevid,"
        + "parentorg.id parentorg, structlongnumber, structnumber, enable, tobedisableflag, isvirtualorg, sortcode";
    private static final String HRCS = "hrcs";
    private static final String IHRCS_BIZ_DATA_PERMISSION_SERVICE = "IHRCSBizDataPermissionService";
    /**
     * Page-cache key for the serialized permission result, so later requests on the same page skip
     * the remote call.
     */
    private static final String CACHE_PERM_ORG_RESULT_WITH_SUB = "perm_org_result_withsub";

    /**
     * Uses two cache levels: the inherited field for this plugin instance, then the page cache
     * that survives across requests. The remote service is called only when both miss. It gets the
     * current user, the app, entity and property key from custom params, the parent permission
     * item, and the struct project param for that key. The result is then written back to the page
     * cache.
     */
    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        if (permOrgResultWithSub == null) {
            // 走HRCS接口查询权限
            Long userId = RequestContext.get().getCurrUserId();
            // 从缓存中获取数据
            String orgResultString = getPageCache().get(CACHE_PERM_ORG_RESULT_WITH_SUB);
            if (!HRStringUtils.isEmpty(orgResultString)) {
                permOrgResultWithSub = SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
            } else {
                String propKey = (String) this.getView().getFormShowParameter().getCustomParam("CUSTOM_PARAM_TEMP_TREE_PERM_PROP_KEY");
                String propEntity = (String) this.getView().getFormShowParameter().getCustomParam("CUSTOM_PARAM_TEMP_TREE_PERM_ENTITY");
                String propEntityApp = (String) this.getView().getFormShowParameter().getCustomParam("CUSTOM_PARAM_TEMP_TREE_PERM_ENTITY_APP");
                String permItemId = HRPermUtil.getF7ParentPermItemId(getView());
                permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper
                    .invokeHRMPService(HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserAdminOrgsF7WithSub",
                        new Object[] {userId, propEntityApp, propEntity, permItemId, propKey, getStructProjectCustomInParam(propKey)});
                // 将查询到的数据缓存，方便后面再次使用
                getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(permOrgResultWithSub));
            }
        }
        return permOrgResultWithSub;
    }

    /**
     * Starts from the rows the parent class returns for the expanded node. It removes every row
     * whose id also appears among the extra rows, then puts back only the extra rows whose
     * parentorg is currentNodeId. Example: node 10 returns [A,B,C], and the extra rows are B
     * (parent 10) and C (moved to parent 20). B is removed and re-inserted at index 1, while C is
     * removed and not re-added, so a moved org leaves its old parent.
     */
    @Override
    public DynamicObjectCollection getTreeViewCollection(String entityName, String currentNodeId) {
        DynamicObjectCollection treeViewCollection = super.getTreeViewCollection(entityName, currentNodeId);
        DynamicObjectCollection extNodeColl = getExtNodeColl(currentNodeId);
        if (!extNodeColl.isEmpty()) {
            Set<String> extNodeIds = Sets.newHashSetWithExpectedSize(extNodeColl.size());
            List<DynamicObject> addToTreeColl = Lists.newArrayListWithExpectedSize(extNodeColl.size());
            for (DynamicObject structDy : extNodeColl) {
                extNodeIds.add(structDy.getString("id"));
                String parentOrgId = structDy.getString("parentorg");
                // When currentNodeId is null, no extra rows are attached here, though matching
                // rows are still removed below.
                if (currentNodeId != null && currentNodeId.equals(parentOrgId)) {
                    addToTreeColl.add(structDy);
                }
            }
            // The parent class may return null; an empty collection lets the extra children still
            // be added.
            if (treeViewCollection == null) {
                treeViewCollection = new DynamicObjectCollection();
            }
            Iterator<DynamicObject> iterator = treeViewCollection.iterator();
            // 如果id一致，替换掉查询出来的，因为添加的值更准
            int index = 0;
            Map<String, Integer> nodeIdIndexMap = Maps.newHashMapWithExpectedSize(treeViewCollection.size());
            while (iterator.hasNext()) {
                DynamicObject dy = iterator.next();
                if (extNodeIds.contains(dy.getString("id"))) {
                    iterator.remove();
                    nodeIdIndexMap.put(dy.getString("id"), index);
                    // A row that moved away takes no slot.
                    if (addToTreeColl.stream().noneMatch(orgDy -> orgDy.getString("id").equals(dy.getString("id")))) {
                        continue;
                    }
                }
                // index counts the rows that stay or come back, so the stored value is each
                // returning row's position in the finished list.
                index++;
            }
            if (!addToTreeColl.isEmpty()) {
                // Rows go back in slot order, so every slot before theirs is already filled.
                addToTreeColl.sort(Comparator.comparing(orgDy -> nodeIdIndexMap.getOrDefault(orgDy.getString("id"), Integer.MAX_VALUE)));
                for (DynamicObject orgDy : addToTreeColl) {
                    String orgId = orgDy.getString("id");
                    Integer orgIndex = nodeIdIndexMap.get(orgId);
                    // A row that replaces a removed one goes back to the recorded slot. A newly
                    // added org with no earlier row goes to the end.
                    if (orgIndex != null) {
                        treeViewCollection.add(orgIndex, orgDy);
                    } else {
                        treeViewCollection.add(orgDy);
                    }
                }
            }
        }
        return treeViewCollection;
    }

    /**
     * Loads the org records for all added and re-parented ids and collects the parent of each
     * added org. Every new parent from changeParentMap is added to that set. Any tree node whose
     * id, or whose data value, matches one of these parents gets an empty child list if it had
     * none. Node ids and non-null data must parse as longs, or Long.parseLong throws.
     */
    @Override
    protected List<TreeNode> buildTreeChildNodes(List<Map<String, String>> treeView) {
        List<TreeNode> treeNodes = super.buildTreeChildNodes(treeView);
        Set<Long> addIds = getAddIds();
        Map<Long, Long> changeParentMap = getChangeParentMap();
        Set<Long> queryIds = Sets.newHashSetWithExpectedSize(addIds.size() + changeParentMap.size());
        queryIds.addAll(addIds);
        queryIds.addAll(changeParentMap.keySet());
        queryIds.addAll(changeParentMap.values());
        if (!queryIds.isEmpty()) {
            DynamicObject[] orgDys = OrgRepository.getInstance().queryOrgOriginal(CUR_SUB_TREE_STRUCT_FIELDS, new QFilter[] {
                new QFilter("id", "in", queryIds)});
            Set<Long> extParentIds = Sets.newHashSetWithExpectedSize(orgDys.length);
            for (DynamicObject orgDy : orgDys) {
                if (addIds.contains(orgDy.getLong("id"))) {
                    extParentIds.add(orgDy.getLong("parentorg"));
                }
            }
            // New parents are added directly without the query, because changeParentMap already
            // holds their ids.
            extParentIds.addAll(changeParentMap.values());
            for (TreeNode treeNode : treeNodes) {
                if (extParentIds.contains(Long.parseLong(treeNode.getId())) ||
                    (treeNode.getData() != null &&
                        extParentIds.contains(Long.parseLong(String.valueOf(treeNode.getData()))))) {
                    List<TreeNode> children = treeNode.getChildren();
                    if (children == null) {
                        treeNode.setChildren(Lists.newArrayListWithExpectedSize(0));
                    }
                }
            }
        }
        return treeNodes;
    }

    /**
     * For each page row whose id is a key in changeParentMap, replaces parentorg with the loaded
     * new-parent object. Rows whose new parent failed to load keep their old parent. For rows with
     * a parent full name in the custom params, it stores parent full name + separator + row name
     * in fullNameDataMap, keyed by boid. For example, parent "P", separator "S" and name "N" give
     * "PSN".
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        Map<Long, Long> changeParentMap = getChangeParentMap();
        DynamicObject[] parentOrgVersionDys = OrgRepository.getInstance().loadByPks(changeParentMap.values());
        Map<Long, DynamicObject> parentOrgVersionDyMap = Maps.newHashMapWithExpectedSize(parentOrgVersionDys.length);
        for (DynamicObject parentOrgVersionDy : parentOrgVersionDys) {
            parentOrgVersionDyMap.put(parentOrgVersionDy.getLong("id"), parentOrgVersionDy);
            // parentOrgMap is keyed by boid, while the local map is keyed by version id; the loop
            // below looks up by version id.
            parentOrgMap.put(parentOrgVersionDy.getLong("boid"), parentOrgVersionDy);
        }
        Map<Long, String> parentFullNameMap = getParentFullNameMap();
        DynamicObjectCollection pageData = e.getPageData();
        String fullNameSep = HaosOrgUnitServiceHelper.getFullNameSep();
        for (DynamicObject orgDy : pageData) {
            long orgId = orgDy.getLong("id");
            Long newParentOrgId = changeParentMap.get(orgId);
            if (newParentOrgId != null) {
                DynamicObject parentOrgDy = parentOrgVersionDyMap.get(newParentOrgId);
                if (parentOrgDy != null) {
                    orgDy.set("parentorg", parentOrgDy);
                }
            }
            String parentFullName = parentFullNameMap.get(orgId);
            if (HRStringUtils.isNotEmpty(parentFullName)) {
                fullNameDataMap.put(orgDy.getLong("boid"), parentFullName + fullNameSep + orgDy.getString("name"));
            }
        }

    }

    /**
     * Does not call super, so the inherited setFilter logic is not applied to this list.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // 不追加额外的过滤条件
    }

    /**
     * Looks up the clicked node in the tree model and reads its data as the display org boid. It
     * returns null when the node id is blank, the node is not found, its data is empty, or no
     * structure row exists at the query date. Otherwise it returns a filter matching the clicked
     * org itself plus the boids of its children, adjusted for pending parent changes.
     */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // 获取到树节点点击，获取到树的业务对象ID
        // 获取树节点
        String nodeId = buildTreeListFilterEvent.getNodeId().toString();
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        TreeNode root = getTreeModel().getRoot();
        TreeNode treeNode = OrgTreeUtils.getNode(root, nodeId);
        if (treeNode == null) {
            // 找不到这个节点
            return null;
        }
        // 找到这个节点，获取节点的展示组织BOID，然后过滤
        DynamicObject structProject = getStructProjectCapable().getStructProject();
        String boIdStr = (String) treeNode.getData();
        Date queryDate = getDateParam();
        if (HRStringUtils.isNotEmpty(boIdStr)) {
            // 获取展示组织管理组织业务对象号
            OrgStructRepository orgStructRepository = OrgStructRepository.getInstance();
            DynamicObject[] structDys = orgStructRepository.queryOriginalOrgHisDateStructDys(structProject.getLong("id"), queryDate,
                Long.parseLong(boIdStr));
            // 能查到正确的展示组织
            if (structDys != null && structDys.length > 0) {
                // The adminorg id of the clicked org's structure row becomes the parent id used to
                // query its children.
                long parentId = structDys[0].getLong("adminorg.id");
                // 查询这个组织的子组织
                QFilter parentIdFilter = new QFilter("parentorg.id", "=", parentId);
                DynamicObject[] treeStructDys = orgStructRepository
                    .queryOriginalHisDateStructDys(structProject.getLong("id"), queryDate, parentIdFilter, null);
                Set<Long> orgBoIds = Sets.newHashSetWithExpectedSize(treeStructDys.length);
                for (DynamicObject treeStructDy : treeStructDys) {
                    orgBoIds.add(treeStructDy.getLong("adminorg.id"));
                }
                // 查询子组织的变更
                Map<Long, Long> changeParentMap = getChangeParentMap();
                if (!changeParentMap.isEmpty()) {
                    // Loads both the changed orgs and their new parents so each new parent's
                    // version id can be mapped to a boid. That boid is then compared with the
                    // clicked node's boid text.
                    Set<Long> queryIds = Sets.newHashSetWithExpectedSize(changeParentMap.size() * 2);
                    Set<Long> changeParentIds = Sets.newHashSet(changeParentMap.keySet());
                    Set<Long> parentIds = Sets.newHashSet(changeParentMap.values());
                    queryIds.addAll(changeParentIds);
                    queryIds.addAll(parentIds);
                    DynamicObject[] orgVersionDys = OrgRepository.getInstance().loadByPks(queryIds);
                    Map<Long, Long> vidToBoIdMap = Maps.newHashMapWithExpectedSize(orgVersionDys.length);
                    for (DynamicObject orgVersionDy : orgVersionDys) {
                        vidToBoIdMap.put(orgVersionDy.getLong("id"),
                            orgVersionDy.getLong("boid"));
                    }
                    for (DynamicObject orgVersionDy : orgVersionDys) {
                        long orgId = orgVersionDy.getLong("id");
                        long boId = orgVersionDy.getLong("boid");
                        Long newParentId = changeParentMap.get(orgId);
                        if (newParentId != null) {
                            Long newParentBoId = vidToBoIdMap.get(newParentId);
                            // Example: changeParentMap {5:7} and version 7 has boid 70. Clicking
                            // node "70" adds org 5's boid; clicking "80" removes it, even if the
                            // saved structure had it under 80. If the parent version did not load,
                            // String.valueOf gives "null", which never matches, so the org is
                            // removed.
                            if (boIdStr.equals(String.valueOf(newParentBoId))) {
                                orgBoIds.add(boId);
                            } else {
                                orgBoIds.remove(boId);
                            }
                        }
                    }
                }
                // 加上树展示组织本身
                return new QFilter("boid",
                    "in", orgBoIds).or(new QFilter("boid", "=", Long.valueOf(boIdStr)));
            }
        }
        return null;
    }

    /**
     * Parses the change-parent custom param, a JSON object of org version id to new parent id,
     * such as {"5":"7"} giving {5=7}. Returns an empty map when the param is missing or empty. The
     * param is re-parsed on every call, and a non-numeric key or value throws
     * NumberFormatException.
     */
    private Map<Long, Long> getChangeParentMap() {
        String changeParentStr = (String) this.getView().getFormShowParameter()
            .getCustomParam("CUSTOM_PARAM_TEMP_ORG_CHANGE_PARENT");
        Map<Long, Long> changeParentMap = Maps.newHashMapWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(changeParentStr)) {
            JSONObject changeParentJson = JSONObject.parseObject(changeParentStr);
            changeParentMap = Maps.newHashMapWithExpectedSize(changeParentJson.size());
            for (Map.Entry<String, Object> entry : changeParentJson.entrySet()) {
                changeParentMap.put(Long.valueOf(entry.getKey()), Long.valueOf(entry.getValue().toString()));
            }
        }
        return changeParentMap;
    }

    /**
     * Splits the comma-separated added ids, so "1,2" gives {1,2}. Duplicates collapse, and there
     * is no trimming, so a space around an id makes Long.valueOf throw.
     */
    private Set<Long> getAddIds() {
        String addIdStr = (String) this.getView().getFormShowParameter()
            .getCustomParam("CUSTOM_PARAM_TEMP_ADD_ORG_IDS");
        Set<Long> addIds = Sets.newHashSetWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(addIdStr)) {
            String[] addIdArray = addIdStr.split(",");
            addIds = Sets.newHashSetWithExpectedSize(addIdArray.length);
            for (String addId : addIdArray) {
                addIds.add(Long.valueOf(addId));
            }
        }
        return addIds;
    }

    /**
     * Parses the JSON of org id to parent full name, turning each value into text with
     * String.valueOf. Returns an empty map when the param is missing or empty.
     */
    private Map<Long, String> getParentFullNameMap() {
        String parentFullNameStr = (String) this.getView().getFormShowParameter()
            .getCustomParam("CUSTOM_PARAM_TEMP_ORG_FULL_NAME");
        Map<Long, String> parentFullNameMap = Maps.newHashMapWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(parentFullNameStr)) {
            JSONObject parentFullNameJson = JSONObject.parseObject(parentFullNameStr);
            parentFullNameMap = Maps.newHashMapWithExpectedSize(parentFullNameJson.size());
            for (Map.Entry<String, Object> entry : parentFullNameJson.entrySet()) {
                parentFullNameMap.put(Long.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return parentFullNameMap;
    }

    private DynamicObjectCollection getExtNodeColl(String currentNodeId) {
        // 获取新增组织ID
        Set<Long> addIds = getAddIds();
        // 获取组织变更父组织数据
        Map<Long, Long> changeParentMap = getChangeParentMap();
        // With no pending additions or parent changes, an empty collection is returned, and
        // getTreeViewCollection leaves the parent's rows unchanged.
        if (!addIds.isEmpty() || !changeParentMap.isEmpty()) {
            // 按历史树或当前树查询组织结构数据
            if (orgTreeModel.isHisTree()) {
                return getHisStructDys(currentNodeId, addIds, changeParentMap);
            }
            return getCurStructDys(currentNodeId, addIds, changeParentMap);
        }
        return new DynamicObjectCollection();
    }

    /**
     * Extends the standard history sub-tree SQL with a condition over every involved id and an OR
     * condition over the added ids. Rows are sorted by sortcode before the parent changes are
     * applied.
     */
    private DynamicObjectCollection getHisStructDys(String currentNodeId, Set<Long> addIds, Map<Long, Long> changeParentMap) {
        Set<Long> queryIds = Sets.newHashSetWithExpectedSize(addIds.size() + changeParentMap.size());
        queryIds.addAll(addIds);
        queryIds.addAll(changeParentMap.keySet());
        queryIds.addAll(changeParentMap.values());
        // 标准的历史树的SQL语句
        StringBuilder sqlStr = this.getHisSubTreeQuerySql();
        OrgTreeUtils.assemblyStructNumberSql(sqlStr, "A.fid", queryIds.size()); // 搜索节点
        OrgTreeUtils.assemblyOrSql(sqlStr, "A.fid", addIds.size()); // 搜索新增节点

        // 获取参数
        List<Object> paramList = this.getHisSubTreeQueryParamList(queryHisTreeDateCount);
        // 加上搜索节点
        paramList.addAll(queryIds);
        // 加上新增节点
        paramList.addAll(addIds);
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr,
            paramList, "hbp_adminOrgHisTreeNodeChildren");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, "sortcode");
        // 更改变更数据
        updateChangeParentStructDys(currentNodeId, retDynCol, changeParentMap);
        return retDynCol;
    }

    /**
     * Queries the structure rows of this struct project that are effective now and whose adminorg
     * is one of the involved ids. Rows are sorted by sortcode, then the pending parent changes are
     * applied to them.
     */
    private DynamicObjectCollection getCurStructDys(String currentNodeId, Set<Long> addIds,
        Map<Long, Long> changeParentMap) {
        Set<Long> queryIds = Sets.newHashSetWithExpectedSize(addIds.size() + changeParentMap.size());
        queryIds.addAll(addIds);
        queryIds.addAll(changeParentMap.keySet());
        queryIds.addAll(changeParentMap.values());
        QFilter currentTimeQFilter = OrgStructRepository.createCurrentTimeQFilter();
        DynamicObject structProject = getStructProjectCapable().getStructProject();
        long structProjectId = structProject.getLong("id");
        currentTimeQFilter.and(new QFilter("structproject", "=", structProjectId));
        DynamicObjectCollection structDys = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
            .queryColl(CUR_SUB_TREE_STRUCT_FIELDS,
                new QFilter[] {currentTimeQFilter, new QFilter("adminorg", "in", queryIds)},
                "sortcode");
        updateChangeParentStructDys(currentNodeId, structDys, changeParentMap);
        return structDys;
    }

    /**
     * Loads the org for currentNodeId, which must be numeric or null, and finds its current structure row
     * to get that row's long number. For each row, it then swaps in the new parent from
     * changeParentMap. Rows now under currentNodeId get structlongnumber rebuilt as the parent
     * long number + "!" + the row's structnumber, so "A!B" and "C" give "A!B!C". If currentNodeId is
     * null, or the org or its structure row is missing, it returns early and no rows change, not
     * even their parents.
     */
    private void updateChangeParentStructDys(String currentNodeId, DynamicObjectCollection structDys,
        Map<Long, Long> changeParentMap) {
        if (currentNodeId == null) {
            return;
        }
        // 根据当前节点获取组织BOID
        DynamicObject[] orgDys = OrgRepository.getInstance()
            .loadByPks(Sets.newHashSet(Long.parseLong(currentNodeId)));
        if (orgDys == null || orgDys.length == 0) {
            return;
        }
        long boId = orgDys[0].getLong("boid");
        // 树的展示组织的展示组织长编码
        DynamicObject structProject = getStructProjectCapable().getStructProject();
        long structProjectId = structProject.getLong("id");
        DynamicObject[] parentStructDys = OrgStructRepository.getInstance().loadCurrentStructDys(structProjectId,
            new QFilter("adminorg", "=", boId));
        if (parentStructDys == null || parentStructDys.length == 0) {
            // 未找到当前组织的结构数据
            return;
        }
        DynamicObject parentStructDy = parentStructDys[0];
        String parentStructNumber = parentStructDy.getString("structlongnumber");

        for (DynamicObject structDy : structDys) {
            long orgId = structDy.getLong("id");
            Long changeParentOrgId = changeParentMap.get(orgId);
            if (changeParentOrgId != null) {
                // Setting the new parent before parentorg is read below makes moved rows compare
                // against their new parent, not the old one.
                structDy.set("parentorg", changeParentOrgId);
            }
            String parentOrgId = structDy.getString("parentorg");
            if (currentNodeId.equals(parentOrgId)) {
                structDy.set("structlongnumber", parentStructNumber + "!" + structDy.getString(
                    "structnumber"));
            }
        }
    }
}
