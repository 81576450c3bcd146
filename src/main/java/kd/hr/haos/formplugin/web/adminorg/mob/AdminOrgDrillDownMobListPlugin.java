/*
 * Drives a mobile drill-down control for choosing administrative organizations, using the filters
 * of a bill list. setFilter stores the list's filters in the form show parameter. After the bill
 * list binds data, and on every custom event, the matching organizations are reloaded through
 * initAdminOrgDataByFilter and a view object is pushed to the custom control. The navigation bar,
 * navigation target, search text and two paging cursors are kept as strings in the form show
 * parameter's custom params and re-cached after each round trip; the first-entry flag lives in the
 * page cache. Confirm returns the chosen rows to the parent, keyed by id, boid or sourcevid.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.adminorg.models.Pair;
import kd.hr.haos.business.domain.adminorg.service.impl.HRAdOrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.HRAdminOrgStructRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.HAOSDynamicObjectUtil;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.model.customap.AbstractCustomApVO;
import kd.hr.haos.common.model.customap.ResponseData;
import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;
import kd.hr.haos.common.model.customap.drilldownlist.bo.ConfirmBO;
import kd.hr.haos.common.model.customap.drilldownlist.bo.NavigateBO;
import kd.hr.haos.common.model.customap.drilldownlist.bo.NavigationBar;
import kd.hr.haos.common.model.customap.drilldownlist.bo.NextPageBO;
import kd.hr.haos.common.model.customap.drilldownlist.bo.SearchBO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.NavigateVO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.NextPageVO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.SearchVO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.ShowListVO;
import kd.hr.haos.common.util.tree.FindSubTree;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * The collection fields are filled by initAdminOrgDataByFilter, so each entry point calls it
 * before any method that reads them.
 */
public final class AdminOrgDrillDownMobListPlugin extends HRDataBaseMobList {

    private static final Log LOG = LogFactory.getLog(AdminOrgDrillDownMobListPlugin.class);

    /**
     * Key of the custom control that receives every view object through setCustomControl.
     */
    private static final String CONTROL_KEY_DRILL_DOWN_LIST= "kdorgdrildownmoblistap";
    /**
     * Bill list whose filter set and page row count feed the drill-down and search queries.
     */
    private static final String CONTROL_KEY_BILL_LIST= "billlistap";

    private static final String CACHE_KEY_NAVIGATE_ORG = "nagivate_org";
    private static final String CACHE_KEY_NAVIGATE_ORG_LIST = "nagivate_org_list";
    /**
     * Holds "1" when drilling below the single org stored under CACHE_KEY_NAVIGATE_ORG, and "0"
     * when paging through the id list stored under CACHE_KEY_NAVIGATE_ORG_LIST;
     * queryDrillDownNextPage branches on it.
     */
    private static final String CACHE_KEY_NAVIGATE_TYPE = "nagivate_type";
    private static final String CACHE_KEY_NAVIGATE_TYPE_COMMON_ROOT = "1";
    private static final String CACHE_KEY_NAVIGATE_TYPE_NO_COMMON_ROOT = "0";

    private static final String CACHE_KEY_NAVIGATION_BAR = "nagivation_bar";
    private static final String CACHE_KEY_INPUT_STRING = "input_string";
    /**
     * Drill-down and search keep separate "start_limit" strings, so starting a search does not
     * reset the drill-down position.
     */
    private static final String CACHE_KEY_PAGING_DRILL_DOWN = "paging1";
    private static final String CACHE_KEY_PAGING_SEARCH = "paging2";
    /**
     * Holds the list's filters as a JSON list of serialized QFilter strings, written by setFilter
     * and read back by getListDataQFilterList.
     */
    private static final String CACHE_KEY_LIST_FILTER = "qfilter";
    /**
     * Page-cache key, not a custom param, so the first-entry flag is not part of
     * cacheFormShowParameter.
     */
    private static final String CACHE_KEY_FIRST_IN = "is_first_in";

    /**
     * Sent back with each response: "showlist" after the first bind, and "update" once any named
     * custom event arrives.
     */
    private String eventStatus;


    /**
     * Echoed in each response: "init" on the first bind, otherwise the name of the incoming custom
     * event.
     */
    private String eventName;

    /**
     * 查询日期
     */
    private Date searchDate;

    /**
     * boids of every org passing the list filter; they limit the structure query in
     * getFirstInDrillDownData.
     */
    private Set<Long> adminOrgBoIds;

    /**
     * ids of the same orgs; getQFilterList4queryMasterData turns them into the only filter for
     * search, paging and child lookups.
     */
    private Set<Long> adminIds;

    /**
     * Maps id to boid for the filtered rows; when an id repeats, the first row wins.
     */
    private Map<Long, Long> adminIdToBoId;

    /**
     * Built only when queryDate is "0" and returnType is "id", which is the one branch of
     * getSelectedOrg that reads it; it stays null otherwise.
     */
    private Map<Long, Long> sourceVidToBoId;

    /**
     * 管理组织bo and active dy
     */
    private Map<Long, DynamicObject> adminBoIdToDyn;

    /**
     * Sets the hisPage custom param to the version list page before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 设置子页面
        e.getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
    }

    /**
     * Hooks afterBindData4BillList so the drill-down control is rebuilt each time the bill list
     * binds data.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl(CONTROL_KEY_BILL_LIST);
        billList.addAfterBindDataListener(this::afterBindData4BillList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(CONTROL_KEY_BILL_LIST);
        billList.addAfterBindDataListener(this::afterBindData4BillList);
    }

    /**
     * The block runs once per page: isFirstIn reads the page-cache flag that markAlreadyIn sets,
     * so later binds keep the current bar and paging.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (isFirstIn()) {
            // 完成一些初始参数的缓存
            initNavigateBar();
            initPaging4DrillDown();
            // 初始化数据
            eventStatus = "showlist";
            eventName = "init";
            // Persists the custom params just written so later requests see them.
            getView().cacheFormShowParameter();
            markAlreadyIn();
        }
    }

    /**
     * Every bind rebuilds the whole first screen, then saves the navigate state it cached along
     * the way.
     */
    private void afterBindData4BillList(AfterBindDataEvent afterBindDataEvent) {
        initListData();
        getView().cacheFormShowParameter();
    }

