// Part of the stand-in: the common base of the platform's HR org tree list templates
// (AdminOrgTreeListTemplate, OrgTeamTreeListTemplate). The tree is read from the structure rows of
// the tree model's entity (adminorg, parentorg, structproject, structlongnumber, startdate,
// enddate) of the chosen structure project that are valid on the query date; with permission
// filtering, only permitted orgs and the orgs above them show, under the common parent of the
// permitted ones. A node click narrows the list (buildNodeClickFilter); setFilter adds the
// user's data permission to the list. Permissions come from the hrcs permission service, but a
// list shown with hasRight, a view marked as granting all orgs (PermCustomParamUtil), or a lookup
// such a view opened, gets all.
package kd.hr.hbp.formplugin.web.org.template;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.PermCustomParamUtil;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public abstract class OrgTreeListTemplate extends AbstractTreeListPlugin {
    /** The structure project of the admin org structure itself. */
    protected static final long ADMIN_STRUCT_PROJECT = 1010L;
    private static final String PERM_SERVICE = "IHRCSBizDataPermissionService";
    /** The permission item "view", which a list checks unless it is a lookup of another form. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";
    private static final String STRUCT_PARAM = "hr_dataperm_structprojectid_prop_";
    /** The fields of a tree row, read from a structure row; those the metadata lacks are left out. */
    private static final String[] TREE_FIELDS = {"adminorg.id as id", "adminorg.boid as boid", "adminorg.name as name",
        "adminorg.number as number", "parentorg.id as parentorg", "structlongnumber", "isleaf", "adminorg.enable as enable",
        "adminorg.tobedisableflag as tobedisableflag", "adminorg.isvirtualorg as isvirtualorg",
        "adminorg.sortcode as sortcode", "adminorg.index as index"};
    /** The fields of a history row, read from the org entity (alias A) by the history query text. */
    private static final String[] HIS_FIELDS = {"A.fid id", "A.fboid boid", "A.fname name", "A.fnumber number",
        "A.fparentorg parentorg", "A.fstructlongnumber structlongnumber", "A.fstructnumber structnumber",
        "A.fenable enable", "A.fsortcode sortcode"};

    protected final Log logger = LogFactory.getLog(getClass());
    protected final OrgTreeModel orgTreeModel;
    protected AuthorizedOrgResultWithSub permOrgResultWithSub;
    protected AuthorizedOrgTeamResult permOrgTeamResult;
    /** "0": the list leaves out virtual orgs. */
    protected String isvirtualorg;
    /** The property of a list row that holds its structure number. */
    protected String orgStructNumberProperty = "structnumber";
    /** How many dates the history query text takes first. */
    protected int queryHisTreeDateCount;
    private StructProjectCapable structProjectCapable = new DefaultStructProjectProcessor();
    private String subTreeOrderBys = "structlongnumber";

    protected OrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    // ---------------------------------------------------------------- settings

    public String getEntityName() {
        return orgTreeModel.getEntityName();
    }

    public StructProjectCapable getStructProjectCapable() {
        if (structProjectCapable instanceof DefaultStructProjectProcessor) {
            ((DefaultStructProjectProcessor) structProjectCapable).bindView(getView());
        }
        return structProjectCapable;
    }

    public void setStructProjectCapable(StructProjectCapable structProjectCapable) {
        this.structProjectCapable = structProjectCapable;
    }

    public String getSubTreeOrderBys() {
        return subTreeOrderBys;
    }

    public void setSubTreeOrderBys(String subTreeOrderBys) {
        this.subTreeOrderBys = subTreeOrderBys;
    }

    private boolean modelHas(String field) {
        return getModel().getDataEntityType().getProperty(field) != null;
    }

    /** The list's "chkincludechild" box when it has one, else the tree model's setting. */
    public boolean isInCludeChild() {
        return modelHas("chkincludechild") ? getModel().getDataEntity().getBoolean("chkincludechild")
                : orgTreeModel.isIncludeChild();
    }

    /** The list's "isshowdisabled" box when it has one, else its custom parameters. */
    protected boolean isShowDisabled() {
        if (modelHas("isshowdisabled")) {
            return getModel().getDataEntity().getBoolean("isshowdisabled");
        }
        return Values.toBoolean(getView().getFormShowParameter().getCustomParam("isshowdisabled"))
                || Values.toBoolean(getView().getFormShowParameter().getCustomParam("chkshowdisable"));
    }

    /** The query date of the custom parameter "searchdate" (a date or its text); null: today. */
    public Date getDateParam() {
        Object param = getView().getFormShowParameter().getCustomParam("searchdate");
        if (param instanceof Date) {
            return HRDateTimeUtils.truncateDate((Date) param);
        }
        if (param instanceof String && !((String) param).isEmpty()) {
            try {
                return HRDateTimeUtils.parseDate((String) param);
            } catch (ParseException e) {
                throw new IllegalArgumentException("searchdate is no date: " + param, e);
            }
        }
        return null;
    }

    private Date queryDate() {
        Date date = getDateParam();
        return HRDateTimeUtils.truncateDate(date == null ? HRDateTimeUtils.getNowDate() : date);
    }

    public boolean isCurNowDate() {
        return queryDate().equals(HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate()));
    }

    /** Whether the tree shows the admin org structure itself (project 1010). */
    public boolean isAdminStructProjectTree() {
        DynamicObject project = getStructProjectCapable().getStructProject();
        return project != null && project.getLong("id") == ADMIN_STRUCT_PROJECT;
    }

    /** Orgs directly under a clicked node show with it when subordinates are not included. */
    protected boolean isDefDirectlySubOrg() {
        return true;
    }

    protected String getListPermProKey() {
        return "boid";
    }

    protected List<Long> getOrgTreeListClassify() {
        return orgTreeModel.getListOtClassify();
    }

    // ---------------------------------------------------------------- permissions

    private ListShowParameter listParameter() {
        return (ListShowParameter) getView().getFormShowParameter();
    }

    /** The entity, permission item and field the permission is asked for: of the opener for a lookup. */
    private String[] permTarget() {
        ListShowParameter p = listParameter();
        if (p.isLookUp() && HRPermUtil.getF7ParentEntityId(getView()) != null) {
            return new String[]{HRPermUtil.getF7ParentEntityId(getView()), HRPermUtil.getF7ParentPermItemId(getView()),
                getParentF7PropWrap(p)};
        }
        return new String[]{((IListView) getView()).getBillFormId(), VIEW_PERM_ITEM, getListPermProKey()};
    }

    private Object askPerm(String method, boolean withStructParam) {
        String[] t = permTarget();
        List<Object> args = new ArrayList<>(Arrays.asList(RequestContext.get().getCurrUserId(),
                HRPermUtil.getAppIdFromShowParam(getView().getFormShowParameter()), t[0], t[1], t[2]));
        if (withStructParam) {
            args.add(getStructProjectCustomInParam(t[2]));
        }
        return HRMServiceHelper.invokeHRMPService("hrcs", PERM_SERVICE, method, args.toArray());
    }

    /** Whether an entity that the permission service says is under no data rule gets all orgs. */
    protected boolean isCheckIgnoreConfig() {
        return true;
    }

    /**
     * A list shown with the right already granted (hasRight: its opener checked the permission), a
     * view marked as granting all orgs (PermCustomParamUtil), or a lookup such a view opened, gets all orgs.
     */
    private boolean isAllOrgsGranted() {
        IFormView opener = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        return getView().getFormShowParameter().isHasRight() || PermCustomParamUtil.isHasAllPermParam(getView())
                || listParameter().isLookUp() && opener != null && PermCustomParamUtil.isHasAllPermParam(opener);
    }

    protected AuthorizedOrgResult getPermOrgResult() {
        if (isAllOrgsGranted() || isCheckIgnoreConfig() && Boolean.TRUE.equals(HRMServiceHelper.invokeHRMPService("hrcs", PERM_SERVICE,
                "isIgnoreEntityDataRule", new Object[]{HRPermUtil.getAppIdFromShowParam(getView().getFormShowParameter()),
                    permTarget()[0]}))) {
            return AuthorizedOrgResult.allOrg();
        }
        return (AuthorizedOrgResult) askPerm("getUserAdminOrgs", true);
    }

    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        if (permOrgResultWithSub == null) {
            permOrgResultWithSub = isAllOrgsGranted() ? new AuthorizedOrgResultWithSub(true)
                    : (AuthorizedOrgResultWithSub) askPerm("getUserAdminOrgsWithSub", true);
        }
        return permOrgResultWithSub;
    }

    protected AuthorizedStructResult getPermStructProject() {
        if (isAllOrgsGranted()) {
            AuthorizedStructResult all = new AuthorizedStructResult();
            all.setHasAllStructPerm(true);
            return all;
        }
        return (AuthorizedStructResult) askPerm("getUserStructProjectsF7", true);
    }

    protected AuthorizedOrgTeamResult getPermOrgTeamResult() {
        if (permOrgTeamResult == null && isAllOrgsGranted()) {
            permOrgTeamResult = new AuthorizedOrgTeamResult();
            permOrgTeamResult.setHasAllOrgPerm(true);
        } else if (permOrgTeamResult == null) {
            permOrgTeamResult = (AuthorizedOrgTeamResult) askPerm("getAuthorizedOrgTeams", false);
        }
        return permOrgTeamResult;
    }

    /** The permitted org ids of the tree's structure project. */
    protected List<Long> getPermOrgTeamIdResult() {
        AuthorizedOrgTeamResult result = getPermOrgTeamResult();
        DynamicObject project = getStructProjectCapable().getStructProject();
        List<Long> ids = project == null ? null : result.getHasPermOrgTeamMap().get(project.getLong("id"));
        return ids == null ? new ArrayList<>() : ids;
    }

    /** The field of the opener that opened this lookup. */
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        return listParameter.getCloseCallBack() == null ? null : listParameter.getCloseCallBack().getControlKey();
    }

    /** The custom parameter that tells the permission service the structure project of the field. */
    protected Map<String, Object> getStructProjectCustomInParam(String propKey) {
        Map<String, Object> param = new LinkedHashMap<>();
        DynamicObject project = getStructProjectCapable().getStructProject();
        if (project != null) {
            param.put(STRUCT_PARAM + propKey, Collections.singletonList(project.getLong("id")));
        }
        return param;
    }

    protected Map<String, Object> getStructProjectCustomInParamWithDate(String propKey) {
        Map<String, Object> param = getStructProjectCustomInParam(propKey);
        param.put("searchdate", queryDate());
        return param;
    }

    /** The list rows of the permitted orgs (by getListPermProKey); null with all orgs permitted. */
    protected QFilter getListPermFilter() {
        AuthorizedOrgResult result = getPermOrgResult();
        return result.isHasAllOrgPerm() ? null : new QFilter(getListPermProKey(), "in", result.getHasPermOrgs());
    }

    /** The data permission the template adds to the list. */
    protected QFilter getPermFilter() {
        return getListPermFilter();
    }

    /** The structure rows of the permitted orgs; null when the tree is not filtered by permission. */
    protected abstract QFilter getTreePermFilter();

    // ---------------------------------------------------------------- filters

    private boolean has(String entity, String path) {
        try {
            FilterField.create(Meta.entityType(entity), path);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String select(String entity, String[] fields) {
        return Arrays.stream(fields).filter(f -> has(entity, f.trim().split("\\s+")[0].replaceFirst("^A\\.f", "")))
                .collect(Collectors.joining(","));
    }

    /** The fields of a tree row that the structure entity has. */
    protected String treeFields() {
        return select(getEntityName(), TREE_FIELDS);
    }

    public QFilter getTreeStructProjectFilter() {
        DynamicObject project = getStructProjectCapable().getStructProject();
        return project == null ? null : new QFilter("structproject", "=", project.getLong("id"));
    }

    /** Structure rows valid on the query date. */
    public QFilter getOrgTreeStatusEffectFilter() {
        if (!has(getEntityName(), "startdate") || !has(getEntityName(), "enddate")) {
            return QFilter.of("1 = 1");
        }
        return new QFilter("startdate", "<=", queryDate()).and(new QFilter("enddate", ">=", queryDate()));
    }

    /** The tree's rows, disabled orgs included: project, validity and tree classifications. */
    public QFilter getOrgTreeNoEnableFilter() {
        QFilter project = getTreeStructProjectFilter();
        QFilter filter = project == null ? QFilter.of("1 = 1") : project;
        filter.and(getOrgTreeStatusEffectFilter());
        List<Long> classify = orgTreeModel.getTreeOtClassify();
        if (classify != null && !classify.isEmpty()) {
            filter.and(new QFilter("adminorg.otclassify.id", "in", classify));
        }
        return filter;
    }

    /** The tree's rows: without disabled orgs unless the list shows them. */
    public QFilter getOrgTreeFilter() {
        QFilter filter = getOrgTreeNoEnableFilter();
        if (!isShowDisabled() && has(getEntityName(), "adminorg.enable")) {
            filter.and(new QFilter("adminorg.enable", "=", "1"));
        }
        return filter;
    }

    public QFilter getOrgRootTreeFilter() {
        return getOrgTreeFilter();
    }

    /** A business filter the opener passed for the tree (custom parameter "bizQFilterKey"). */
    public QFilter getCurTreeBizCommonQFilter() {
        Object text = getView().getFormShowParameter().getCustomParam("bizQFilterKey");
        return text == null || String.valueOf(text).isEmpty() ? null : QFilter.fromSerializedString(String.valueOf(text));
    }

    /** A list filter the opener passed (custom parameter "customQFilter", a serialized filter). */
    protected QFilter getCurrentCustomQFilter() {
        Object text = getView().getFormShowParameter().getCustomParam("customQFilter");
        return text == null || String.valueOf(text).isEmpty() ? null : QFilter.fromSerializedString(String.valueOf(text));
    }

    /** The list without disabled orgs, unless it shows them. */
    protected QFilter getOrgEnableFilter() {
        return isShowDisabled() ? null : new QFilter("enable", "=", "1");
    }

    /** "0" in isvirtualorg leaves virtual orgs out of the list. */
    protected QFilter getOrgClassifyQFilter() {
        return "0".equals(isvirtualorg) ? new QFilter("isvirtualorg", "=", "0") : null;
    }

    /** The current versions of the listed orgs, whatever their enable state. */
    protected QFilter getMainOrgFilterWithoutEnable() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** The versions in effect on the query date. */
    protected QFilter getHisListDataStatusBSedFilter() {
        return new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus())
                .and(new QFilter("bsed", "<=", queryDate())).and(new QFilter("bsled", ">=", queryDate()));
    }

    // ---------------------------------------------------------------- tree

    /** The root row: the cached one, else the common parent of the (permitted) tree rows. */
    protected DynamicObject getRootDynamicObject() {
        String cached = getPageCache().get(TreeTemplateHelper.ROOT_CACHE);
        DynamicObject root = null;
        if (cached != null && !cached.isEmpty()) {
            DynamicObjectCollection rows = Store.current().query(getEntityName(), treeFields(),
                    new QFilter[]{new QFilter("adminorg.id", "=", Values.toLong(cached)), getOrgTreeNoEnableFilter()}, null, 1);
            root = rows.isEmpty() ? null : rows.get(0);
        }
        if (root == null) {
            QFilter perm = getTreePermFilter();
            root = perm == null ? getCurTreeRootNodeDyn(treeFields()) : getCurVerTreeNodeDynInPerm(perm, getOrgTreeFilter());
        }
        if (root != null) {
            getPageCache().put(TreeTemplateHelper.ROOT_CACHE, root.getString("id"));
            getPageCache().put(TreeTemplateHelper.LONG_NUMBER_CACHE, root.getString("structlongnumber"));
        }
        return root;
    }

    public DynamicObject getCurTreeRootNodeDyn(String selectFields) {
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(getEntityName(), selectFields, null, getOrgRootTreeFilter(),
                getCurTreeBizCommonQFilter());
    }

    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter orgTreeFilter) {
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(getEntityName(), treeFields(), permFilter, orgTreeFilter,
                getCurTreeBizCommonQFilter());
    }

    /** The structure project's root org as the root row. */
    protected DynamicObject getRootDynByRootId() {
        DynamicObjectCollection rows = Store.current().query(getEntityName(), treeFields(), new QFilter[]{
            new QFilter("adminorg.id", "=", getStructProjectCapable().getStructProjectRootOrgId()), getOrgTreeNoEnableFilter()},
                null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        DynamicObjectCollection rows = Store.current().query(getEntityName(), treeFields(), qFilters, null, -1);
        OrgTreeUtils.sortDynColsOrderBys(rows, getSubTreeOrderBys());
        return rows;
    }

    /** The long numbers of the tree rows (rows passing the tree filter). */
    public List<String> getAllPermissionStructLongNumbers() {
        DynamicObjectCollection rows = Store.current().query(getEntityName(), "structlongnumber",
                new QFilter[]{getOrgTreeFilter()}, null, -1);
        return rows.stream().map(r -> r.getString("structlongnumber")).collect(Collectors.toList());
    }

    /** The orgs (id, parent, structlongnumber) of the tree on the query date. */
    protected DynamicObject[] queryConditionalOrgAtSearchDate() {
        return Store.current().query(getEntityName(), "adminorg.id as id,parentorg.id as parent,structlongnumber",
                new QFilter[]{getOrgTreeFilter(), getTreePermFilter()}, null, -1).toArray(new DynamicObject[0]);
    }

    /**
     * The tree rows under a node: the rows whose parent is the node, passing the tree filter; with
     * permission filtering only permitted rows and the rows above a permitted one.
     */
    public DynamicObjectCollection getTreeViewCollection(String entityName, String currentNodeId) {
        DynamicObjectCollection rows = queryCurTreeViewDynamicCollection(new QFilter[]{
            new QFilter("parentorg.id", "=", Values.toLong(currentNodeId)), getOrgTreeFilter(), getCurTreeBizCommonQFilter()});
        QFilter perm = getTreePermFilter();
        if (perm != null) {
            List<String> permitted = Store.current().query(getEntityName(), "structlongnumber",
                    new QFilter[]{perm, getOrgTreeFilter()}, null, -1).stream().map(r -> r.getString("structlongnumber"))
                    .collect(Collectors.toList());
            rows.removeIf(r -> permitted.stream().noneMatch(ln -> ln.equals(r.getString("structlongnumber"))
                    || ln.startsWith(r.getString("structlongnumber") + OrgTreeUtils.SEPARATOR)));
        }
        return rows;
    }

    /** One map per row: its fields as text, with parentid, text and longnumber for the node. */
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection rows) {
        List<Map<String, String>> maps = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, String> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Object v = row.get(p);
                map.put(p.getName(), v == null ? null : Values.text(v));
            }
            map.put("parentid", map.get("parentorg"));
            map.put("text", map.get("name"));
            map.put("longnumber", map.get("structlongnumber"));
            maps.add(map);
        }
        return maps;
    }

    protected List<TreeNode> buildTreeChildNodes(List<Map<String, String>> treeView) {
        List<TreeNode> nodes = new ArrayList<>();
        for (Map<String, String> map : treeView) {
            TreeNode node = new TreeNode(map.get("parentid"), map.get("id"), map.get("text"));
            node.setLongNumber(map.get("longnumber"));
            node.setData(map.get("boid") != null ? map.get("boid") : map.get("id"));
            resetOrgNameByEnableInfo(node, map);
            nodes.add(node);
        }
        return nodes;
    }

    protected void encapsulateRootNode(TreeNode rootNode, DynamicObject dynamicObject) {
        rootNode.setText(dynamicObject.getString("name"));
        rootNode.setLongNumber(dynamicObject.getString("structlongnumber"));
        rootNode.setData(dynamicObject.containsProperty("boid") ? dynamicObject.getString("boid") : dynamicObject.getString("id"));
        rootNode.setExpend(true);
        resetOrgNameByEnableInfo(rootNode, dynamicObject);
    }

    /** Labels of a node from its row; the templates' subclasses give them. */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
    }

    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
    }

    /** Flags each row as a leaf when no row of the collection names it as parent. */
    protected void setOrgLeaf(DynamicObjectCollection rows, String parentProp) {
        Set<String> parents = rows.stream().map(r -> r.getString(parentProp)).collect(Collectors.toSet());
        rows.forEach(r -> r.set("isleaf", !parents.contains(r.getString("id"))));
    }

    /** Builds the tree: the root row, then the rows under each node, all the way down. */
    @Override
    public void initializeTree(EventObject e) {
        orgTreeModel.setCurNowDate(isCurNowDate());
        DynamicObject rootDy = getRootDynamicObject();
        if (rootDy == null) {
            getTreeModel().setRoot(null);
            return;
        }
        TreeNode root = new TreeNode("", rootDy.getString("id"), rootDy.getString("name"), true);
        encapsulateRootNode(root, rootDy);
        expand(root, new HashSet<>(Collections.singleton(root.getId())));
        getTreeModel().setRoot(root);
    }

    private void expand(TreeNode node, Set<String> seen) {
        List<TreeNode> children = buildTreeChildNodes(encapsulationTreeMap(getTreeViewCollection(getEntityName(), node.getId())));
        for (TreeNode child : children) {
            if (seen.add(child.getId())) {
                node.addChild(child);
                expand(child, seen);
            }
        }
    }

    public void rebuildTreeNode() {
        getTreeListView().refreshTreeView();
    }

    /** Reads the node's row again and shows its new name, long number and labels. */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeNode node = getTreeModel().getRoot() == null ? null : getTreeModel().getRoot().getTreeNode(String.valueOf(e.getNodeId()));
        if (node == null) {
            return;
        }
        DynamicObjectCollection rows = queryCurTreeViewDynamicCollection(new QFilter[]{
            new QFilter("adminorg.id", "=", Values.toLong(node.getId())), getOrgTreeNoEnableFilter()});
        if (!rows.isEmpty()) {
            node.setText(rows.get(0).getString("name"));
            node.setLongNumber(rows.get(0).getString("structlongnumber"));
            resetOrgNameByEnableInfo(node, rows.get(0));
            getTreeListView().getTreeView().updateNode(node);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.addQFilter(buildNodeClickFilter(e));
    }

    /** The list rows of the orgs the current node stands for (by boid). */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return new QFilter("boid", "in", getAllOrgBoIdList());
    }

    /** The orgs the list shows for the current node (see TreeTemplateHelper.getAllOrgTeamBoId). */
    public List<Long> getAllOrgBoIdList() {
        orgTreeModel.setIncludeChild(isInCludeChild());
        return TreeTemplateHelper.getAllOrgTeamBoId(getTreeModel(), orgTreeModel, getPermOrgTeamResult(),
                getPermOrgTeamIdResult(), getOrgTreeFilter(), isDefDirectlySubOrg(), "parentorg", getOrgTreeListClassify());
    }

    /** The list gets the user's data permission. */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter perm = getPermFilter();
        if (perm != null) {
            e.getDataPermQFilters().add(perm);
        }
    }

    /** Another structure project rebuilds the tree; the include-child box shows the node's rows anew. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("structproject".equals(name)) {
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            rebuildTreeNode();
            ((IListView) getView()).refresh();
        } else if ("chkincludechild".equals(name)) {
            ((IListView) getView()).refresh();
        }
    }

    // ---------------------------------------------------------------- history query

    /** The history query text: the org versions (alias A) in effect on a date given twice. */
    protected StringBuilder getHisSubTreeQuerySql() {
        queryHisTreeDateCount = 2;
        return new StringBuilder("select ").append(select(orgTreeModel.getMainEntityName(), HIS_FIELDS)).append(" from ")
                .append(orgTreeModel.getMainEntityName()).append(" A where A.fbsed <= ? and A.fbsled >= ?");
    }

    protected List<Object> getHisSubTreeQueryParamList(int dateCount) {
        return new ArrayList<>(Collections.nCopies(dateCount, queryDate()));
    }
}
