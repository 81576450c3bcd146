/*
 * Builds and edits a tree of admin organisations for one structure project. The first tree is read
 * from haos_adminorgstruct and holds either every current, enabled org or only the orgs the
 * current user may manage. Orgs picked in a source tree are copied under a chosen parent with
 * newly generated ids, their numbers get a copy-count suffix, and parent links are rebuilt from
 * structure long numbers. State shared between requests lives in pageCache as JSON: added node
 * ids, copy counts, originals per parent, and new-to-old relations. Each operation reads these,
 * changes them and writes them back, and only added nodes can be dragged or removed.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgStructRepository;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * Supplies the parent tree view with its select fields, ordering, permission-limited root loading
 * and node building, and keeps the page-cache bookkeeping for copied nodes.
 */
public class OrgStructTreeView extends OtherOrgStructTreeView {

    private static final Log LOG = LogFactory.getLog(OrgStructTreeView.class);
    /**
     * Entity number passed to the permission service when the org teams the user may manage are
     * fetched.
     */
    private final String permEntityNumber;
    /**
     * Compared with the otclassify of each permitted structure, so permitted orgs are taken only
     * from structures whose otclassify equals this value.
     */
    private final Long structProjectId;

    /**
     * Page-cache keys. Each getter below parses its entry into a new object, so a change is lost
     * unless the matching update method writes it back.
     */
    private static final String ADD_NODE_IDS_CACHE_KEY = "addNodeIds";
    private static final String COPY_COUNT_CACHE_KEY = "copy_count_cache_key";
    private static final String NEWNODEIDS_CACHE_KEY = "newNodeIds_cache_key";
    private static final String NEWOLDNODERELATION_CACHE_KEY = "newOldNodeRelation_cache_key";


    public OrgStructTreeView(TreeView treeView, boolean isInitTree, String permEntityNumber, Long structProjectId){
        super(treeView, isInitTree);
        this.permEntityNumber = permEntityNumber;
        this.structProjectId = structProjectId;
    }

    @Override
    protected String getOrderBys(){
        // Rows come back level by level, and within one level by org number.
        return "level,adminorg.number asc";
    }

    @Override
    protected String structSelectFields(){
        return "structlongnumber, parentorg," +
                "adminorg.id id,adminorg.name name," +
                "adminorg.enable enable," +
                "adminorg.isvirtualorg isvirtualorg";
    }

    @Override
    protected String structSimpleSelectFields(){
        return "adminorg.id id,parentorg";
    }

    @Override
    protected String orgSelectFields(){
        return "id,name,enable,isvirtualorg";
    }

    @Override
    protected String orgStructSelectFields(){
        return "structlongnumber," +
                "parentorg," +
                "adminorg.id id," +
                "adminorg.name name," +
                "adminorg.enable enable," +
                "adminorg.isvirtualorg isvirtualorg," +
                "adminorg.tobedisableflag tobedisableflag," +
                "adminorg.belongcompany.name belongcompany.name," +
                "adminorg.adminorgtype.adminorgtypestd adminorgtype.adminorgtypestd.id," +
                "adminorg.number number,index";
    }

    @Override
    protected void setNodeValue(TreeNode node, DynamicObject dy){
        if(!HRObjectUtils.isEmpty(dy)){
            node.setText(dy.getString("name"));
        }
    }

    @Override
    protected TreeNode buildTreeNodeByDy(DynamicObject dy){
        // A parentorg of 0 marks a top-level org, so the node gets an empty parent id instead of
        // "0".
        TreeNode node = new TreeNode(dy.getLong("parentorg")==0? "" : dy.getString("parentorg"),
                dy.getString("id"), dy.getString("name"));
        node.setLongNumber(dy.getString("structlongnumber"));
        this.setNodeValue(node, dy);
        return node;
    }