    /**
     * Makes the bill list use AdminOrgDDMobListProvider as its data provider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new AdminOrgDDMobListProvider());
    }

    /**
     * Collects every filter group the list framework passes, including the single data-permission
     * and main-org filters. It must run before initAdminOrgDataByFilter, which otherwise reads an
     * empty filter list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> list = new ArrayList<>();
        list.addAll(e.getQFilters());
        list.addAll(e.getCustomQFilters());
        list.addAll(e.getDataPermQFilters());
        list.addAll(e.getMergeQFilters());
        list.addAll(e.getBasedataCoreQFilters());
        list.add(e.getSpecialDataPermQFilter());
        list.add(e.getMainOrgQFilter());
        // The single special-permission and main-org filters may be absent, so nulls are dropped
        // before serializing.
        list.removeIf(Objects::isNull);

        // 缓存过滤条件, 供后续查询全部的行政组织数据
        cacheListFilterList(list);
    }

    /**
     * Loads every admin org row matching the cached list filter and rebuilds the id, boid and row
     * lookups from it. It also fixes searchDate, falling back to the current date when queryBsed
     * is missing or unparseable.
     */
    private void initAdminOrgDataByFilter() {
        // 获取过滤条件
        List<QFilter> listDataQFilterList = getListDataQFilterList();
        //查询出来所有的管理组织
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject[] adminOrgs = adminOrgHelper.queryOriginalArray("id, name, number, boid, sourcevid",
                QFilterHelper.convert2Array(listDataQFilterList));
        adminOrgBoIds = Arrays.stream(adminOrgs)
                .map(adminOrg -> adminOrg.getLong("boid"))
                .collect(Collectors.toSet());

        adminIds = Arrays.stream(adminOrgs)
                .map(adminOrg -> adminOrg.getLong("id"))
                .collect(Collectors.toSet());

        // Each toMap keeps the first value for a repeated key, so duplicate ids or boids never
        // throw.
        adminIdToBoId = Arrays.stream(adminOrgs)
                .collect(Collectors.toMap(
                                adminOrg -> adminOrg.getLong("id"),
                                adminOrg -> adminOrg.getLong("boid"),
                                (v1, v2) -> v1
                        )
                );

        adminBoIdToDyn = Arrays.stream(adminOrgs)
                .collect(
                        Collectors.toMap(
                                adminOrg -> adminOrg.getLong("boid"),
                                adminOrg -> adminOrg,
                                (v1, v2) -> v1
                        )
                );


        // searchDate sets the structure date window and the company name lookup in
        // packageLongName.
        searchDate = getDateFromParam();
        if (searchDate == null) {
            searchDate = HRDateTimeUtils.getNowDate();
        }

        // 增加版本号构建
        String queryDate = (String)getView().getFormShowParameter().getCustomParam("queryDate");
        String returnType = (String)getView().getFormShowParameter().getCustomParam("returnType");
        // Example: a row with id 10, boid 7 and sourcevid 3 maps 3 to 7, so getSelectedOrg can
        // turn a sourcevid from the parent back into a boid.
        if ("0".equals(queryDate) && "id".equals(returnType)) {
            // 创建管理组织源数据id和boid的映射
            sourceVidToBoId = Arrays.stream(adminOrgs)
                    .collect(Collectors.toMap(
                            adminOrg -> adminOrg.getLong("sourcevid"),
                            adminOrg -> adminOrg.getLong("boid"),
                            (v1, v2) -> v1
                    ));
        }

    }

    /**
     * Accepts a Date, truncated through truncateDate, or a "yyyy-MM-dd" string under queryBsed;
     * any other type or a failed parse yields null.
     */
    private Date getDateFromParam() {
        Date bsed = null;
        Object customDate = getView().getFormShowParameter().getCustomParam("queryBsed");
        if (customDate instanceof Date) {
            bsed = HRDateTimeUtils.truncateDate((Date) customDate);
        } else if (customDate instanceof String) {
            try {
                bsed = HRDateTimeUtils.parseDate(customDate.toString(), "yyyy-MM-dd");
            } catch (ParseException ignored) {}
        }
        return bsed;
    }


    /**
     * The org data is reloaded before dispatch because the lookups are instance fields. An unknown
     * event name still reloads and re-caches but sends nothing to the control.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        if (eventName == null) {
            return;
        }
        this.eventName = eventName;
        this.eventStatus = "update";
        initAdminOrgDataByFilter();
        // 根据事件参数不同, 调用不同的处理方法
        switch (eventName) {
            case "navigate":
                // 导航事件
                NavigateBO navigateBO = SerializationUtils.fromJsonString(e.getEventArgs(), NavigateBO.class);
                // An orgId equal to the default bar entry id, -1, counts as a return to the start,
                // so navigate rebuilds the first screen and resets the bar.
                if (HRStringUtils.equals(navigateBO.getOrgId(), String.valueOf(this.getDefaultNavigateOrg().getId()))) {
                    navigateBO.setInit(true);
                }
                navigate(navigateBO);
                break;
            case "search":
                // 查询事件
                SearchBO searchBO = SerializationUtils.fromJsonString(e.getEventArgs(), SearchBO.class);
                search(searchBO);
                break;
            case "nextPage":
                // 分页下一页事件
                NextPageBO nextPageBO = new NextPageBO();
                nextPageBO.setType("drillDown");
                nextPage(nextPageBO);
                break;
            case "searchNextPage":
                // 分页查询的下一页
                NextPageBO searchNextPage = new NextPageBO();
                searchNextPage.setType("search");
                nextPage(searchNextPage);
                break;
            case "confirm":
                // Arguments are a JSON list of id strings. Collecting them into a set drops
                // duplicates, and an empty list makes confirm set the clear flag.
                List<?> selectedIdList = SerializationUtils.fromJsonStringToList(e.getEventArgs(), String.class);
                Set<Long> selectedIdSet = selectedIdList.stream()
                        .map(id -> Long.parseLong(id.toString()))
                        .collect(Collectors.toSet());
                ConfirmBO confirmBO = new ConfirmBO();
                confirmBO.setSelectedOrg(selectedIdSet);
                confirm(confirmBO);
                break;
            default:
                break;
        }
        // Saves whatever custom params the handler changed.
        getView().cacheFormShowParameter();
    }

    /**
     * Builds the first screen: the first-level orgs with company long names, the orgs the caller
     * already selected, and the cached navigation bar, all sent in one ShowListVO.
     */
    private void initListData() {
        initAdminOrgDataByFilter();
        List<OrgModel> org = getFirstInDrillDownData();
        DynamicObject[] selectedOrgDy = getSelectedOrg();
        // Selected orgs get only name and id; long names are filled for the browse list alone.
        List<OrgModel> selectedOrg = Arrays.stream(selectedOrgDy).map(dy -> new OrgModel(dy.getString("name"), dy.getLong("id")))
                .collect(Collectors.toList());
        this.packageLongName(org);
        ShowListVO showListVO = new ShowListVO();
        showListVO.setMultiSelect(this.isMultiSelect());
        showListVO.setSelectedCount(selectedOrg.size());
        showListVO.setSelectedOrg(selectedOrg);
        showListVO.setOrg(org);
        showListVO.setNavigationBar(this.getNavigateBar().getOrg());
        setCustomControl(showListVO);
    }


