/*
 * Serves rows for the administrative organization list and, for each page it returns, fills
 * caller-supplied maps with extra data per row: structure rows with parent names, full names, and
 * in history mode the belonging company and the parent version. getData picks one of two query
 * paths from isHisTree, isHisCurDate and structProject. It then calls
 * setGroupCompanyDepartmentData, keyed by id, or setHisGroupCompanyDepartmentData, keyed by boid.
 * The maps are shared with the caller by reference and filled with putAll, so they must be set and
 * mutable before getData runs; the query flags decide which lookups run at all. getQFilters and
 * getSortedDynObjColl share deleteParentQf and structParentQf to take the structure-parent filter
 * out of the filter list and put it back.
 */
package kd.hr.haos.formplugin.web.adminorg.template;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.SortType;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.models.OrgSortRuleDto;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgFullNameRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.AdminOrgSortUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;

public class AdminOrgExactMatchBasedataListDataProvider extends HRExactMatchBasedataListDataProvider {
	/**
	 * Key property of structure rows: getOrgDataInfoMap filters and keys structure results by it,
	 * and all other entities by boid.
	 */
	private static final String ADMIN_ORG_ID = "adminorg.id";
	// 集团
	private Map<Long, DynamicObject> orgGroupDataMap;
	// 是否查询集团数据
	private boolean queryGroup = true;
	// 公司
	private Map<Long, DynamicObject> orgCompanyDataMap;
	// 是否查询公司数据
	private boolean queryCompany = true;
	// 部门
	private Map<Long, DynamicObject> departmentDataMap;
	// 是否查询部门数据
	private boolean queryDepartment = true;
	// 行政组织架构信息（单个）
	private Map<Long, DynamicObject> structDataMap;
	// 是否查询行政组织架构数据信息
	private boolean queryStruct = true;
	// 用于存放完整的组织行政名称
	private Map<Long, String> fullNameDataMap = new HashMap<>();
	// 是否查询完整行政组织名称
	private boolean queryFullName = true;
	// 所属公司
	private Map<Long, DynamicObject> belongCompanyMap;
	// 是否查询所属公司
	private boolean queryBelongCompany = true;
	// 上级归属
	private Map<Long, DynamicObject> parentOrgMap;
	// 是否查询上级归属
	private boolean queryParent = true;
	// 是否树查询，版本数据特殊处理
	private boolean isHisTree = false;
	// 查询日期
	private Date searchDate;
	// 结构类型，是否是行政组织主结构
	private Long structProject;
	// 是否移除结构层级页签父组织过滤条件
	private boolean deleteParentQf = false;
	// 结构层级页签父组织过滤条件
	private QFilter structParentQf;
	// 是否是生效时间为当前时间的历史版本
	private boolean isHisCurDate;
	// 是否包含虚拟组织
	private String isvirtualorg;

	/**
	 * True switches enrichment to version data: rows are keyed by boid, lookups are bounded by
	 * searchDate, and belongCompanyMap and parentOrgMap are filled as well.
	 */
	public void setHisTree(boolean hisTree) {
		isHisTree = hisTree;
	}

	/**
	 * Only read together with isHisTree: a history tree whose date is the current one takes the
	 * org-sort-rule path in getData instead of the sortcode order.
	 */
	public void setHisCurDate(boolean hisCurDate) {
		isHisCurDate = hisCurDate;
	}

	public String getIsvirtualorg() {
		return isvirtualorg;
	}

	/**
	 * Only the value "0" has an effect, adding an isvirtualorg = 0 filter, and only on the
	 * sortcode path of getData.
	 */
	public void setIsvirtualorg(String isvirtualorg) {
		this.isvirtualorg = isvirtualorg;
	}

	/**
	 * Non-history lookups fall back to today when this is null; the history branch of
	 * getOrgDataInfoMap and getbelongcompanyDataInfoMap use it with no fallback.
	 */
	public void setSearchDate(Date searchDate) {
		this.searchDate = searchDate;
	}

	public AdminOrgExactMatchBasedataListDataProvider() {
		super();
	}

