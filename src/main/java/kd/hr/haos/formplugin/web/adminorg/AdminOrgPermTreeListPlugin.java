/*
 * Backs an administrative-organization tree list that shows only organizations the current user
 * may see. The constructor fixes the OrgTreeModel given to the base class. getPermOrgResult asks
 * the hrcs permission service for the user's organizations, converts them to boid values and
 * caches the JSON in the page cache, so later calls skip the service. setFilter narrows the list
 * query, and filterContainerInit turns the parent-organization filter into a drop-down of
 * permitted choices. beforePackageData keeps a row count in the page cache for the listener added
 * in registerListener.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgStructRepository;
import kd.hr.haos.common.util.QFilterUtils;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 有权限的行政组织树列表
 */
public class AdminOrgPermTreeListPlugin extends AdminOrgPermTreeListBase {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgPermTreeListPlugin.class);

    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    private static final String HRCS = "hrcs";
    /**
     * Page-cache key for the JSON permission result; this class only writes and reads it, never
     * removes it.
     */
    private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";
    /**
     * Page-cache key for a decimal row-count string: "0" when listInfoMap has no count, and
     * removed for structure project id 1010.
     */
    private static final String LIST_COUNT = "list_count";


    /**
     * Uses the admin-structure and admin main entities from OrgTreeDynEnum with the flags FALSE,
     * TRUE, FALSE; subclasses can pass another model to the second constructor.
     */
    public AdminOrgPermTreeListPlugin() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(),
                Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }

    public AdminOrgPermTreeListPlugin(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BillList billList = super.getControl("billlistap");
        // The count is read once, here, so the listener reports the value cached when listeners
        // were registered, not one written afterwards.
        String listCountStr = this.getView().getPageCache().get(LIST_COUNT);
        QueryExceedMaxCountListener listener = new QueryExceedMaxCountListener() {
            @Override
            public void queryExceedMaxCount(QueryExceedMaxCountEvent queryExceedMaxCountEvent) {
                // With no cached count the event is left alone; with one, that number is reported
                // and the default handling is cancelled.
                if (HRStringUtils.isNotEmpty(listCountStr)) {
                    queryExceedMaxCountEvent.setDataCount(Integer.parseInt(listCountStr));
                    queryExceedMaxCountEvent.setCancel(true);
                }
            }
        };

        billList.addQueryExceedMaxCountListener(listener);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObject structDy = getModel().getDataEntity().getDynamicObject("structproject");
        // For structure project id 1010 no count is kept, so oversized queries keep their default
        // handling.
        if (structDy.getLong("id") == 1010L) {
            this.getView().getPageCache().remove(LIST_COUNT);
            return;
        }
        // Stores listInfoMap's list_count as a string when present, otherwise "0", which the
        // listener then reports as the data count.
        if (listInfoMap != null && listInfoMap.containsKey("list_count")) {
            this.getView().getPageCache().put(LIST_COUNT, String.valueOf(listInfoMap.get("list_count")));
        } else {
            this.getView().getPageCache().put(LIST_COUNT, "0");
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Exactly one filter is appended to the base filters, chosen by whether the model is a
        // history tree.
        if (orgTreeModel.isHisTree()) {
            setFilterEvent.getQFilters().add(getHisListDataStatusBSedFilter());
        } else {
            setFilterEvent.getQFilters().add(getMainOrgFilterWithoutEnable());
        }
        LOGGER.info("AdminOrgPermTreeListPlugin_setFilterEvent_filter_{}",
                QFilterUtils.getQFilterStr(setFilterEvent.getMergeQFilters()));
    }

    @Override
    public boolean isInCludeChild() {
        return this.getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    @Override
    public void initialize() {
        super.initialize();
        String billFormId = ((BillList) this.getView().getControl("billlistap")).getBillFormId();
        // The comparison ignores case; lists of haos_adminorgdetail hide the flexpanelap3 panel.
        if (HRStringUtils.equalsIgnoreCase(billFormId, "haos_adminorgdetail")) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
        }
    }

    protected boolean isShowDisableAndSearchDate() {
        // haos_adminorgtablist 页面不显示停用及日期筛选
        if (HRStringUtils.equals(getView().getEntityId(), "haos_adminorgtablist")) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Date getDateParam() {
        // Without a cached searchdate the current date is used; otherwise the JSON is read as a
        // LocalDate and turned into a truncated Date.
        String searchDateStr = this.getPageCache().get("searchdate");
        if (searchDateStr == null) {
            return HRDateTimeUtils.getNowDate();
        } else {
            LocalDate searchDate = JSON.parseObject(searchDateStr, LocalDate.class);
            return HRDateTimeUtils.truncateDate(HRDateTimeUtils.localDate2Date(searchDate));
        }
    }

    /**
     * Permission field passed to getUserAdminOrgs for non-F7 lists; subclasses may override it.
     */
    protected String getListPermProKey() {
        return "boid";
    }

    /**
     * 获取行政组织有权限的组织集合
     */
    @Override
    protected AuthorizedOrgResult getPermOrgResult() {
        Long userId = RequestContext.get().getCurrUserId();
        // A cached result wins, so the service is called at most once while the cache entry
        // exists.
        String orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResult.class);
        }
        // By default the check uses the list's own bill form and a fixed permission item; in F7
        // lookup mode both come from the parent view that opened the lookup.
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String permEntityId = listParameter.getBillFormId();
        String permItemId = "47150e89000000ac";
        boolean isF7 = listParameter.isLookUp();
        if (isF7) {
            permEntityId = HRPermUtil.getF7ParentEntityId(this.getView());
            permItemId = HRPermUtil.getF7ParentPermItemId(this.getView());
        }
        // The entity id is mapped to its data-entity number before resolving the app id and
        // calling the service.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = getAppIdWithDealThirdApp(listParameter, permEntityId);
        // When config checking is on and the service says the entity ignores data rules, an
        // all-organization result is cached and returned without querying organizations.
        if (this.isCheckIgnoreConfig()) {
            boolean isIgnoreDataRule = (Boolean) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "isIgnoreEntityDataRule",
                new Object[]{appId, permEntityId});
            if (isIgnoreDataRule) {
                AuthorizedOrgResult permResult = AuthorizedOrgResult.allOrg();
                this.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(permResult));
                return permResult;
            }
        }
        String cachedSearchDateStr = this.getPageCache().get("searchdate");
        Date searchDate = HRDateTimeUtils.truncateDate(new Date());
        if (HRStringUtils.isNotEmpty(cachedSearchDateStr)) {
            searchDate = JSON.parseObject(cachedSearchDateStr, Date.class);
        }
        AuthorizedOrgResult authorizedOrgResult;
        // F7 lookups use the parent's field and getUserAdminOrgsF7; plain lists use
        // getListPermProKey and getUserAdminOrgs; both pass the structure-project parameter built
        // for that field.
        if (isF7) {
            String permField = getParentF7Prop(listParameter);
            authorizedOrgResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                "getUserAdminOrgsF7", new Object[]{userId, appId, permEntityId, permItemId, permField,
                    getStructProjectCustomInParamWithDate(permField)});
        } else {
            String permField = this.getListPermProKey();
            authorizedOrgResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                "getUserAdminOrgs", new Object[]{userId, appId, permEntityId, permItemId, permField,
                    getStructProjectCustomInParamWithDate(permField)});
        }
        // For a restricted, non-empty result the ids are re-read from haos_adminorgdetail,
        // discarded rows are dropped and the list is refilled in place with each row's boid. For
        // example, ids 11 and 12, where 12 is discarded and 11 has boid 5, become [5].
        // All-organization or empty results are cached unchanged.
        if (!authorizedOrgResult.isHasAllOrgPerm() && !CollectionUtils.isEmpty(authorizedOrgResult.getHasPermOrgs())) {
            HRBaseServiceHelper orgMasterHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // 去除已废弃的数据
            DynamicObjectCollection dynamicObjects = orgMasterHelper.queryOriginalCollection("id,boid", new QFilter[]{
                new QFilter("id", "in", authorizedOrgResult.getHasPermOrgs()),
                new QFilter("datastatus", "!=", HisModelDataStatusEnum.DISCARDED.getStatus())});
            List<Long> orgBoIdS = new ArrayList<>(dynamicObjects.size());
            dynamicObjects.stream().forEach((e) -> {
                orgBoIdS.add(e.getLong("boid"));
            });
            authorizedOrgResult.getHasPermOrgs().clear();
            authorizedOrgResult.getHasPermOrgs().addAll(orgBoIdS);
        }
        // The cached JSON already holds boid values, so a cache hit returns them without the
        // discarded-data query.
        this.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(authorizedOrgResult));
        return authorizedOrgResult;
    }

    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        return super.getPermOrgResultWithSub();
    }

    private String getParentF7Prop(ListShowParameter listParameter) {
        return getParentF7PropWrap(listParameter);
    }

    /**
     * Maps the app id carried by the show parameter to the app id used for permission checks on
     * the given entity.
     */
    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // Only parentorg.name is changed, into an enum column whose choices come from
            // buildOrgComboItems.
            if (HRStringUtils.equals(fieldName, "parentorg.name")) {
                DynamicObject structDy = getModel().getDataEntity().getDynamicObject("structproject");
                // For structure project id 1010 the whole method returns here, leaving this and
                // any later columns as the base class set them.
                if (structDy.getLong("id") == 1010L) {
                    return;
                }
                List<ComboItem> combos = buildOrgComboItems();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(combos);
                commonFilterColumn.setType("enum");
            }
        }
    }

    /**
     * 构建下拉值
     *
     * @return 含权限的下拉列表
     */
    private List<ComboItem> buildOrgComboItems() {
        List<ComboItem> combos = new ArrayList<>();
        DynamicObject structDy = getModel().getDataEntity().getDynamicObject("structproject");
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub();
        // With a restricted list, the choices are the distinct parents of permitted organizations
        // (none when the list is empty); rows of the current structure project match by
        // organization id or, for entries including subordinates, by long structure number.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            List<Long> orgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(e -> e.getOrgId()).collect(
                Collectors.toList());
            List<String> orgStructLongNumberList = permOrgResultWithSub.getHasPermOrgsWithSub().stream().filter(
                e -> e.isContainsSub()).map(e -> e.getLongStructNumber()).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance()
                    .queryOriginStructInfoLikeStructNumOrOrgIds(
                            "id,adminorg.id,adminorg.name,parentorg.id,parentorg.name", orgStructLongNumberList, orgIds,
                            structDy.getLong("id"), "structlongnumber");
            Set<Long> parengIdSet = Sets.newHashSet();
            for (DynamicObject org : dynamicObjects) {
                if (org != null) {
                    // Rows whose parent id reads 0 add nothing, and parengIdSet keeps each parent
                    // once, so two permitted siblings under parent 7 yield one item with id and
                    // value "7".
                    if (org.getLong("parentorg.id") != 0 && !parengIdSet.contains(org.getLong("parentorg.id"))) {
                        parengIdSet.add(org.getLong("parentorg.id"));
                        ComboItem item = new ComboItem();
                        item.setId(String.valueOf(org.getLong("parentorg.id")));
                        item.setValue(String.valueOf(org.getLong("parentorg.id")));
                        item.setCaption(new LocaleString(org.getString("parentorg.name")));
                        combos.add(item);
                    }
                }
            }
        } else {
            // With all-organization permission, every organization of the structure project is
            // offered as itself, without de-duplication.
            DynamicObject[] adminorgDys = AdminOrgStructRepository.getInstance()
                    .queryStructInfoByStruct("adminorg.id,adminorg.name", structDy.getLong("id"), "structlongnumber");
            for (DynamicObject org : adminorgDys) {
                if (org != null) {
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(org.getLong("adminorg.id")));
                    item.setValue(String.valueOf(org.getLong("adminorg.id")));
                    item.setCaption(new LocaleString(org.getString("adminorg.name")));
                    combos.add(item);
                }
            }
        }
        return combos;
    }
}