    /**
     * 新的行政组织分页交互
     */
    private void nextPage(NextPageBO nextPageBO) {
        // Advances the cursor named by the type, reruns the matching query and sends only the new
        // rows. Drill-down rows also get hasSub; search rows do not.
        DynamicObject[] adminOrgs = null;
        switch (nextPageBO.getType()) {
            case "search":
                updatePaging4Search();
                adminOrgs = querySearchNextPage();
                break;
            case "drillDown":
                updatePaging4DrillDown();
                adminOrgs = queryDrillDownNextPage();
                break;
            default:
                break;
        }
        List<OrgModel> orgModelList = Arrays.stream(adminOrgs)
                .map(dy -> {
                    OrgModel orgModel = new OrgModel();
                    orgModel.setId(dy.getLong("id"));
                    orgModel.setName(dy.getString("name"));
                    orgModel.setNumber(dy.getString("number"));
                    return orgModel;
                })
                .collect(Collectors.toList());
        // queryHasSub is asked about the rows' boids and keys its result by parent, and each row
        // looks itself up through its boid. An id outside the filtered orgs falls back to boid 0
        // and gets false.
        if ("drillDown".equals(nextPageBO.getType())) {
            // 构建hasSub
            Map<Long, Boolean> orgVsHasSub = queryHasSub(
                    Arrays.stream(adminOrgs).map(dy -> dy.getLong("boid")).collect(Collectors.toList())
            );
            orgModelList.forEach(
                    orgModel -> {
                        long id = orgModel.getId();
                        // 查询出他的BoId
                        long boId = adminIdToBoId.getOrDefault(id, 0L);
                        orgModel.setHasSub(orgVsHasSub.getOrDefault(boId, false));
                    }
            );
        }
        this.packageLongName(orgModelList);
        NextPageVO nextPageVO = new NextPageVO();
        nextPageVO.setOrg(orgModelList);
        setCustomControl(nextPageVO);
    }

    /**
     * Every navigation restarts drill-down paging at zero. The init path recomputes the first
     * screen and resets the bar. Otherwise the tapped org becomes the navigate target with type
     * "1", the first page of its children is loaded, and the bar is trimmed or extended.
     */
    private void navigate(NavigateBO navigateBO) {
        // 初始化首页分页参数
        initPaging4DrillDown();
        List<OrgModel> orgModelList;
        if (navigateBO.isInit()) {
            // 第一次进入的request
            orgModelList = getFirstInDrillDownData();
            // 首次进入, 重新将vo初始化
            initNavigateBar();
        } else {
            // 后续交互, 每一次导航都需要缓存一次默认导航组织
            cacheNavigateOrg(navigateBO.getOrgId());
            DynamicObject[] nextPageData = queryDrillDownNextPage();
            orgModelList = packageDrillDownModel(nextPageData);
            // updateNavigationBar changes this copy and re-caches it; the bar is read again below
            // so both paths send the cached state.
            NavigationBar navigateBar = getNavigateBar();
            updateNavigationBar(navigateBO, navigateBar);
        }
        this.packageLongName(orgModelList);
        NavigationBar navigateBar = getNavigateBar();
        NavigateVO navigateVO = new NavigateVO();
        navigateVO.setNavigationBar(navigateBar.getOrg());
        navigateVO.setOrg(orgModelList);
        this.setCustomControl(navigateVO);
    }

    /**
     * Resets search paging and caches the input text so searchNextPage can rerun the same query at
     * the next cursor. requestNumber is echoed back unchanged.
     */
    private void search(SearchBO searchBO) {
        // 初始化搜索分页
        initPaging4Search();
        // 缓存搜索输入条件
        cacheInputString(searchBO.getInputStr());
        DynamicObject[] adminOrgs = this.querySearchData();
        List<OrgModel> orgModelList = Arrays.stream(adminOrgs)
                .map(dy -> {
                    OrgModel orgModel = new OrgModel();
                    orgModel.setId(dy.getLong("id"));
                    orgModel.setName(dy.getString("name"));
                    orgModel.setNumber(dy.getString("number"));
                    return orgModel;
                })
                .collect(Collectors.toList());

        this.packageLongName(orgModelList);
        SearchVO searchVO = new SearchVO();
        searchVO.setOrg(orgModelList);
        searchVO.setRequestNumber(searchBO.getRequestNumber());
        this.setCustomControl(searchVO);
    }

