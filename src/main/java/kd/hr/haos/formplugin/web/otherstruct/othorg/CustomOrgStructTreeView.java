/*
 * Builds the root of an organisation-structure tree for one structure project, limited to what the
 * current user may see. initRootNode asks the permission service for the user's authorised
 * organisations. With full permission it loads every valid structure row of the project. Otherwise
 * it collects the structure long numbers of the permitted organisations and finds their common
 * prefix. It then loads only the common node and the nodes on the paths below it, and hands the
 * permitted long numbers to buildTreeNode. All loads go through queryValidColByStructProject,
 * which adds the version, data, status and enabled conditions.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.haos.formplugin.web.structproject.OrgStructTreeView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public class CustomOrgStructTreeView extends OrgStructTreeView {

    private static final Log LOGGER = LogFactory.getLog(CustomOrgStructTreeView.class);
    /**
     * Entity number passed to the permission service, so the authorised organisations are computed
     * for that entity and not for the tree's own form.
     */
    private String permEntityNumber;

    public CustomOrgStructTreeView(TreeView treeView, boolean isInitTree, String permEntityNumber) {
        super(treeView, isInitTree);
        this.permEntityNumber = permEntityNumber;
    }

    @Override
    protected TreeNode initRootNode() {
        // 如果有所有组织权限，直接获取。否则按公共前缀设置树根节点
        AuthorizedOrgTeamResult authorizedOrgResult = getPermOrgResult();
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            // No permission filter is given here, so every valid row of the project is loaded, and
            // buildTreeNode gets null instead of a permitted set.
            DynamicObjectCollection col = queryValidColByStructProject(this.structSelectFields(),
                    this.getStructProjectId(), null, this.getOtherQFilter(), this.getOrderBys());
            return buildTreeNode(col,null);
        } else {
            // 按权限构建树
            return this.buildPermTreeNode(authorizedOrgResult);
        }
    }

    // 获取有权限的组织、团队
    private AuthorizedOrgTeamResult getPermOrgResult() {
        Long userId = RequestContext.get().getCurrUserId();
        // The app id comes from the show parameter of the form hosting the tree. The current user,
        // this app id, permEntityNumber and the property key "boid" are the inputs of the hrcs
        // call below.
        String appId = HRPermUtil.getAppIdFromShowParam(treeView.getView().getFormShowParameter());
        String propKey = "boid";

        return (AuthorizedOrgTeamResult) HRMServiceHelper
            .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeamsF7",
                new Object[] {userId, appId, permEntityNumber, "47150e89000000ac", propKey});
    }
    
    /**
     * 依据其他组织结构设置的行政组织权限设置过滤条件
     */
    private TreeNode buildPermTreeNode(AuthorizedOrgTeamResult authorizedOrgResult){
        // 1.获取有权限组织的结构长编码
        Set<String> permStructSet = this.getPermStructSets(authorizedOrgResult);

        // 2. 获取权限下的所有节点的公共的最小节点
        String minStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(new ArrayList<>(permStructSet));
        // When no common prefix is found, nothing is queried and the default root node is
        // returned.
        if (HRStringUtils.isEmpty(minStructLongNumber)) {
            return defaultRootNode();
        }
        LOGGER.info("获取有权限的组织长编码:{}", permStructSet);
        LOGGER.info("获取公共最小节点:" + minStructLongNumber);

        // 3.获取公共节点以外的其他节点
        Set<String> allStructSet = new HashSet<String>(permStructSet.size());
        // Example: with prefix "A!B!C", the last "!" is at index 3, so "C" is added. A permitted
        // number "A!B!C!D!E" becomes "!D!E" after the prefix is removed and splits into "", "D",
        // "E". A number equal to the prefix has no "!" left and adds nothing.
        int index = minStructLongNumber.lastIndexOf("!");
        allStructSet.add(index == -1 ? minStructLongNumber : minStructLongNumber.substring(index + 1));
        permStructSet.forEach((struct) -> {
            // 依据公共部分切割结构
            struct = struct.replace(minStructLongNumber, "");
            if (struct.contains("!")) {
                allStructSet.addAll(Arrays.asList(struct.split("!")));
            }
        });
        // Drops the empty segment that the leading "!" of each shortened number produces.
        allStructSet.remove("");

        // 4.查询节点数据
        QFilter structLongNumberFilter = new QFilter("adminorg.structnumber", "in", allStructSet);
        DynamicObjectCollection col = queryValidColByStructProject(this.structSelectFields(),
                this.getStructProjectId(), structLongNumberFilter, this.getOtherQFilter(), this.getOrderBys());
        // 构建树
        return buildTreeNode(col,permStructSet);
    }

    private Set<String> getPermStructSets(AuthorizedOrgTeamResult authorizedOrgResult) {
        // Only the ids listed under key 1010L are used. A missing map, a missing key or an empty
        // list all give an empty set.
        Map<Long, List<Long>> hasPermOrgTeamMap = authorizedOrgResult.getHasPermOrgTeamMap();
        if (hasPermOrgTeamMap == null || hasPermOrgTeamMap.isEmpty()) {
            return Collections.emptySet();
        }
        List<Long> hasPermOrgIds = hasPermOrgTeamMap.get(1010L);
        if (CollectionUtils.isEmpty(hasPermOrgIds)) {
            return Collections.emptySet();
        }
        QFilter permFilter = new QFilter("adminorg", "in", hasPermOrgIds);
        // Only structlongnumber is selected, and a null orderBys makes the query take its
        // unordered branch.
        DynamicObjectCollection col = queryValidColByStructProject("structlongnumber",
            this.getStructProjectId(), permFilter, this.getOtherQFilter(), null);
        return col.stream().map((dy) -> {
            return dy.getString("structlongnumber");
        }).collect(Collectors.toSet());
    }
    
    /**
     * *组织方案中过滤条件
     *
     * @param selectFields   查询字段
     * @param structProjectId   组织方案
     * @param permQFilter    权限条件
     * @param otherQFilter  其他过滤条件
     * @param orderBys  排序字段
     */
    @Override
    protected DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId,
                                                                   QFilter permQFilter, QFilter otherQFilter, String orderBys) {
        QFilter filter = new QFilter("structproject", "=", structProjectId);
        filter.and("adminorg.iscurrentversion", "=", Character.valueOf('1'));
        filter.and("iscurrentdata", "=", Character.valueOf('1'));
        filter.and(new QFilter("adminorg.status", "=", "C"));
        // A supplied otherQFilter replaces the default enabled condition instead of adding to it.
        // A caller that passes one must include any enabled check it needs.
        if (otherQFilter == null) {
            filter.and(new QFilter("adminorg.enable", "=", "1"));
        } else {
            filter.and(otherQFilter);
        }
        if (permQFilter != null) {
            filter.and(permQFilter);
        }
        // An empty orderBys selects the query overload without ordering.
        return HRStringUtils.isEmpty(orderBys) ? QueryServiceHelper.query("haos_adminorgstruct",
                selectFields, new QFilter[]{filter}) : QueryServiceHelper.query("haos_adminorgstruct", selectFields,
                new QFilter[]{filter}, orderBys);
    }
    
}