    @Override
    public void treeNodeDragged(String nodeId, String newParentId){
        // Collects the ids in the dragged node's subtree. A drop onto any of them is ignored, so a
        // node never becomes its own ancestor.
        TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
        List<String> orgTreeNodeList = Lists.newArrayListWithCapacity(10);
        OrgTreeUtils.getAllNodeId(node,Boolean.TRUE,orgTreeNodeList);
        if(orgTreeNodeList.contains(newParentId)){
            return;
        }
        Set<Long> addNodeIds = this.getAddNodeIds();
        // Only nodes copied into this tree can move. Orgs loaded with the tree stay in place
        // without any message.
        if(!addNodeIds.contains(Long.parseLong(nodeId))){
            return;
        }
        // Moves the node by removing it and adding it again under the new parent, then saves the
        // root node cache so the move survives the next request.
        this.deleteNodes(Lists.newArrayList(nodeId));
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        allTargetNodes.put(newParentId, OrgTreeUtils.getNode(rootNode,newParentId));
        node.setParentid(newParentId);
        this.addNodes(allTargetNodes,Lists.newArrayList(node), newParentId);
        this.updateRootNodeCache();
    }

    @Override
    protected List<TreeNode> buildSrcSelectedNodeList(List<String> srcSelectedNodeIds, String parentId, TreeView orgTreeView){
        // Turns the nodes selected in the source tree into a forest. parentIdSet holds the ids of
        // that forest's top nodes, which are the orgs whose copies are checked for duplicates.
        List<Map<String, Object>> selectedNodesList = orgTreeView.getTreeState().getSelectedNodes();
        List<TreeNode> treeNodes = buildTree(selectedNodesList);
        Set<Long> parentIdSet = treeNodes.stream().map(node -> Long.valueOf(node.getId())).collect(Collectors.toSet());
        Set<Long> idSet = srcSelectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());

        // 校验是否已添加该组织
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        // Assumes at least one node is selected in the target tree. Only the first selection is
        // used, and only to supply a name for the error message.
        Map<String, Object> selectedNodesMap = selectedNodes.get(0);
        Map<String,List<Long>> newNodeMap = this.getNewNodeIds();
        // Fetches the original org ids already copied under parentId. If none are recorded, an
        // empty list is put in the map; it is only stored if the map is saved later.
        List<Long> newNodeIds = newNodeMap.computeIfAbsent(parentId, val-> new ArrayList<>(idSet.size()));

        for(Long newNodeId: newNodeIds){
            // Throws when a selected top-level source org has already been copied under this
            // parent. For example, copying org 100 under parent P a second time fails, because 100
            // is in P's list.
            if(parentIdSet.contains(newNodeId)){
                Object selectedNodeId = selectedNodesMap.get("id");
                String parentName = "";
                // The parent's name appears in the message only when the first selected target
                // node is parentId itself; otherwise the message gets an empty name.
                if(selectedNodeId!=null && selectedNodeId.equals(parentId)){
                    parentName = !ObjectUtils.isEmpty(selectedNodesMap.get("text"))? selectedNodesMap.get("text").toString():"";
                }
                throw new KDBizException(ResManager.loadKDString("组织“%s”下已添加该组织", "OrgStructTreeView_0", "hrmp-haos-formplugin",new Object[]{parentName}));
            }
        }
        if(idSet.isEmpty()){
            return new ArrayList<>(0);
        }
        // Reads the current structure rows for the selected orgs, including number and index,
        // which are needed for the copies.
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance()
                .queryColByOrgAndStructProject(this.orgStructSelectFields(), idSet, AdminOrgConstants.ADMINORG_STRUCT);

        if(col.isEmpty()){
            return new ArrayList<>(0);
        }

        int size = col.size();
        List<TreeNode> nodeList = new ArrayList<>(size);
        Map<String, TreeNode> longNumberMap = new HashMap<>(size);

        setExtendResultMap(col);