    /**
     * Each id becomes a selected row marked true. The view closes right after handing the
     * collection to the parent.
     */
    private void confirm(ConfirmBO confirmBO) {
        ListSelectedRowCollection listSelectedRows = confirmBO.getSelectedOrg().stream().map(id -> new ListSelectedRow(id, true))
                .collect(Collectors.toCollection(ListSelectedRowCollection::new));
        // 如果 返回的select为空的话, 需要设置成清除数据标识
        if (listSelectedRows.size() == 0) {
            // With nothing chosen, an empty collection with the clear flag set is returned
            // instead.
            listSelectedRows.setClearFlag(true);
        } else {
            // 存在选中数据的情况下, 需要通过参数首先判断是否存在转换
            resetSelectedRowsBeforeClosed(listSelectedRows);
        }
        getView().returnDataToParent(listSelectedRows);
        getView().close();
    }

    /**
     * 根据主动生效和被动生效参数, 确定返回id还是boid
     * @param selectedRows 原始对象
     */
    private void resetSelectedRowsBeforeClosed(ListSelectedRowCollection selectedRows) {
        // Re-keys rows by the queryDate and returnType pair. "0" with "boid" and "1" with "id"
        // return unchanged; "0" with "id" swaps each id for its sourcevid, and "1" with "boid"
        // swaps it for its boid. Other values query but change nothing.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String queryDate = (String)customParams.get("queryDate");
        String returnType = (String)customParams.get("returnType");
        // 1. 如果主动生效, 并且返回对象是boid, 直接返回
        if ("0".equals(queryDate) && "boid".equals(returnType)) {
            return;
        }
        // 2. 如果被动生效, 并且返回对象是id, 直接返回
        if ("1".equals(queryDate) && "id".equals(returnType)) {
            return;
        }
        // 3. 其他情况, 需要查询出对应数据后重新设置主键
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        // One query fetches boid and sourcevid for all selected ids; the map keeps the first row
        // per id.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),
                "boid, id, sourcevid", new QFilter("id", "in", primaryKeyValues).toArray());