	/**
	 * 带参构造函数
	 * 
	 * @param orgGroupDataMap
	 *            集团数据map
	 * @param orgCompanyDataMap
	 *            公司集合数据map
	 * @param departmentDataMap
	 *            部门数据
	 * @param structDataMap
	 *            行政组织部门维度
	 * @param belongCompanyMap
	 *            所属公司
	 * @param parentOrgMap
	 *            上级归属
	 */
	public AdminOrgExactMatchBasedataListDataProvider(Map<Long, DynamicObject> orgGroupDataMap,
			Map<Long, DynamicObject> orgCompanyDataMap, Map<Long, DynamicObject> departmentDataMap,
			Map<Long, DynamicObject> structDataMap, Map<Long, DynamicObject> belongCompanyMap,
			Map<Long, DynamicObject> parentOrgMap,Map<Long, String> fullNameDataMap,boolean mapFlag,Long structProject,Map<String, Object> listInfoMap) {
		// The maps are kept by reference and later filled in place, so the caller reads the
		// enrichment results from its own instances.
		super();
		this.orgGroupDataMap = orgGroupDataMap;
		this.orgCompanyDataMap = orgCompanyDataMap;
		this.departmentDataMap = departmentDataMap;
		this.structDataMap = structDataMap;
		this.belongCompanyMap = belongCompanyMap;
		this.parentOrgMap = parentOrgMap;
		this.structProject = structProject;
		this.fullNameDataMap = fullNameDataMap;
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection sortedDynamicObjectColl;
		// Example: isHisTree true with isHisCurDate false, or any structProject other than
		// ADMINORG_STRUCT (a null one included), goes to the fixed sortcode, id order. Only the
		// main structure outside a past-dated history tree keeps the user's sort with the org sort
		// rule appended.
		if((isHisTree && !isHisCurDate) || !AdminOrgConstants.ADMINORG_STRUCT.equals(structProject)) {
			sortedDynamicObjectColl=getSortedDynObjColl(start,limit);
		}else {
			// 在已有排序后追加组织排序规则的排序字段
			String orderBy = super.getOrderByExpr();
			OrgSortRuleDto orgSortRuleDto = AdminOrgSortUtils.getOrgSortRuleDto("");
			String orderByExpr;
			// With no existing order the rule's fields are used alone; otherwise an order such as
			// "number" becomes "number," followed by the rule's sort fields, so the user's choice
			// stays primary and the rule only breaks ties.
			if (HRStringUtils.isEmpty(orderBy)){
				orderByExpr = orgSortRuleDto.getSortFields();
			}else {
				orderByExpr = orderBy + "," + orgSortRuleDto.getSortFields();
			}
			super.setOrderByExpr(orderByExpr);
			sortedDynamicObjectColl=super.getData(start, limit);
			// 历史版本的组织树查询
			if (isHisTree) {
				setHisGroupCompanyDepartmentData(sortedDynamicObjectColl);
			} else {
				setGroupCompanyDepartmentData(sortedDynamicObjectColl);
			}
		}
		// Puts the enriched page into the query result so the list reads the same collection that
		// is returned.
		getQueryResult().setCollection(sortedDynamicObjectColl);
		return sortedDynamicObjectColl;
	}

	@Override
	public int getBillDataCount() {
		return super.getBillDataCount();
	}

	/**
	 * 结构层级页签获取数据的filter获取方式
	 * 利用是否删除父组织过滤条件标识进行处理，
	 * 移除父组织过滤条件并暂存
	 */
	@Override
	public List<QFilter> getQFilters() {
		List<QFilter> qFilters = super.getQFilters();
		// Only the first filter whose property starts with struct_parent_org is removed, and it is
		// kept in structParentQf so getSortedDynObjColl can add it back; null entries are skipped.
		// When deleteParentQf is false the list is returned untouched.
		if(deleteParentQf){
			for (int i = 0; i <qFilters.size() ; i++) {
				QFilter qFilter=qFilters.get(i);
				if (qFilter != null && qFilter.getProperty().startsWith("struct_parent_org")) {
					qFilters.remove(i);
					structParentQf = qFilter;
					return qFilters;
				}
			}
		}
		return qFilters;
	}

	/**
	 * 按sortcode、id排序查询，获取排序好的动态对象集合，
	 * 再补充架构与完整名称等数据
	 */
	private DynamicObjectCollection getSortedDynObjColl(int start, int limit){
		// Calls super.getQFilters so the removal above is bypassed, then re-adds the saved parent
		// filter; the rebuilt list is pushed back with setQFilters before the fetch.
		List<QFilter> listDataFilterList = super.getQFilters();
		if(structParentQf != null){
			//还原结构层级父过滤条件
			listDataFilterList.add(structParentQf);
		}
		// Any other value, including null, leaves virtual organizations in the result.
		if("0".equals(isvirtualorg)){
			listDataFilterList.add(new QFilter("isvirtualorg", "=", isvirtualorg));
		}
		// From here on, calls to getQFilters strip the structure-parent filter again and save it.
		deleteParentQf = true;
		super.setQFilters(listDataFilterList);
		// Replaces any user-chosen order; rows with equal sortcode are ordered by id.
		super.setOrderByExpr("sortcode, id");
		DynamicObjectCollection resultColl = super.getData(start,limit);
		// 历史版本的组织树查询
		if (isHisTree) {
			setHisGroupCompanyDepartmentData(resultColl);
		} else {
			setGroupCompanyDepartmentData(resultColl);
		}
		return resultColl;
	}