        Map<String, String> copyCountMap = this.getCopyCountMap(col);
        LOG.info("复制次数：{}",copyCountMap);
        Map<String, String> newOldNodeRelationMap = this.getNewOldNodeRelation();
        LOG.info("新旧节点关系：{}", newOldNodeRelationMap);
        // Generates one new id per returned row. Row i gets orgTeamIds[i], so the copies never
        // reuse the original org ids.
        long[] orgTeamIds = ORM.create().genLongIds("haos_othadminorg", size);
        Map<String, Map<String, Object>> newNodeInfoMap = new HashMap<>(size);
        Set<Long> addNodeIds = this.getAddNodeIds();
        for (int index = 0; index < col.size(); index++) {
            DynamicObject dy = col.get(index);
            TreeNode node = this.buildTreeNodeByDy(dy);
            node.setId(orgTeamIds[index]+ "");
            nodeList.add(node);
            node.setText(dy.getString("name"));
            longNumberMap.put(node.getLongNumber(),node);
            String number = dy.getString("number");

            // 编号加上复制次数
            String countStr = copyCountMap.get(dy.getString("id"));
            long longCount = 1;
            if(countStr!=null){
                longCount = Long.parseLong(countStr);
                number = number +"_"+longCount;
                longCount = longCount + 1;
            }
            String originalId = dy.getString("id");
            copyCountMap.put(originalId, String.valueOf(longCount));

            // Details of each new node, keyed by its new id. The parentid is added once the parent
            // has been resolved below.
            Map<String, Object> info = new HashMap<>(4);
            info.put("number", number);
            info.put("name", dy.getString("name"));
            info.put("index",dy.getInt("index"));
            info.put("id", dy.getLong("id"));
            newNodeInfoMap.put(node.getId(),info);
            // Marks the generated id as an added node, so deleteNodes and treeNodeDragged will
            // accept it.
            addNodeIds.add(orgTeamIds[index]);
            // Relation value is "parent-originalId". It is split on "-" later, which works because
            // both parts are numeric ids.
            newOldNodeRelationMap.put(node.getId(),parentId+"-"+originalId);
        }
        LOG.info("节点信息：{}",newNodeInfoMap);

        this.updateAddNodeIdsPageCache(addNodeIds);
        // 组装上新节点关系
        nodeList.forEach((node)-> {
            Map<String, Object> newNodeInfo = newNodeInfoMap.get(node.getId());
            String longNumber = node.getLongNumber();
            TreeNode parentNode;
            do {
                int index = longNumber.lastIndexOf("!");
                if (index == -1) {
                    if (newNodeInfo != null) {
                        newNodeInfo.put("parentid", parentId);
                    }
                    node.setParentid(parentId);
                    return;
                }
                longNumber = longNumber.substring(0, index);
                parentNode = longNumberMap.get(longNumber);
            }while (parentNode == null);
            node.setParentid(parentNode.getId());
            if (newNodeInfo != null) {
                newNodeInfo.put("parentid", parentNode.getId());
            }
            // Nested copies are attached to their parent copy but also stay in the returned flat
            // list.
            parentNode.addChild(node);
        });

        for (Map.Entry<String, Map<String, Object>> newNodeInfo : newNodeInfoMap.entrySet()) {
            String newId = newNodeInfo.getKey();
            Map<String, Object> nodeInfo = newNodeInfo.getValue();
            Object oldId = nodeInfo.get("id");
            Object parent = nodeInfo.get("parentid");
            // Records each original id under its resolved parent. For a nested copy the parent is
            // the new id of its parent copy, so later duplicate checks on that copy work.
            if(newNodeMap.containsKey(parent)){
                newNodeMap.get(parent).add((Long) oldId);
            }else {
                List<Long> oldIds = new ArrayList<>(newNodeInfoMap.size());
                newNodeMap.put(parent.toString(),oldIds);
                oldIds.add((Long) oldId);
            }

            if(!newOldNodeRelationMap.containsKey(newId)){
                continue;
            }
            String[] mapperInfo = newOldNodeRelationMap.get(newId).split("-");
            String oldMapperId = mapperInfo[1];
            // Replaces the relation prefix with the resolved parent. deleteNodes relies on this,
            // because it looks up the list of originals to update by that prefix.
            if(oldMapperId.equals(oldId.toString())){
                newOldNodeRelationMap.put(newId,parent+"-"+oldMapperId);
            }
        }
        this.updateCopyCountMapPageCache(copyCountMap);
        this.updateNewNodeIdsPageCache(newNodeMap);
        this.updateNewOldNodeRelationPageCache(newOldNodeRelationMap);

