/*
 * Shows administrative orgs as a flat mobile list with no tree. It plugs in
 * AdminOrgMobListDataProvider with the history tree off and a fixed struct project. It also keeps
 * only current data, narrowed further by level when query_level is passed.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgFilterCreationHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * 行政组织移动端平铺列表，不提供树结构
 * 数据提供类为AdminOrgMobListDataProvider
 */
public final class AdminOrgFlatMobListPlugin extends HRDataBaseMobList {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		AdminOrgMobListDataProvider listDataProvider = new AdminOrgMobListDataProvider();
		listDataProvider.setHisTree(false);
		// The struct project is fixed to 1010L for every list this plugin opens.
		listDataProvider.setStructProject(1010L);
		args.setListDataProvider(listDataProvider);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		this.setLevelFilter(e);
		// The current-data filter is always added; the level filter is added only when the
		// parameter is present.
		e.getQFilters().add(QFilterHelper.createIsCurrentDataFilter());
	}

	/**
	 * 设置行政组织层级过滤，未传层级参数时不过滤
	 *
	 * @param e -
	 */
	private void setLevelFilter(SetFilterEvent e) {
		Object levelCustomParam = this.getView().getFormShowParameter().getCustomParam("query_level");
		if (levelCustomParam != null) {
			int level = Integer.parseInt(levelCustomParam.toString());
			// Unlike the empty-search list, the level filter here is built without a date
			// argument.
			QFilter boFilter = AdminOrgFilterCreationHelper.convertLevelFilter(level);
			e.getQFilters().add(boFilter);
		}
	}

}
