/*
 * Configures a pop-up selection list of administrative organizations shown beside a tree, and
 * decides which rows the current user may pick. Initialization decides whether the tree runs in
 * history mode (it does when a search date was passed) and sets the virtual-org flag. The list
 * data provider is then built from the lookup maps held by the base class, plus the structure
 * project and those flags, and setFilter stacks status, classification and validity filters on top
 * of the base filters. Permission results come from the HR permission service, with arguments
 * chosen by the parent view. They are memoized in fields and, in most branches, in the page cache
 * as JSON so later requests reuse them.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgExactMatchBasedataListDataProvider;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织树列表F7
 */
public class AdminOrgPermTreeListF7Plugin extends AdminOrgPermTreeListBase {
    private static final Log logger = LogFactory.getLog(AdminOrgPermTreeListF7Plugin.class);

    /**
     * Key used both for a custom show parameter and for the page cache, holding the serialized
     * AuthorizedOrgResultWithSub; a caller that passes the JSON as a custom parameter skips the
     * service call entirely.
     */
    private static final String CACHE_PERM_ORG_RESULT_WITH_SUB = "perm_org_result_withsub";
    private static final String HRCS = "hrcs";
    private static final String IHRCS_BIZ_DATA_PERMISSION_SERVICE = "IHRCSBizDataPermissionService";
    private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";
    /**
     * Memoized structure-project permission result; null means not loaded yet, and it lives only
     * as long as this plugin instance, while the page cache carries the JSON across requests.
     */
    protected AuthorizedStructResult permStructProjectResult;
    protected String CACHE_PERM_STRUCT_PROJECT_RESULT = "perm_struct_project_result";
    private static final String ORG_BATCH_CHG_BILL = "homs_orgbatchchgbill";
    /**
     * Permission property key sent to the service for most parents; the detail-revise parent sends
     * boid instead.
     */
    private static final String PERM_PROP_KEY = "adminorgboid";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Uses the structure project chosen on the form, falling back to
        // AdminOrgConstants.ADMINORG_STRUCT when the field is empty.
        DynamicObject structDy = this.getModel().getDataEntity().getDynamicObject("structproject");
        Long structProject = AdminOrgConstants.ADMINORG_STRUCT;
        if (structDy != null) {
            structProject = structDy.getLong("id");
        }
        AdminOrgExactMatchBasedataListDataProvider provider = new AdminOrgExactMatchBasedataListDataProvider(
            this.orgGroupDataMap, this.orgCompanyDataMap, this.departmentDataMap, this.structDataMap, this.belongcompanyMap,
            this.parentOrgMap, this.fullNameDataMap, false, structProject,listInfoMap);
        // Copies the tree's history mode and the date settings into the provider so list rows are
        // queried on the same terms as the tree; history mode is true only when getDateParam
        // returned a date.
        provider.setHisTree(this.orgTreeModel.isHisTree());
        provider.setHisCurDate(this.isCurNowDate());
        provider.setSearchDate(this.getDateParam());
        provider.setIsvirtualorg(this.isvirtualorg);
        args.setListDataProvider(provider);
    }

    @Override
    public void initialize() {
        // The base initialization runs first, then history mode is derived from the searchdate
        // parameter.
        super.initialize();
        setHisTree();
        this.orgStructNumberProperty = "adminorg.structnumber";
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String isvirtualorg =(String) showParameter.getCustomParam("isvirtualorg");
        // An explicit "1" always wins; otherwise the flag is "1" when the parent view is a list
        // and "0" otherwise, so a custom value of "0" with a list parent still gives "1".
        if("1".equals(isvirtualorg)){
            this.isvirtualorg =isvirtualorg;
        }else{
            if(parentView instanceof IListView){
                this.isvirtualorg ="1";
            }else{
                this.isvirtualorg ="0";
            }
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        // History mode and the structure-number property are set before delegating, so the base
        // tree initialization sees them.
        setHisTree();
        this.orgStructNumberProperty = "adminorg.structnumber";
        super.initializeTree(e);
    }

    protected void setHisTree() {
        // A missing searchdate, or one that is neither a Date nor a String, leaves history mode
        // off.
        this.orgTreeModel.setHisTree(null != getDateParam());
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // Operation columns are dropped so the picker shows data columns only; the same list, now
        // shorter, is written back.
        listColumns.removeIf(column -> column instanceof ListOperationColumn);
        args.setListColumns(listColumns);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 组织数据状态过滤。
        setFilterEvent.getQFilters().add(getOrgEnableFilter());
        // 调用抽象类的获取查询行政组织主数据的过滤条件
        setFilterEvent.getQFilters().add(getCurrentCustomQFilter());
        // 组织类型数据过滤：全部显示/行政组织/虚拟组织
        setFilterEvent.getQFilters().add(getOrgClassifyQFilter());
        // Current tree: add the main-org filter that leaves out the enable condition; history
        // tree: add the data-status filter unless the caller supplied its own status filter
        // parameter.
        if (!this.orgTreeModel.isHisTree()) {
            // 非 已生效 过滤
            setFilterEvent.getQFilters().add(getMainOrgFilterWithoutEnable());
        } else { // 已生效版
            // The cast requires that the form was opened with a ListShowParameter.
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            Object customParam = formShowParameter.getCustomParam("custom_list_data_status_bsed_filter");
            if (customParam == null) {// 未传入自定义过滤参数时才加组织数据状态过滤
                setFilterEvent.getQFilters().add(getHisListDataStatusBSedFilter());
            }
        }
    }

    /**
     * 不叠加基类的权限过滤
     */
    @Override
    protected QFilter getPermFilter() {
        return null;
    }

    /**
     * 根据参数判断是否要显示 “仅查询未禁用” 、”已生效查询日期“ 两个透出控件
     */
    protected boolean isShowDisableAndSearchDate() {
        // Always true, so both controls are shown whatever parameters were passed.
        return true;
    }

    /**
     * 获取日期参数：Date类型时分秒清零，字符串类型按日期解析
     */
    @Override
    public Date getDateParam() {
        Object param = this.getView().getFormShowParameter().getCustomParam("searchdate");
        // A Date has its time part cut off, so a search at any hour of a day uses that day's
        // start.
        if (param instanceof Date) {
            return HRDateTimeUtils.truncateDate((Date) param);
        } else if (param instanceof String) {
            try {
                return HRDateTimeUtils.parseDate(param.toString());
            } catch (ParseException e) {
                logger.error("AdminOrgPermTreeListF7Plugin parse date error!");
                // A string that fails to parse is logged and rethrown as KDBizException carrying
                // the parse message, which aborts the current action instead of falling back to a
                // current tree.
                throw new KDBizException(new ErrorCode("AdminOrgPermTreeListF7Plugin", e.getMessage()));
            }
        }
        // Any other type, including null, means no search date and therefore a non-history tree.
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String propName = changedArgs.getProperty().getName();
        if ("isshowdisabled".equals(propName)) {
            // The checkbox value is mirrored into the chkshowdisable custom parameter so later
            // reads of the show parameter see it.
            this.getView().getFormShowParameter().setCustomParam("chkshowdisable", this.getModel().getValue("isshowdisabled"));
            // 清除根节点与结构长编码缓存后重建树
            TreeTemplateHelper.removeRootAndStructLongNumberCache(this.getPageCache());
            // Root and long-number caches are cleared first, otherwise the rebuilt tree would
            // reuse nodes computed under the previous show-disabled setting.
            this.rebuildTreeNode();
        }
    }

    @Override
    public boolean isInCludeChild() {
        // 搜索行政组织时包含下级
        return true;
    }

    /**
     * 主数据字段 对应 自定义过滤属性 的映射
     * 
     * @param prop 主数据字段
     * 
     * @return 自定义过滤属性
     */
    protected String getFilterContainerCustomPermProp(String prop) {
        // The map is rebuilt on every call; an unmapped field gives null, while for example
        // "chgbill.disorg.fbasedataid" gives "adminorg".
        Map<String, String> customPermPropMap = new HashMap<>(4);
        // F7弹屏的
        customPermPropMap.put("disorg.fbasedataid", "adminorgid");
        // 按变动单废除
        customPermPropMap.put("chgbill.disorg.fbasedataid", "adminorg");
        // 项目团队，行政组织字段数据权限过滤
        customPermPropMap.put("projteam.belongadminorg", "projteam");
        return customPermPropMap.get(prop);
    }

    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // Lookup order: memoized field, then the custom show parameter, then the page cache, and
        // only then a service call chosen by the parent view.
        if (this.permOrgResultWithSub == null) {
            // 获取缓存结果
            String orgResultString = (String)this.getView().getFormShowParameter().getCustomParam(CACHE_PERM_ORG_RESULT_WITH_SUB);
            if (HRStringUtils.isEmpty(orgResultString)) {
                orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT_WITH_SUB);
            }
            // A non-empty JSON string is deserialized and kept in the field, so no service call is
            // made for the rest of this instance.
            if (!HRStringUtils.isEmpty(orgResultString)) {
                this.permOrgResultWithSub = SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
            } else {
                Long userId = RequestContext.get().getCurrUserId();
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                // A list parent is matched by its billFormId custom parameter rather than by its
                // entity id.
                if (parentView != null && parentView.getFormShowParameter() instanceof ListShowParameter) {

                    String permEntityId = (String)parentView.getFormShowParameter().getCustomParams().get("billFormId");
                    logger.info("AdminOrgPermTreeListF7Plugin getPermOrgResultWithSub parentview : " + permEntityId);

                    // 行政组织结构变动单 F7选择
                    if (HRStringUtils.equals(permEntityId, ORG_BATCH_CHG_BILL)) {
                        // The batch change bill, batch merge and chart parent branches all send
                        // the same perm item, entity ORG_BATCH_CHG_BILL and PERM_PROP_KEY, plus
                        // the structure-project parameter for that key.
                        String permItemId = "47156aff000000ac";
                        this.permOrgResultWithSub = (AuthorizedOrgResultWithSub)HRMServiceHelper.invokeHRMPService(
                            HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserAdminOrgsF7WithSub",
                            new Object[] {userId, "homs", ORG_BATCH_CHG_BILL, permItemId,
                                PERM_PROP_KEY, this.getStructProjectCustomInParam(PERM_PROP_KEY)});
                        // The result is stored as JSON so a later request, served by a new plugin
                        // instance, reads it back at the page-cache step.
                        this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB,
                            SerializationUtils.toJsonString(this.permOrgResultWithSub));
                    } else {
                        // A list parent with any other billFormId uses the base class lookup.
                        this.permOrgResultWithSub = super.getPermOrgResultWithSub();
                    }
                } else if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(), "homs_batchorgentitymerge")) {
                    String permItemId = "47156aff000000ac";
                    this.permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                            HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserAdminOrgsF7WithSub",
                            new Object[] {userId, "homs", ORG_BATCH_CHG_BILL, permItemId,
                                    PERM_PROP_KEY, this.getStructProjectCustomInParam(PERM_PROP_KEY)});
                    this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB,
                            SerializationUtils.toJsonString(this.permOrgResultWithSub));
                } else if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(), "homs_adminorgdetailrevise")) {
                    // The detail-revise parent uses its own perm item, entity haos_adminorgdetail
                    // and property key boid.
                    String permItemId = "47150e89000000ac";
                    String propKey = "boid";
                    this.permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                        HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserAdminOrgsF7WithSub",
                        new Object[] {userId, "homs", "haos_adminorgdetail", permItemId,
                            propKey, this.getStructProjectCustomInParam(propKey)});
                    this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(this.permOrgResultWithSub));
                } else if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(), "homs_chartparentlist")) {
                    String permItemId = "47156aff000000ac";
                    // Unlike the other service branches, this result is kept only in the field and
                    // not written to the page cache, so each new instance calls the service again.
                    this.permOrgResultWithSub = (AuthorizedOrgResultWithSub)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserAdminOrgsF7WithSub",
                            new Object[]{userId, "homs", ORG_BATCH_CHG_BILL, permItemId, PERM_PROP_KEY, this.getStructProjectCustomInParam(PERM_PROP_KEY)});
                } else {
                    // A missing parent view, or any other parent, falls back to the base class
                    // result.
                    this.permOrgResultWithSub = super.getPermOrgResultWithSub();
                }
            }
        }
        return this.permOrgResultWithSub;
    }

    @Override
    protected AuthorizedStructResult getPermStructProject() {
        // Unlike getPermOrgResultWithSub, this reads only the page cache, not a custom show
        // parameter.
        if (this.permStructProjectResult == null) {
            Long userId = RequestContext.get().getCurrUserId();
            String orgResultString = this.getPageCache().get(CACHE_PERM_STRUCT_PROJECT_RESULT);
            if (!HRStringUtils.isEmpty(orgResultString)) {
                this.permStructProjectResult = SerializationUtils.fromJsonString(orgResultString, AuthorizedStructResult.class);
            } else {
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                if (parentView != null && parentView.getFormShowParameter() instanceof ListShowParameter) {
                    // 获取父列表传递的单据标识
                    String permEntityId = (String)parentView.getFormShowParameter().getCustomParams().get("billFormId");
                    logger.info("AdminOrgPermTreeListF7Plugin getpermStructProjectResult parentview : "
                        + permEntityId);
                    // 行政组织结构变动单 F7选择
                    if (HRStringUtils.equals(permEntityId, ORG_BATCH_CHG_BILL)) {
                        String permItemId = "47156aff000000ac";
                        // The structure-project queries send null where the org query sends a
                        // structure-project parameter, since the structure projects themselves are
                        // what is being asked for.
                        this.permStructProjectResult =
                            (AuthorizedStructResult)HRMServiceHelper.invokeHRMPService(HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserStructProjectsF7",
                                new Object[] {userId, "homs", ORG_BATCH_CHG_BILL, permItemId,
                                    PERM_PROP_KEY, null});
                        this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT,
                            SerializationUtils.toJsonString(this.permStructProjectResult));
                    }
                    else {
                        // A list parent with any other billFormId uses the base class lookup.
                        this.permStructProjectResult = super.getPermStructProject();
                    }
                } else if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(), "homs_batchorgentitymerge")) {
                    // The batch merge parent mirrors the change-bill arguments, as in the org
                    // lookup.
                    String permItemId = "47156aff000000ac";
                    this.permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                            HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserStructProjectsF7",
                            new Object[] {userId, "homs", ORG_BATCH_CHG_BILL, permItemId,
                                    PERM_PROP_KEY, null});
                    this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT,
                            SerializationUtils.toJsonString(this.permStructProjectResult));
                } else if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(), "homs_adminorgdetailrevise")) {
                    String permItemId = "47150e89000000ac";
                    // The detail-revise parent queries against haos_adminorgdetail with key boid,
                    // matching the org lookup for this parent.
                    this.permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                            HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserStructProjectsF7",
                            new Object[] {userId, "homs", "haos_adminorgdetail", permItemId,
                                    "boid", null});
                    this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT,
                            SerializationUtils.toJsonString(this.permStructProjectResult));
                } else if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(), "homs_chartparentlist")) {
                    String permItemId = "47156aff000000ac";
                    // As in the org lookup, this branch leaves the page cache unset, so the result
                    // lasts only for this instance.
                    this.permStructProjectResult = (AuthorizedStructResult)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserStructProjectsF7",
                            new Object[] {userId, "homs", ORG_BATCH_CHG_BILL, permItemId, PERM_PROP_KEY, null});
                } else {
                    // A missing parent view, or any other parent, falls back to the base class
                    // result.
                    this.permStructProjectResult = super.getPermStructProject();
                }
            }
        }
        return this.permStructProjectResult;
    }

}
