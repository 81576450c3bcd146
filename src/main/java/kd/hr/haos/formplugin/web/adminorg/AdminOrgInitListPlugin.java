/*
 * Configures the administrative organization list. setFilter narrows the rows,
 * beforeCreateListDataProvider installs a provider built from the group, company and department
 * maps, and packageData passes those maps and four more to
 * AdminOrgTreeListTemplateHelper.packageData to set row field values. The maps are instance
 * fields, so the provider and the packaging step work with the same map objects for the life of
 * this plugin instance.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgTreeListTemplateHelper;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgInitDataListDataProvider;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 行政组织展示列表
 */
public final class AdminOrgInitListPlugin extends HRDataBaseList {

	/**
	 * These three maps are passed both to the data provider and to packageData, which links what
	 * the provider loads to how rows are packaged; as ConcurrentHashMap they reject null keys and
	 * values.
	 */
	protected Map<Long, DynamicObject> orgGroupDataMap = new ConcurrentHashMap<>(16);
	protected Map<Long, DynamicObject> orgCompanyDataMap = new ConcurrentHashMap<>(16);
	protected Map<Long, DynamicObject> departmentDataMap = new ConcurrentHashMap<>(16);
	
	/**
	 * These lookups are used only by packageData and go to the helper next to the three maps
	 * above.
	 */
	protected Map<Long, DynamicObject> belongcompanyMap = new ConcurrentHashMap<>(16);
	protected Map<Long, DynamicObject> structDataMap = new ConcurrentHashMap<>(16);
	protected Map<Long, String> fullNameDataMap = new ConcurrentHashMap(16);
	protected Map<Long, DynamicObject> parentOrgMap = new ConcurrentHashMap<>(16);

	/**
	 * 设置过滤条件，按待停用标识、当前版本标识及方案查询条件过滤
	 * 
	 * @param setFilterEvent
	 *            过滤对象
	 */
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		
		// Rows pass only when tobedisableflag is "0" or "1" and iscurrentversion is "0"; these
		// filters are added before the helper call, so programmeSearchChangeFilter sees them in
		// the list it receives.
		QFilter tobedisableflagFilter = new QFilter("tobedisableflag", QCP.in, Arrays.asList("0", "1"));
		QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.in, Collections.singletonList("0"));
		setFilterEvent.getQFilters().add(tobedisableflagFilter);
		setFilterEvent.getQFilters().add(currentVersionFilter);
		// Filters derived from the current list are appended, so every filter added earlier still
		// applies.
		List<QFilter> qFilters = AdminOrgTreeListTemplateHelper.programmeSearchChangeFilter(setFilterEvent.getQFilters());
		setFilterEvent.getQFilters().addAll(qFilters);
	}
	
	/**
	 * 在获取列表数据提供器时触发
	 * 
	 * @param args
	 *            参数对象
	 */
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// The map fields are handed over as they are, the same fields later given to packageData.
		AdminOrgInitDataListDataProvider provider = new AdminOrgInitDataListDataProvider(this.orgGroupDataMap,
				this.orgCompanyDataMap, this.departmentDataMap);
		args.setListDataProvider(provider);
	}

	/**
	 * 此事件在打包数据时触发，可用来修改列表中字段的值
	 * 
	 * @param event
	 *            packageData事件参数
	 */
	@Override
    public void packageData(PackageDataEvent event) {
		super.packageData(event);
		// The model is built with two empty strings and the flags false, false, true, then passed
		// with every map to the helper after super has packaged the row.
		OrgTreeModel orgTreeModel = new OrgTreeModel("","",false,false,true);
		AdminOrgTreeListTemplateHelper.packageData(event, orgGroupDataMap, orgCompanyDataMap, departmentDataMap, 
				structDataMap, belongcompanyMap, parentOrgMap, fullNameDataMap, orgTreeModel);
	}
}
