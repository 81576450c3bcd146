/*
 * Configures the parent data provider for a flat mobile list by turning off every extra lookup it
 * can make. Each data map it keeps is given the same empty HashMap, so rows come back with only
 * their base fields.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgExactMatchBasedataListDataProvider;

/**
 * 移动端的数据提供类。<br/>
 * 注意：此数据提供类只考虑移动端平铺树。
 */
public class AdminOrgMobListDataProvider extends AdminOrgExactMatchBasedataListDataProvider {

	public AdminOrgMobListDataProvider() {
		// 各数据集合均设置为同一个空集合
		HashMap<Long, DynamicObject> placeMap = new HashMap<>();
		// One HashMap instance backs all six maps, so anything put into one of them is visible
		// through all the others.
		this.setOrgGroupDataMap(placeMap);
		this.setOrgCompanyDataMap(placeMap);
		this.setDepartmentDataMap(placeMap);
		this.setStructDataMap(placeMap);
		this.setBelongCompanyMap(placeMap);
		this.setParentOrgMap(placeMap);

		// 所有查询附带字段全关闭。
		this.setQueryGroup(false);
		this.setQueryCompany(false);
		this.setQueryDepartment(false);
		this.setQueryStruct(false);
		this.setQueryFullName(false);
		this.setQueryBelongCompany(false);
		this.setQueryParent(false);
	}
}