        Map<Long, DynamicObject> idToAdminOrg = dynamicObjects.stream().collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                Function.identity(),
                (v1, v2) -> v1
        ));

        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            if ("0".equals(queryDate) && "id".equals(returnType)) {
                // Example: selected id 10, whose row has sourcevid 3, is returned as 3.
                selectedRow.setPrimaryKeyValue(idToAdminOrg.get((Long)primaryKeyValue).getLong("sourcevid")); // 将id设置成sourcevid
                continue;
            }
            if ("1".equals(queryDate) && "boid".equals(returnType)) {
                selectedRow.setPrimaryKeyValue(idToAdminOrg.get((Long)primaryKeyValue).getLong("boid")); // 将id设置成boid
            }
        }
    }

    /**
     * Loads structure rows for the filtered orgs that are valid on searchDate, optionally capped
     * by query_level, and lets FindSubTree pick the first level from a child-to-parent map. A
     * single first-level entry starts the drill-down under the common root; several are paged
     * directly. Either way it caches the navigate target and type that queryDrillDownNextPage
     * reads next.
     */
    private List<OrgModel> getFirstInDrillDownData() {
        //  查询组织结构
        List<QFilter> structFilterList = new ArrayList<>();
        // 组织结构默认条件
        structFilterList.add(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // 增加管理组织过滤
        structFilterList.add(new QFilter("adminorg.id", "in", adminOrgBoIds));
        // 增加日期过滤
        structFilterList.add(new QFilter("startdate", "<=", searchDate)
                .and(new QFilter("enddate", ">=", searchDate)));
        //  增加级次过滤
        addLevelFilter4QueryStruct(structFilterList);
        // 构造一个所有的树结构, 用于构造树结构
        DynamicObject[] structDys = HRAdminOrgStructRepository.getInstance().queryOriginal(
                "id, adminorg.id, parentorg.id, structlongnumber, isroot",
                QFilterHelper.convert2Array(structFilterList)
        );
        // 创建树结构
        Map<Long, Long> orgVsParentOrg = Arrays.stream(structDys)
                .collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"),
                        struct -> struct.getLong("parentorg.id"),
                        (v1, v2) -> v1));
        // Both maps are keyed by the adminorg.id of the structure row, which holds boids, matching
        // the adminorg.id filter above.
        Map<Long, DynamicObject> orgVsStruct = Arrays.stream(structDys)
                .collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"),
                        struct -> struct,
                        (v1, v2) -> v1));
        FindSubTree<DynamicObject> dynamicObjectFindSubTree =  new FindSubTree<>(
                orgVsParentOrg, orgVsStruct);
        List<DynamicObject> firstLevelStructList = dynamicObjectFindSubTree.levelFirstLevel();
        // 判断是否只有一个层级
        if (firstLevelStructList.size() == 1) {
            // 一个组织返回的结果一般包含一个父组织，即公共父组织
            // 此处获取公共根组织
            CommonRootResult commonRootResult = this.queryCommonRoot(structDys);
            // 包装commonRoot
            DynamicObject commonRoot = commonRootResult.commonRoot;
            // The model uses the root row's id, the value navigate later compares and caches.
            OrgModel rootOrgModel = new OrgModel(commonRoot.getString("name"), commonRoot.getLong("id"));
            // 写入缓存key值为公共自定义根组织
            this.cacheNavigateOrg(commonRoot.getString("id"));
            // Caching the root id set the navigate type to "1", so this query returns one page of
            // the root's direct children.
            DynamicObject[] nextPageOrg = queryDrillDownNextPage();
            List<OrgModel> org = this.packageDrillDownModel(nextPageOrg);
            // 如果有权限
            if (commonRootResult.permission) {
                // The root is added only when queryCommonRoot reports permission; the placeholder
                // root with id -1 never is.
                org.add(0, rootOrgModel);
            }
            return org;
        } else {
            // 首次获取的数据
            List<Long> adminOrgBoIdList = firstLevelStructList
                    .stream().map(struct -> struct.getLong("adminorg.id")).collect(Collectors.toList());
            // Structure rows carry boids, but the first-level page filters on id, so each boid is
            // mapped through adminBoIdToDyn; boids without a loaded row are skipped.
            List<Long> adminOrgIdList = new ArrayList<>();
            adminOrgBoIdList.forEach(boid -> {
                DynamicObject dyn = adminBoIdToDyn.get(boid);
                if (dyn != null) {
                    adminOrgIdList.add(dyn.getLong("id"));
                }
            });
            this.cacheNavigateOrgList(adminOrgIdList);
            // 查询首层组织的分页数据
            DynamicObject[] nextPageOrg = queryDrillDownNextPage();
            return this.packageDrillDownModel(nextPageOrg);
        }
    }

    /**
     * 通过组织树结构查询公共根组织
     * @param structDys 组织树结构
     */
    private CommonRootResult queryCommonRoot(DynamicObject[] structDys) {
        // TreeTemplateHelper supplies the structure long number of the common parent. If a
        // structure row carries that number, the root is the loaded row for its boid, and
        // permission is true when any structure row has the root's boid. If no row carries it, the
        // result is a placeholder with id -1 and no permission.
        String parentOrgStructLongNumber = TreeTemplateHelper.getParentOrgStructLongNumberByOrgArray(structDys);
        // 获取根虚拟对象
        Optional<DynamicObject> rootStructOpt = Arrays.stream(structDys).filter(structDy -> HRStringUtils.equals(structDy.getString("structlongnumber"), parentOrgStructLongNumber))
                .findAny();
        // 获取commonRoot和权限
        CommonRootResult commonRootResult = null;
        if (rootStructOpt.isPresent()) {
            DynamicObject commonRootStruct = rootStructOpt.get();
            long adminOrgBoId = commonRootStruct.getLong("adminorg.id");
            DynamicObject commonRoot = adminBoIdToDyn.get(adminOrgBoId);
            commonRootResult = new CommonRootResult();
            commonRootResult.commonRoot = commonRoot;
            commonRootResult.permission = Arrays.stream(structDys).anyMatch(structDy ->
                    structDy.getLong("adminorg.id") == commonRoot.getLong("boid")
            );
        } else {
            // 不存在公共根结构时, 构造一个虚拟根组织
            commonRootResult = new CommonRootResult();
            DynamicObject adOrgDy = HRAdOrgRepository.getInstance().genEmptyDy(
                    Arrays.asList("id" ,"name" ,"boid"));
            adOrgDy.set("id", -1);
            commonRootResult.commonRoot = adOrgDy;
            commonRootResult.permission = false;
        }
        return commonRootResult;
    }

    /**
     * When present, query_level must parse as an int. It caps the structure level inclusively, so
     * 2 keeps levels 1 and 2.
     */
    private void addLevelFilter4QueryStruct(List<QFilter> structFilterList) {
        Object levelCustomParam = getView().getFormShowParameter().getCustomParam("query_level");
        if (levelCustomParam != null) {
            int level = Integer.parseInt(levelCustomParam.toString());
            structFilterList.add(new QFilter("level", "<=", level));
        }
    }

    /**
     * Turns page rows into OrgModels and marks a row as having children when queryHasSub finds a
     * child whose parent is that row's boid.
     */
    private List<OrgModel> packageDrillDownModel(DynamicObject[] nextPageData) {
        List<OrgModel> orgModelList = Arrays.stream(nextPageData)
                .map(dy -> {
                    OrgModel orgModel = new OrgModel(dy.getString("name"), dy.getLong("id"));
                    orgModel.setNumber(dy.getString("number"));
                    return orgModel;
                })
                .collect(Collectors.toList());

        // 构建hasSub
        Map<Long, Boolean> orgVsHasSub = queryHasSub(Arrays.stream(nextPageData)
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toList()));
        orgModelList.forEach(
                orgModel -> {
                    long id = orgModel.getId();
                    // 查询出他的BoId
                    long boId = adminIdToBoId.getOrDefault(id, 0L);
                    orgModel.setHasSub(orgVsHasSub.getOrDefault(boId, false));
                }
        );
        return orgModelList;
    }

    /**
     * Resets the bar to a single default entry, id -1, and caches it.
     */
    private void initNavigateBar() {
        NavigationBar navigationBar = new NavigationBar();
        navigationBar.setOrg(new ArrayList<>());
        navigationBar.getOrg().add(this.getDefaultNavigateOrg());
        this.cacheNavigateBar(navigationBar);
    }

    /**
     * Finds what the caller already chose: the list show parameter's selected rows, or else the
     * parent view's field named by the close callback's control key (multi-select reads
     * fbasedataid_id of each entry). Each value is turned into a boid per returnType and queryDate
     * and resolved to a loaded row; values matching no filtered row are dropped.
     */
    private DynamicObject[] getSelectedOrg() {
        //获取表单数据 -> 组织在其中
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        LOG.info("getSelectedOrg_formShowParameter: {}", formShowParameter);
        List<Long> selectedOrg;
        //获取组织列表所选数据
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)formShowParameter;
            ListSelectedRowCollection listSelectedRows = listShowParameter.getListSelectedRowCollection();
            if (listSelectedRows != null && !listSelectedRows.isEmpty()) {
                LOG.info("getSelectedOrg_listSelectedRows: {}", listSelectedRows);
                selectedOrg = listSelectedRows.stream()
                        .filter(Objects::nonNull).map(ListSelectedRow::getPrimaryKeyValue)
                        .map(String::valueOf).map(Long::parseLong).collect(Collectors.toList());
            } else {
                selectedOrg = Lists.newArrayListWithExpectedSize(0);
            }
        } else {
            // Outside a list show parameter, a missing parent view, data entity, control key or
            // property yields an empty array.
            IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            if (parentView == null) {
                return new DynamicObject[0];
            }
            DynamicObject parentDataEntity = parentView.getModel().getDataEntity();
            String controlKey = getView().getFormShowParameter().getCloseCallBack().getControlKey();
            if (parentDataEntity == null || controlKey == null) {
                return new DynamicObject[0];
            }
            if (!parentDataEntity.getDynamicObjectType().getProperties().containsKey(controlKey)) {
                return new DynamicObject[0];
            }
            if (isMultiSelect()) {
                //多选
                DynamicObjectCollection targetMultiBaseData = parentDataEntity.getDynamicObjectCollection(controlKey);
                if (CollectionUtils.isEmpty(targetMultiBaseData)) {
                    selectedOrg = Lists.newArrayListWithExpectedSize(0);
                } else {
                    selectedOrg = targetMultiBaseData.stream()
                            .map(dyn -> dyn.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                }
            } else {
                //单选
                DynamicObject targetBaseData = parentDataEntity.getDynamicObject(controlKey);
                if (targetBaseData == null) {
                    selectedOrg = Lists.newArrayListWithExpectedSize(0);
                } else {
                    selectedOrg = Collections.singletonList(HAOSDynamicObjectUtil.smartGetId(targetBaseData));
                }
            }
        }
        // 获取查询参数
        String queryDate = (String) getView().getFormShowParameter().getCustomParam("queryDate");
        String returnType = (String) getView().getFormShowParameter().getCustomParam("returnType");

        // 如果不是初始数据, 需要将其filter出来
        List<DynamicObject> selectedOrgList = new ArrayList<>();
        for (Long selectAdmin : selectedOrg) {
            long id = 0;
            long sourceVid = 0;
            long boid = 0;
            // Example: with returnType "id" and queryDate "1", value 10 with boid 7 goes through
            // adminIdToBoId to 7 and then to the row stored under 7. Any other returnType leaves
            // boid 0.
            if ("boid".equals(returnType)) {
                boid = selectAdmin;
            } else if ("id".equals(returnType)) {
                if ("0".equals(queryDate)) {
                    // 获取主动生效的id
                    sourceVid = selectAdmin;
                    boid = this.sourceVidToBoId.getOrDefault(sourceVid, 0L);
                } else if ("1".equals(queryDate)) {
                    id = selectAdmin;
                    boid = this.adminIdToBoId.getOrDefault(id, 0L);
                }
            }
            DynamicObject adminDyn = this.adminBoIdToDyn.get(boid);
            if (adminDyn != null) {
                selectedOrgList.add(adminDyn);
            }
        }
        return selectedOrgList.toArray(new DynamicObject[0]);
    }

    /**
     * 返回组织查询的默认跟组织
     */
    private OrgModel getDefaultNavigateOrg() {
        // id -1 marks the start of the bar; customEvent compares incoming orgIds with it to detect
        // a return to the start.
        OrgModel orgModel = new OrgModel();
        orgModel.setId(-1L);
        orgModel.setName(ResManager.loadKDString("选择组织", "AdminOrgDrillDownMobListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
        return orgModel;
    }

    /**
     * Handles non-init navigation in practice, since navigate calls it only on that path; the
     * result is always re-cached.
     */
    private void updateNavigationBar(NavigateBO navigateBO, NavigationBar navigateBar) {
        // 先判断是否需要更新,主要是先判断导航条是不是存在这个元素
        if (navigateBO.isInit()) {
            navigateBar.setOrg(Collections.singletonList(this.getDefaultNavigateOrg()));
        } else {
            long navigateOrgId = Long.parseLong(navigateBO.getOrgId());
            List<OrgModel> navigateBarOrgList = navigateBar.getOrg();
            Optional<Long> barHasNavigateIdOpt = navigateBarOrgList.stream()
                    .map(OrgModel::getId)
                    .filter(id -> id == navigateOrgId)
                    .findAny();
            if (barHasNavigateIdOpt.isPresent()) {

                // Pops from the tail until the tapped org is last. Example: bar [-1, A, B, C] with
                // A tapped gives [-1, A]; the loop ends because A is known to be present.
                while (!navigateBarOrgList.isEmpty()
                        && navigateBarOrgList.get(navigateBarOrgList.size() - 1).getId() != navigateOrgId) {
                    // 删除最后一个
                    navigateBarOrgList.remove(navigateBarOrgList.size() - 1);
                }
            } else {
                // An org not yet on the bar is appended with its name read by primary key, so [-1,
                // A] with D tapped gives [-1, A, D].
                OrgModel navigateOrgModel = new OrgModel();
                navigateOrgModel.setId(navigateOrgId);
                navigateOrgModel.setName(queryOrgNameByOrgPk(navigateOrgId));
                navigateBarOrgList.add(navigateOrgModel);
            }

        }
        cacheNavigateBar(navigateBar);
    }

    /**
     * Queries children of the given parents within the filtered ids and groups them by parent id.
     * Only parents with at least one child appear, always mapped to true, so callers default to
     * false.
     */
    private Map<Long, Boolean> queryHasSub(List<Long> orgIdList) {
        List<QFilter> listDataQFilterList = this.getQFilterList4queryMasterData();
        DynamicObject[] adminOrgs = HRAdOrgRepository.getInstance().queryOriginalAdminOrgByParent(
                "id, parentorg.id", orgIdList, listDataQFilterList
        );
        return Arrays.stream(adminOrgs)
                .collect(
                        Collectors.groupingBy(
                                org -> org.getLong("parentorg.id"),
                                Collectors.mapping(dy -> true, Collectors.reducing(true, (b, b2) -> true))
                        )
                );
    }

    /**
     * Matches the cached input against name or number within the filtered ids, ordered by sort
     * code, at the current search cursor.
     */
    private DynamicObject[] querySearchData() {
        String inputString = getInputString();
        Pair<Integer, Integer> paging = getPaging4Search();
        List<QFilter> listDataQFilterList = this.getQFilterList4queryMasterData();
        return HRAdOrgRepository.getInstance()
                .loadQueryEntityByNameOrNumberOrderBySortCode(
                        "id, name, number",
                        inputString,
                        listDataQFilterList,
                        paging.getKey(), paging.getValue()
                );
    }

    /**
     * Type "1" loads one level below the cached navigate org after converting its id to a boid;
     * any other type pages the cached first-level id list. Both order by index and use the
     * drill-down cursor.
     */
    private DynamicObject[] queryDrillDownNextPage() {
        if (CACHE_KEY_NAVIGATE_TYPE_COMMON_ROOT.equals(this.getNavigateType())) {  // 指定的查询组织
            long navigateOrg = this.getNavigateOrg();
            // A navigate org outside the filtered ids, such as the placeholder root -1, falls back
            // to boid 0.
            long navigateOrgBoId = this.adminIdToBoId.getOrDefault(navigateOrg, 0L);
            List<QFilter> listDataQFilterList = this.getQFilterList4queryMasterData();
            Pair<Integer, Integer> startVsLimit = getPaging4DrillDown();
            return HRAdOrgRepository.getInstance()
                    .loadAdminOrgByOneLevel(
                            "id, name, number, boid",
                            navigateOrgBoId,
                            listDataQFilterList,
                            "index", // 根据顺序
                            startVsLimit.getKey(),
                            startVsLimit.getValue()
                    );
        } else {  // 默认的查询组织
            List<Long> navigateOrgList = getNavigateOrgList();
            return this.queryFirstLevelNextPage(navigateOrgList);
        }
    }

    /**
     * Filters only on the given ids. getFirstInDrillDownData builds this list from rows already in
     * the filtered set.
     */
    private DynamicObject[] queryFirstLevelNextPage(List<Long> adminOrgList) {
        Pair<Integer, Integer> startVsLimit = getPaging4DrillDown();
        List<QFilter> listDataQFilterList = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "in", adminOrgList);
        listDataQFilterList.add(idFilter);
        return HRAdOrgRepository.getInstance()
                .loadAdminOrg(
                        "id, name, number, boid",
                        listDataQFilterList,
                        "index", // 根据顺序
                        startVsLimit.getKey(),
                        startVsLimit.getValue()
                );
    }

    /**
     * Same query as querySearchData, run after updatePaging4Search has moved the cursor.
     */
    private DynamicObject[] querySearchNextPage() {
        String inputString = getInputString();
        Pair<Integer, Integer> startVsLimit = getPaging4Search();
        List<QFilter> listDataQFilterList = this.getQFilterList4queryMasterData();
        return HRAdOrgRepository.getInstance()
                .loadQueryEntityByNameOrNumberOrderBySortCode(
                        "id, name, number",
                        inputString,
                        listDataQFilterList,
                        startVsLimit.getKey(),
                        startVsLimit.getValue()
                );
    }

    /**
     * The filtered ids from initAdminOrgDataByFilter become the only filter, which keeps every
     * secondary query inside the list's filter result.
     */
    private List<QFilter> getQFilterList4queryMasterData() {
        List<QFilter> listDataQFilterList = new ArrayList<>();
        listDataQFilterList.add(new QFilter("id", "in", adminIds));
        return listDataQFilterList;
    }

    private String queryOrgNameByOrgPk(long id) {
        DynamicObject org = HRAdOrgRepository.getInstance().queryOriginalOneByPk("name", id);
        return org.getString("name");
    }

    /**
     * Fills each model's longName with its company's name. ids map to belongcompany boids, and
     * company rows in the same entity that are valid on searchDate, with datastatus "0" or "1" and
     * iscurrentversion "0", supply the names. A missing link leaves an empty string.
     */
    private void packageLongName(List<OrgModel> orgModelList) {
        List<Long> idList = orgModelList.stream()
                .map(OrgModel::getId)
                .collect(Collectors.toList());
        DynamicObject[] adOrgDys = HRAdOrgRepository.getInstance().queryOriginalByPks(
                "id, belongcompany.id", idList
        );
        Map<Long, Long> idVsBelongcompanyId = Arrays.stream(adOrgDys).collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy.getLong("belongcompany.id"),
                (v1, v2) -> v1
        ));
        Set<Long> belongcompanyIds = Arrays.stream(adOrgDys)
                .map(dy -> dy.getLong("belongcompany.id"))
                .collect(Collectors.toSet());

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter qFilter = new QFilter("boid", "in", belongcompanyIds);
        // The effective-date window is inclusive on both ends: bsed on or before searchDate and
        // bsled on or after it.
        qFilter.and(new QFilter("bsed", "<=", searchDate)
                .and(new QFilter("bsled", ">=", searchDate)
                ));
        qFilter.and(new QFilter("datastatus", "in", new String[]{"0","1"}));
        qFilter.and(new QFilter("iscurrentversion", "=", "0"));
        DynamicObject[] companyDys = hrBaseServiceHelper.load( "boid,name", new QFilter[] { qFilter});
        Map<Long, String> companyBoIdToNameMap = Arrays.stream(companyDys)
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        dy -> dy.getString("name"),
                        (v1, v2) -> v1
                ));
        for (OrgModel orgModel : orgModelList) {
            long id = orgModel.getId();
            long belongCompanyId = idVsBelongcompanyId.getOrDefault(id, 0L);
            String companyName = companyBoIdToNameMap.getOrDefault(belongCompanyId, "");
            orgModel.setLongName(companyName);
        }
    }

    /**
     * Custom params carry strings, so each QFilter goes through toSerializedString inside a JSON
     * list.
     */
    private void cacheListFilterList(List<QFilter> qFilterList) {
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_LIST_FILTER,
                SerializationUtils.toJsonString(qFilterList.stream().map(QFilter::toSerializedString).collect(Collectors.toList())));
    }

    /**
     * Reverses cacheListFilterList, and returns an empty list when setFilter has not stored
     * anything.
     */
    private List<QFilter> getListDataQFilterList() {
        String filterStr = (String) getView().getFormShowParameter().getCustomParam(CACHE_KEY_LIST_FILTER);
        if (HRStringUtils.isNotEmpty(filterStr)) {
            List<?> serializedFilters = SerializationUtils.fromJsonStringToList(filterStr, String.class);
            return serializedFilters.stream().map(serializedFilter ->  QFilter.fromSerializedString(serializedFilter.toString())).collect(Collectors.toList());
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * Expects a bar already cached by initNavigateBar or updateNavigationBar.
     */
    private NavigationBar getNavigateBar() {
        return SerializationUtils.fromJsonString(
                (String)getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATION_BAR), NavigationBar.class
        );
    }

    private void cacheNavigateBar(NavigationBar navigateBar) {
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATION_BAR,
                SerializationUtils.toJsonString(navigateBar));
    }

    /**
     * Returns 0 when no navigate org is cached.
     */
    private long getNavigateOrg() {
        String navigateOrgId = (String)getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATE_ORG);
        if (HRStringUtils.isNotEmpty(navigateOrgId)) {
            return Long.parseLong(navigateOrgId);
        }
        return 0L;
    }

    /**
     * Storing a single navigate org also switches the type to "1".
     */
    private void cacheNavigateOrg(String orgId) {
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATE_ORG, orgId);
        cacheNavigateType(CACHE_KEY_NAVIGATE_TYPE_COMMON_ROOT);
    }

    /**
     * Storing the first-level list switches the type to "0", so the next drill-down query pages
     * this list.
     */
    private void cacheNavigateOrgList(List<Long> orgList) {
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATE_ORG_LIST,SerializationUtils.toJsonString(orgList));
        cacheNavigateType(CACHE_KEY_NAVIGATE_TYPE_NO_COMMON_ROOT);
    }

    private List<Long> getNavigateOrgList() {
        String orgListJson = (String)getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATE_ORG_LIST);
        if (HRStringUtils.isNotEmpty(orgListJson)) {
            return SerializationUtils.fromJsonStringToList(orgListJson, Long.class);
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * 缓存当前导航类型
     */
    private void cacheNavigateType(String type) {
        // Both cache methods call this, so the type always matches the last target stored.
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATE_TYPE, type);
    }
    
    private String getNavigateType() {
        return ((String)getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATE_TYPE));
    }

    private void cacheInputString(String inputString) {
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_INPUT_STRING, inputString);
    }

    private String getInputString() {
        return (String) getView().getFormShowParameter().getCustomParam(CACHE_KEY_INPUT_STRING);
    }

    /**
     * Restarts drill-down paging at 0, with the bill list's page row count as the limit.
     */
    private void initPaging4DrillDown() {
        cachePagingParam4DrillDown(0, ((BillList)getControl(CONTROL_KEY_BILL_LIST)).getPageRow());
    }

    /**
     * Example: a cached "2_20" becomes "3_20"; the limit never changes after the init call.
     */
    private void updatePaging4DrillDown() {
        Pair<Integer, Integer> paging = getPaging4DrillDown();
        cachePagingParam4DrillDown(paging.getKey() + 1, paging.getValue());
    }

    private void cachePagingParam4DrillDown(int start, int limit) {
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_PAGING_DRILL_DOWN, String.format("%s_%s", start, limit));
    }

    /**
     * 获取当前drillDown的分页条件
     * @return 返回分页条件key-start, value-limit
     */
    private Pair<Integer, Integer> getPaging4DrillDown() {
        // Needs a cached cursor from initPaging4DrillDown; the string splits on "_" into start and
        // limit.
        String paging = (String) getView().getFormShowParameter().getCustomParam(CACHE_KEY_PAGING_DRILL_DOWN);
        String[] split = paging.split("_");
        return new Pair<>(Integer.valueOf(split[0]), Integer.valueOf(split[1]));
    }

    private void initPaging4Search() {
        cachePagingParam4Search(0, ((BillList)getControl(CONTROL_KEY_BILL_LIST)).getPageRow());
    }

    /**
     * Same advance as updatePaging4DrillDown, applied to the search cursor.
     */
    private void updatePaging4Search() {
        Pair<Integer, Integer> paging = getPaging4Search();
        cachePagingParam4Search(paging.getKey() + 1, paging.getValue());
    }

    private void cachePagingParam4Search(int start, int limit) {
        getView().getFormShowParameter().setCustomParam(CACHE_KEY_PAGING_SEARCH, String.format("%s_%s", start, limit));
    }

    /**
     * 获取当前search的分页条件
     * @return key-start, value-limit
     */
    private Pair<Integer, Integer> getPaging4Search() {
        // Needs a cursor from initPaging4Search, so searchNextPage relies on an earlier search
        // event.
        String paging = (String) getView().getFormShowParameter().getCustomParam(CACHE_KEY_PAGING_SEARCH);
        String[] split = paging.split("_");
        return new Pair<>(Integer.valueOf(split[0]), Integer.valueOf(split[1]));
    }

    /**
     * Wraps the view object as a success response tagged with the current eventName and
     * eventStatus, and hands its map to the drill-down control.
     */
    private void setCustomControl(AbstractCustomApVO customApVO) {
        ResponseData<? extends AbstractCustomApVO> responseData = ResponseData.success(customApVO);
        responseData.setEventName(eventName);
        responseData.setEventStatus(eventStatus);
        CustomControl customcontrol = getView().getControl(CONTROL_KEY_DRILL_DOWN_LIST);
        customcontrol.setData(responseData.toMap());
    }

    /**
     * Casts without a check, so it expects the form to be opened with a ListShowParameter.
     */
    private boolean isMultiSelect() {
        return ((ListShowParameter) getView().getFormShowParameter()).isMultiSelect();
    }

    /**
     * True until markAlreadyIn stores "true"; a missing page-cache entry parses as false, which
     * reads as first entry.
     */
    private boolean isFirstIn() {
        return !Boolean.parseBoolean(getPageCache().get(CACHE_KEY_FIRST_IN));
    }

    private void markAlreadyIn() {
        getPageCache().put(CACHE_KEY_FIRST_IN, Boolean.TRUE.toString());
    }

    /**
     * Pairs the common root row with whether queryCommonRoot found it among the structure rows.
     */
    private static class CommonRootResult {
        DynamicObject commonRoot;
        boolean permission;
    }
}