	@Override
	public List<ListField> getListFields() {
		// Appends a non-sortable boid column bound to the boid property of the main admin org
		// entity, so each row carries the boid that setHisGroupCompanyDepartmentData reads. It is
		// added on every call without checking whether the column is already there.
		List<ListField> listFields = super.getListFields();
		ListField listField = new ListField();
		listField.setSortType(SortType.NotOrder);
		listField.setKey("boid");
		listField.setListFieldKey("boid");
		listField.setFieldName("boid");
		listField.setEntityName(OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity());
		IDataEntityProperty boIdPro = EntityMetadataCache.getDataEntityType(OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity()).getProperties().get("boid");
		listField.setSrcFieldProp(boIdPro);

		listFields.add(listField);
		return listFields;
	}

	private void setGroupCompanyDepartmentData(DynamicObjectCollection adminOrgDynObjColl) {
		// 数据为空，则不进行处理
		if (adminOrgDynObjColl.isEmpty()) {
			return;
		}

		// Non-history rows are identified by id; only the structure and full-name maps are filled
		// on this path, never belongCompanyMap or parentOrgMap.
		List<Long> adminOrgIdList = adminOrgDynObjColl.stream().map(dynObj -> dynObj.getLong("id"))
				.collect(Collectors.toList());
		// 构造行政组织和行政组织架构映射集合
		structDataMap.putAll(getOrgVsStructMap(adminOrgIdList));
		// 构造行政组织和完整行政组织关系
		fullNameDataMap.putAll(getOrgVsFullNameMap(adminOrgIdList));
	}