        // Merges this batch's node details into the ones already cached, keyed by new node id.
        // Earlier batches are kept, and a new id replaces any entry with the same key.
        String newNodeInfoMapStr = pageCache.get("newNodeInfo_cache_key");
        Map<String, Map<String, Object>> newNodeInfoMapCache = newNodeInfoMapStr!=null? (Map<String, Map<String, Object>>) SerializationUtils
                .fromJsonString(newNodeInfoMapStr, Map.class) : new HashMap<>(2);
        newNodeInfoMapCache.putAll(newNodeInfoMap);
        pageCache.put("newNodeInfo_cache_key", SerializationUtils.toJsonString(newNodeInfoMapCache));
        // Long numbers are only needed to resolve parents here, so they are cleared before the
        // nodes are returned.
        nodeList.forEach((node)->node.setLongNumber(null));
        return nodeList;
    }


    /**
     * Turns flat selected-node maps into a forest. Values must be a String for parentid, id and
     * text and a Boolean for isParent, or the casts throw. A node whose parent is blank or not
     * among the given nodes becomes a root.
     */
    public static List<TreeNode> buildTree(List<Map<String, Object>> nodeList) {
        Map<String, TreeNode> nodeMap = new HashMap<>(nodeList.size());
        List<TreeNode> rootNodes = new ArrayList<>(nodeList.size());

        // 转换所有节点
        for (Map<String, Object> nodeData : nodeList) {
            TreeNode node = new TreeNode(
                    (String)nodeData.get("parentid"),
                    (String)nodeData.get("id"),
                    (String)nodeData.get("text"),
                    (Boolean)nodeData.get("isParent")
            );
            nodeMap.put(node.getId(), node);
        }

        // 构建父子关系并识别根节点
        for (TreeNode node : nodeMap.values()) {
            String parentId = node.getParentid();
            if (isRootNode(parentId, nodeMap)) {
                rootNodes.add(node);
            } else {
                TreeNode parent = nodeMap.get(parentId);
                if (parent != null) {
                    parent.addChild(node);
                }
            }
        }

        return rootNodes;
    }

    private static boolean isRootNode(String parentId, Map<String, TreeNode> nodeMap) {
        return parentId == null ||
                parentId.isEmpty() ||
                !nodeMap.containsKey(parentId);
    }

    private void filterSameName(DynamicObjectCollection col, String nodeId){
        if(col.isEmpty()){
            return;
        }
        TreeNode treeNode = findTreeNode(rootNode, nodeId);
        if(treeNode==null || treeNode.getChildren()==null){
            LOG.warn("treeNode is null");
            return;
        }
        Set<String> names = treeNode.getChildren().stream().map(TreeNode::getText)
                .collect(Collectors.toSet());
        col.removeIf(val ->names.contains(val.getString("name")));
    }

    private TreeNode findTreeNode(TreeNode treeNode, String nodeId){
        if(HRStringUtils.equals(nodeId, treeNode.getId())){
            return treeNode;
        }
        List<TreeNode> list = treeNode.getChildren();
        if(list == null){
            return null;
        }
        for(TreeNode node : list){
            TreeNode target = findTreeNode(node, nodeId);
            if(target != null){
                return target;
            }
        }
        return null;
    }

    @Override
    public List<String> deleteNodes(){
        // Every selected node must be an added copy. The check runs before anything changes, so
        // one original org in the selection rejects the whole removal.
        List<String> selectedNodes = treeView.getTreeState().getSelectedNodeId();
        Set<Long> selectedNodeIds = selectedNodes.stream().map(Long::valueOf).collect(Collectors.toSet());
        Map<String, String> newOldNodeRelationMap = this.getNewOldNodeRelation();
        List<String> delRelationList = new ArrayList<>(selectedNodeIds.size());
        Set<Long> addNodeIds = this.getAddNodeIds();
        for(Long selectedNodeId: selectedNodeIds){
            if(!addNodeIds.contains(selectedNodeId)){
                throw new KDBizException(ResManager.loadKDString("只可移除新增的组织。", "CustomStructTreeView_0", "hrmp-haos-formplugin", new Object[0]));
            }
            // Relations are collected for the selected nodes and, below, for every descendant
            // removed with them, so the lists of originals can be pruned for all of them.
            String delStr = newOldNodeRelationMap.remove(selectedNodeId.toString());
            if(delStr!=null){
                delRelationList.add(delStr);
            }
        }
        // Removes the selected nodes and their subtrees, and returns every removed id.
        List<String> allDeleteNodeIds = this.deleteNodes(selectedNodes);
        for(String allDeleteNodeId : allDeleteNodeIds){
            String delStr = newOldNodeRelationMap.remove(allDeleteNodeId);
            if(delStr!=null){
                delRelationList.add(delStr);
            }
        }
        addNodeIds.removeAll(allDeleteNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet()));
        this.updateAddNodeIdsPageCache(addNodeIds);
        if(delRelationList.size()>0){
            this.updateNewOldNodeRelationPageCache(newOldNodeRelationMap);
            Map<String, List<Long>> newNodeMap = this.getNewNodeIds();
            // Each collected relation "parent-originalId" removes that original from the parent's
            // list. For example, "P-100" removes 100 from P's list, which allows org 100 to be
            // copied under P again.
            delRelationList.forEach(val->{
                String[] relation = val.split("-");
                List<Long> originalIds = newNodeMap.get(relation[0]);
                if(!CollectionUtils.isEmpty(originalIds)){
                    originalIds.removeIf(orgId-> orgId.equals(Long.valueOf(relation[1])));
                }
            });
            this.updateNewNodeIdsPageCache(newNodeMap);
        }
        // Clears the check state of the nodes that were removed.
        List<String> selectedList = treeView.getTreeState().getSelectedNodeId();
        if(!CollectionUtils.isEmpty(selectedList)){
            treeView.uncheckNodes(selectedList);
        }
        this.updateRootNodeCache();
        return allDeleteNodeIds;
    }

    @Override
    protected TreeNode initRootNode(){
        AuthorizedOrgTeamResult authorizedOrgResult = this.getPermOrgResult();
        // Users with permission on all orgs get every valid org of the structure project. Other
        // users get a tree limited to the orgs they may manage.
        if(authorizedOrgResult.isHasAllOrgPerm()){
            DynamicObjectCollection col = this.queryValidColByStructProject(structSelectFields(),
                    this.getStructProjectId(), null, this.getOtherQFilter(),this.getOrderBys());
            return buildTreeNode(col, null);
        }else{
            return buildPermTreeNode(authorizedOrgResult);
        }
    }

    // 权限过滤
    @Override
    protected DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId, QFilter permQFilter, QFilter otherQFilter, String orderBys){
        // Keeps only current-timeline, current-version, current-data rows with status C for this
        // structure project, plus any permission and extra filters given. orderBys is optional.
        QFilter filter = new QFilter("structproject", "=", structProjectId);
        filter.and(QFilterHelper.createTimeLineCurrentDataFilter());
        filter.and("adminorg.iscurrentversion", "=", Character.valueOf('1'));
        filter.and("iscurrentdata", "=", Character.valueOf('1'));
        filter.and(new QFilter("adminorg.status", "=", "C"));
        if(otherQFilter==null) {
            filter.and(new QFilter("adminorg.enable","=","1"));
        }else{
            filter.and(otherQFilter);
        }
        if(permQFilter != null){
            filter.and(permQFilter);
        }
        filter.and("adminorg.enable","=","1");
        return HRStringUtils.isEmpty(orderBys)? QueryServiceHelper.query("haos_adminorgstruct", selectFields,
                new QFilter[]{filter}): QueryServiceHelper.query("haos_adminorgstruct", selectFields,
                new QFilter[]{filter}, orderBys);
    }

    private AuthorizedOrgTeamResult getPermOrgResult(){
        Long userId = RequestContext.get().getCurrUserId();
        // Asks the hrcs permission service for the org teams the current user may manage, for the
        // app taken from the form's show parameters and for permEntityNumber.
        String appId = HRPermUtil.getAppIdFromShowParam(treeView.getView().getFormShowParameter());
        String propKey = "boid";
        // 调用公共方法,获取管理权限组织列表
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeamsF7",
                new Object[]{userId,appId, permEntityNumber, "47150e89000000ac", propKey});
    }

    private TreeNode buildPermTreeNode(AuthorizedOrgTeamResult authorizedOrgResult){
        // 先获取整个组织范围
        Set<String> permStructSet = this.getPermStructSets(authorizedOrgResult);
        // When no common prefix can be found among the permitted long numbers, for example because
        // the user may manage nothing, a default root is returned instead.
        String minStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(new ArrayList<>(permStructSet));
        if(HRStringUtils.isEmpty(minStructLongNumber)){
            return this.defaultRootNode();
        }
        LOG.info("获取有权限的组织长编码:{}",permStructSet);
        LOG.info("获取公共最小节点:"+minStructLongNumber);
        Set<String> allStructSet = new HashSet<>(permStructSet.size());

        // Builds the set of structure numbers to load from the common prefix's last segment plus
        // every segment below it. If the prefix is 1!2 and the permitted long numbers are 1!2!3
        // and 1!2!4, then "2" is added, each becomes "!3" or "!4" after the prefix is removed, and
        // the split adds "" and "3" or "4". Once "" is dropped the set is {2,3,4}, so the common
        // ancestor is the top of the tree and orgs above it are left out.
        int index = minStructLongNumber.lastIndexOf("!");
        allStructSet.add(index==-1?minStructLongNumber: minStructLongNumber.substring(index+1));

        permStructSet.forEach(val->{
            val = val.replace(minStructLongNumber,"");
            if(val.contains("!")){
                allStructSet.addAll(Arrays.asList(val.split("!")));
            }
        });
        allStructSet.remove("");
        //拼装权限过滤条件
        QFilter structLongNumberFilter = new QFilter("adminorg.structnumber", "in", allStructSet);

        //查询树形数据,并构建树形控件
        DynamicObjectCollection col = this.queryValidColByStructProject(this.structSelectFields(),this.getStructProjectId(), structLongNumberFilter, this.getOtherQFilter(),this.getOrderBys());
        return buildTreeNode(col, permStructSet);
    }

    private Set<String> getPermStructSets(AuthorizedOrgTeamResult authorizedOrgResult){
        // Map keys are structure ids. They are turned into otclassify values so the permitted org
        // ids can be found through structProjectId. A missing list or an empty list gives an empty
        // set.
        Map<Long, List<Long>> hasPermOrgTeamMap = authorizedOrgResult.getHasPermOrgTeamMap();
        if(hasPermOrgTeamMap==null || hasPermOrgTeamMap.isEmpty()){
            return Collections.emptySet();
        }else{
            Set<Long> structProjectIds = new HashSet<>(hasPermOrgTeamMap.size());
            for(Map.Entry<Long, List<Long>> hasPermOrgTeam: hasPermOrgTeamMap.entrySet()){
                Long key = hasPermOrgTeam.getKey();
                structProjectIds.add(key);
            }
            OtherAdminOrgService adminOrgService = new OtherAdminOrgService();
            DynamicObject[] structureData = adminOrgService.getStructureData(structProjectIds, "id,otclassify,number,name");
            Map<Long, Long> structureDataForOtClassify = Arrays.stream(structureData)
                    .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getLong("otclassify")));
            Map<Long, List<Long>> hasPermOrgTeamForOtClassify = new HashMap<>();
            for(Map.Entry<Long, List<Long>> hasPermOrgTeam: hasPermOrgTeamMap.entrySet()){
                Long key = hasPermOrgTeam.getKey();
                if(structureDataForOtClassify.containsKey(key)){
                    hasPermOrgTeamForOtClassify.put(structureDataForOtClassify.get(key),hasPermOrgTeam.getValue());
                }
            }

            List<Long> hasPermOrgIds = hasPermOrgTeamForOtClassify.get(this.structProjectId);
            if(CollectionUtils.isEmpty(hasPermOrgIds)){
                return Collections.emptySet();
            }
            QFilter permFilter = new QFilter("adminorg", "in", hasPermOrgIds);
            // Returns the long numbers of the permitted orgs that are still valid in this
            // structure project, unordered.
            DynamicObjectCollection col = this.queryValidColByStructProject("structlongnumber",this.getStructProjectId(), permFilter, this.getOtherQFilter(),null);
            return col.stream().map(dy->dy.getString("structlongnumber")).collect(Collectors.toSet());
        }
    }

    /**
     * Returns a new mutable set each call, empty when nothing is cached yet. Callers add to it or
     * remove from it and then must call updateAddNodeIdsPageCache.
     */
    private Set<Long> getAddNodeIds(){
        String addNodeIdsStr = pageCache.get(ADD_NODE_IDS_CACHE_KEY);
        Set<Long> addNodeIds = new HashSet<>(16);
        if(HRStringUtils.isNotEmpty(addNodeIdsStr)){
            addNodeIds.addAll(JSON.parseArray(addNodeIdsStr, Long.class));
        }
        return addNodeIds;
    }

    private void updateAddNodeIdsPageCache(Set<Long> addNodeIds){
        pageCache.put(ADD_NODE_IDS_CACHE_KEY, JSON.toJSONString(addNodeIds));
    }

    /**
     * Parsed with Jackson and an explicit type, so the lists come back as Long. If the cached JSON
     * cannot be parsed, the error is logged and an empty map is returned.
     */
    private Map<String,List<Long>> getNewNodeIds(){
        String newNodeMapStr = pageCache.get(NEWNODEIDS_CACHE_KEY);
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String,List<Long>> result = new HashMap<>();
        if(Objects.nonNull(newNodeMapStr)){
            try {
                result = objectMapper.readValue(newNodeMapStr, new TypeReference<Map<String, List<Long>>>() {});
            } catch (JsonProcessingException e) {
                LOG.error("OrgStructTreeView.getNewNodeIds parse json error",e);
            }
        }
        return result;
    }

    private void updateNewNodeIdsPageCache(Map<String,List<Long>> newNodeMap){
        pageCache.put(NEWNODEIDS_CACHE_KEY,SerializationUtils.toJsonString(newNodeMap));
    }

    /**
     * The collection only sets the initial capacity when nothing is cached yet. Keys are original
     * org ids and values are the next copy count, kept as strings.
     */
    private Map<String,String> getCopyCountMap(List<DynamicObject> col){
        String str = pageCache.get(COPY_COUNT_CACHE_KEY);
        Map<String,String> copyCountMap;
        if(str==null){
            copyCountMap = new HashMap<>(col.size());
        }else{
            copyCountMap = (Map<String, String>) SerializationUtils.fromJsonString(str, Map.class);
        }
        return copyCountMap;
    }

    private void updateCopyCountMapPageCache(Map<String,String> copyCountMap){
        pageCache.put(COPY_COUNT_CACHE_KEY, SerializationUtils.toJsonString(copyCountMap));
    }

    /**
     * Maps a new node id to "parent-originalId". Returns an empty map when nothing is cached.
     */
    private Map<String,String> getNewOldNodeRelation(){
        String str = pageCache.get(NEWOLDNODERELATION_CACHE_KEY);
        return str!=null? (Map<String, String>) SerializationUtils
                .fromJsonString(str, Map.class) : new HashMap<>(2);
    }

    private void updateNewOldNodeRelationPageCache(Map<String,String> newOldNodeRelationMap){
        pageCache.put(NEWOLDNODERELATION_CACHE_KEY, SerializationUtils.toJsonString(newOldNodeRelationMap));
    }
}