	/**
	 * 根据组织boid集合、行政组织架构数据或者组织版本数据标识与需查询字段
	 *
	 * @param formId
	 *            行政组织架构数据或者组织版本
	 * @param fieldNames
	 *            需查询字段
	 * @return 行政组织id和行政组织架构数据的关系
	 */
	private Map<Long, DynamicObject> getOrgDataInfoMap(List<Long> rowIds, String formId, String fieldNames,QFilter infoQf) {
		// Structure rows are matched and keyed by adminorg.id, all other entities by boid; the
		// returned map uses the same property as its key.
		HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
		String property;
		if (AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey().equals(formId)) {
			property = ADMIN_ORG_ID;
		} else {
			property = "boid";
		}
		QFilter qFilter = new QFilter(property, "in", rowIds);
		// Outside history mode, a non-structure entity is limited to its current version. The
		// structure entity is limited to rows whose startdate..enddate range covers searchDate, or
		// today when it is null, compared at day precision.
		if (!isHisTree) {
			if (!OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity().equals(formId)) {
				// 不是树查询时，加上当前生效过滤条件
				qFilter.and(new QFilter("iscurrentversion", "=", "1"));
			} else {
				Date date = searchDate;
				if (date == null) {
					date = new Date();
				}
				qFilter.and(new QFilter("startdate", "<=", HRDateTimeUtils.truncateDate(date)));
				qFilter.and(new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(date)));
			}
			DynamicObject[] dynObjArr = helper.queryOriginalArray(fieldNames,
					new QFilter[] { qFilter,infoQf, AdminOrgConstants.OT_CLASSIFY_ADMIN_ORG_TYPE_FILTER });
			if (HRArrayUtils.isEmpty(dynObjArr)) {
				return Maps.newHashMap();
			}
			// If several rows share a key, the first one returned is kept.
			return Arrays.stream(dynObjArr)
					.collect(Collectors.toMap(dynObj -> dynObj.getLong(property), dynObj -> dynObj, (x, y) -> x));

		} else {
			QFilter bsedFilter;
			QFilter bsledFilter;
			if (!OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity().equals(formId)) {
				// Version entities are bounded by bsed/bsled and the structure entity by
				// startdate/enddate, both compared with searchDate truncated to the day; here
				// there is no fallback to today.
				bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(searchDate));
				bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(searchDate));
			} else {
				bsedFilter = new QFilter("startdate", "<=", HRDateTimeUtils.truncateDate(searchDate));
				bsledFilter = new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(searchDate));
			}
			// Non-structure versions must also be the current version and in the effecting data
			// status.
			if (!OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity().equals(formId)) {
				qFilter.and(new QFilter("iscurrentversion", "=", "1"));
				qFilter.and(new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus()));
			}
			DynamicObject[] dynObjArr = helper.queryOriginalArray(fieldNames,
					new QFilter[] { qFilter, bsedFilter, bsledFilter,infoQf, AdminOrgConstants.OT_CLASSIFY_ADMIN_ORG_TYPE_FILTER });
			if (HRArrayUtils.isEmpty(dynObjArr)) {
				return Maps.newHashMap();
			}

			return Arrays.stream(dynObjArr).collect(
					Collectors.toMap(dynObj -> dynObj.getLong(property), dynObj -> dynObj, (k1, k2) -> k1));

		}

	}

	/**
	 * 历史版本——设置组织树数据
	 *
	 * @param coll
	 */
	public void setHisGroupCompanyDepartmentData(DynamicObjectCollection coll) {
		// 数据为空，则不进行处理
		if (coll.isEmpty()) {
			return;
		}
		// History rows are identified by boid; the parent id comes from parentorg.id when the row
		// has that property and from parent.id otherwise.
		List<Long> adminOrgBoIdList = coll.stream().map(dynObj -> dynObj.getLong("boid"))
				.collect(Collectors.toList());
		// 上级归属的boid
		List<Long> parentOrgBoIdList = coll.stream().map(
				dynObj -> dynObj.containsProperty("parentorg") ? dynObj.getLong("parentorg.id") : dynObj.getLong("parent.id"))
				.collect(Collectors.toList());
		// 构造行政组织和行政组织架构映射集合
		structDataMap.putAll(getOrgVsStructMap(adminOrgBoIdList));
		fullNameDataMap.putAll(getOrgVsFullNameMap(adminOrgBoIdList));
		// 构造所属公司集合
		belongCompanyMap.putAll(getOrgVsBelongCompanyMap(adminOrgBoIdList));
		// 构造上级归属集合
		parentOrgMap.putAll(getOrgVsParentMap(parentOrgBoIdList));
	}

	/**
	 * 根据组织BoId集合查询行政组织架构数据，
	 * 并以上级组织的名称回填架构数据中的上级名称
	 *
	 * @return 获取行政组织与组织架构的关系
	 */
	private Map<Long, DynamicObject> getOrgVsStructMap(List<Long> adminOrgBoIdList) {
		// Runs only when queryStruct is true and reads only rows of the current structProject; if
		// several rows share an organization, the first is kept.
		Map<Long, DynamicObject> structMap = query(
				() -> getOrgDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(),
						"adminorg.id,level,parentorg.id,parentorg.name", new QFilter("structproject", "=", this.structProject)),
				isQueryStruct());
		Set<Map.Entry<Long, DynamicObject>> entrySet = structMap.entrySet();
		Iterator<Map.Entry<Long, DynamicObject>> iterator = entrySet.iterator();
		// The first pass gathers non-zero parent ids; zero means the organization has no parent,
		// so it is skipped.
		List<Long> parentOrgIds = new ArrayList<>(structMap.size());
		while (iterator.hasNext()) {
			Map.Entry<Long, DynamicObject> next = iterator.next();
			DynamicObject structDy = next.getValue();
			if (structDy != null && structDy.getLong("parentorg.id") != 0L) {
				parentOrgIds.add(structDy.getLong("parentorg.id"));
			}
		}
		if (parentOrgIds.size() > 0) {
			// The second pass overwrites parentorg.name with the name from the parent lookup,
			// which follows the same date or current-version rules as the rows. When queryParent
			// is false the lookup is empty and names stay as loaded. Example: a struct row with
			// parentorg.id 5 takes the name of lookup entry 5 when that entry exists.
			Map<Long, DynamicObject> orgVsParentMap = getOrgVsParentMap(parentOrgIds);
			Iterator<Map.Entry<Long, DynamicObject>> iterator2 = entrySet.iterator();
			while (iterator2.hasNext()) {
				Map.Entry<Long, DynamicObject> next = iterator2.next();
				DynamicObject structDy = next.getValue();
				if (structDy != null && structDy.getLong("parentorg.id") != 0L) {
					long parentOrgId = structDy.getLong("parentorg.id");
					DynamicObject parentDy = orgVsParentMap.get(parentOrgId);
					if (parentDy != null) {
						structDy.set("parentorg.name", parentDy.getString("name"));
					}
				}
			}
		}
		return structMap;
	}

	/**
	 * 构建行政组织与 所属公司map
	 *
	 * @param adminOrgBoIdList
	 * @return
	 */
	private Map<Long, DynamicObject> getOrgVsBelongCompanyMap(List<Long> adminOrgBoIdList) {
		// Gated by queryBelongCompany; the result maps an organization boid to its company version
		// row.
		return query(() -> getbelongcompanyDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),
				"id,name,boid"), isQueryBelongCompany());
	}

	private Map<Long, DynamicObject> getOrgVsParentMap(List<Long> adminOrgBoIdList) {
		// The 1 = 1 filter fills the extra-filter slot of getOrgDataInfoMap; the lookup is gated
		// by queryParent.
		return query(() -> getOrgDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), "id,boid,name",
				new QFilter("1","=",1)), isQueryParent());
	}

	// 需要查询时执行查询，否则返回空map
	private Map<Long, DynamicObject> query(Supplier<Map<Long, DynamicObject>> querySupplier, boolean isQuery) {
		// The supplier defers the query, so when the flag is off nothing is read and a new empty
		// map is returned.
		return isQuery ? querySupplier.get() : new HashMap<>();
	}

	/**
	 * 根据组织boid集合查询各组织的所属公司数据
	 *
	 * @param formId
	 *            所属公司数据的查询实体
	 * @param fieldNames
	 *            需查询字段
	 * @return 行政组织boid和所属公司数据的关系
	 */
	private Map<Long, DynamicObject> getbelongcompanyDataInfoMap(List<Long> rowIds, String formId,
			String fieldNames) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
		// Step one reads the organizations' versions with effecting status, a bsed/bsled range
		// covering searchDate (not truncated here), iscurrentversion '0' and the admin org type,
		// to learn each organization's belongcompany.
		QFilter qFilter = new QFilter("boid", "in", rowIds);
		HRBaseServiceHelper orghelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
		QFilter dataStatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus());
		QFilter bsedFilter = new QFilter("bsed", "<=", searchDate);
		QFilter bsledFilter = new QFilter("bsled", ">=", searchDate);
		QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", '0');
		DynamicObject[] belongcompanies = orghelper.query("belongcompany,boid", new QFilter[] { qFilter,
				dataStatusFilter, bsedFilter, bsledFilter, isCurrentVersionFilter, AdminOrgConstants.OT_CLASSIFY_ADMIN_ORG_TYPE_FILTER });
		if (belongcompanies.length == 0) {
			return Maps.newHashMap();
		}
		// Outside history mode the method returns an empty map even when step one found rows.
		if (!isHisTree) {
			// 这里展示组织的当前生效数据，所以返回空map
			return Maps.newHashMap();
		}
		List<Long> belongcompanyIds = new ArrayList<>(belongcompanies.length);
		// 查询到所有数据的所属公司id
		Arrays.stream(belongcompanies)
				.forEach(dynamicObject -> belongcompanyIds.add(dynamicObject.getLong("belongcompany.id")));
		// Step two reads the company versions by boid with the same status, date and version
		// filters.
		QFilter belongcompanyQf = new QFilter("boid", "in", belongcompanyIds);
		DynamicObject[] dynObjArr = helper.queryOriginalArray(fieldNames, new QFilter[] { belongcompanyQf,
				dataStatusFilter, bsedFilter, bsledFilter, isCurrentVersionFilter, AdminOrgConstants.OT_CLASSIFY_ADMIN_ORG_TYPE_FILTER });
		if (HRArrayUtils.isEmpty(dynObjArr)) {
			return Maps.newHashMap();
		}

		// Each company boid must appear at most once in this result: Collectors.toMap without a
		// merge function throws IllegalStateException on a repeated key.
		Map<Long, DynamicObject> belongcompanyMap = Arrays.stream(dynObjArr)
				.collect(Collectors.toMap(dynObj -> dynObj.getLong("boid"), dynObj -> dynObj));
		Map<Long, DynamicObject> orgBelongcompanyMap = new HashMap<>(belongcompanies.length);
		// Example: org boid 10 with belongcompany 20 maps to the company row of boid 20; if no row
		// for 20 came back, org 10 is left out of the map.
		for (DynamicObject org : belongcompanies) {
			// 获取单位对应的所属公司
			long belongcompanyId = org.getLong("belongcompany.id");
			// 只保留查询到所属公司版本数据的组织
			if (belongcompanyMap.containsKey(belongcompanyId)) {
				orgBelongcompanyMap.put(org.getLong("boid"), belongcompanyMap.get(belongcompanyId));
			}

		}
		return orgBelongcompanyMap;

	}

	private Map<Long, String> getOrgVsFullNameMap(List<Long> adminOrgBoIdList) {

		// Gated by queryFullName; full names are loaded as of searchDate, or today when it is
		// null, keyed by adminorg.id with the first row kept on duplicates.
		if (!isQueryFullName()) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		Date date = searchDate;
		if (date == null) {
			date = new Date();
		}
		DynamicObject[] fullNameDys = OrgFullNameRepository.getInstance().loadHisDateFullNameDys(adminOrgBoIdList, date);
		return Arrays.stream(fullNameDys)
				.collect(Collectors.toMap(dynObj -> dynObj.getLong("adminorg.id"),
						dy -> dy.getString("fullname"), (dynObj1, dynObj2) -> dynObj1));
	}

	public Map<Long, DynamicObject> getOrgGroupDataMap() {
		return orgGroupDataMap;
	}

	public void setOrgGroupDataMap(Map<Long, DynamicObject> orgGroupDataMap) {
		this.orgGroupDataMap = orgGroupDataMap;
	}

	public Map<Long, DynamicObject> getOrgCompanyDataMap() {
		return orgCompanyDataMap;
	}

	public void setOrgCompanyDataMap(Map<Long, DynamicObject> orgCompanyDataMap) {
		this.orgCompanyDataMap = orgCompanyDataMap;
	}

	public Map<Long, DynamicObject> getDepartmentDataMap() {
		return departmentDataMap;
	}

	public void setDepartmentDataMap(Map<Long, DynamicObject> departmentDataMap) {
		this.departmentDataMap = departmentDataMap;
	}

	public Map<Long, DynamicObject> getStructDataMap() {
		return structDataMap;
	}

	/**
	 * The map set here is filled in place with putAll by getData, so it must be non-null and
	 * mutable before data is loaded; the same holds for the other map setters.
	 */
	public void setStructDataMap(Map<Long, DynamicObject> structDataMap) {
		this.structDataMap = structDataMap;
	}

	public Map<Long, DynamicObject> getBelongCompanyMap() {
		return belongCompanyMap;
	}

	public void setBelongCompanyMap(Map<Long, DynamicObject> belongCompanyMap) {
		this.belongCompanyMap = belongCompanyMap;
	}

	public Map<Long, DynamicObject> getParentOrgMap() {
		return parentOrgMap;
	}

	public void setParentOrgMap(Map<Long, DynamicObject> parentOrgMap) {
		this.parentOrgMap = parentOrgMap;
	}

	public boolean isQueryGroup() {
		return queryGroup;
	}

	public void setQueryGroup(boolean queryGroup) {
		this.queryGroup = queryGroup;
	}

	public boolean isQueryCompany() {
		return queryCompany;
	}

	public void setQueryCompany(boolean queryCompany) {
		this.queryCompany = queryCompany;
	}

	public boolean isQueryDepartment() {
		return queryDepartment;
	}

	public void setQueryDepartment(boolean queryDepartment) {
		this.queryDepartment = queryDepartment;
	}

	public boolean isQueryStruct() {
		return queryStruct;
	}

	/**
	 * Turning this off also skips the parent-name backfill, since getOrgVsStructMap then has no
	 * rows.
	 */
	public void setQueryStruct(boolean queryStruct) {
		this.queryStruct = queryStruct;
	}

	public boolean isQueryBelongCompany() {
		return queryBelongCompany;
	}

	public void setQueryBelongCompany(boolean queryBelongCompany) {
		this.queryBelongCompany = queryBelongCompany;
	}

	public boolean isQueryParent() {
		return queryParent;
	}

	public void setQueryParent(boolean queryParent) {
		this.queryParent = queryParent;
	}

	/**
	 * Decides the query path in getData and filters structure rows by structproject.
	 */
	public void setStructProject(Long structProject) {
		this.structProject = structProject;
	}

	public boolean isQueryFullName() {
		return queryFullName;
	}

	public void setQueryFullName(boolean queryFullName) {
		this.queryFullName = queryFullName;
	}
}
