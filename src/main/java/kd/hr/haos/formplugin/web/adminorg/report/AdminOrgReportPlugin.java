/*
 * Before the developer report form opens, attaches a permParams map to its show parameter. The map
 * holds the permission entity id, the permission item id, app "homs" and property key "adminorg".
 * The tree struct-project filter is passed through from the parent unchanged.
 */
package kd.hr.haos.formplugin.web.adminorg.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * 行政组织开发者报表界面
 */
public final class AdminOrgReportPlugin extends AbstractReportPlugin {

	/**
	 * 储存开发者数据模型id
	 */
	private final static String DEVRPT_ENTITYID = "hbpm_positionhr";
	/**
	 * 权限点id
	 */
	private final static String SUPER_PERMID = "47150e89000000ac";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		// Values are plain strings, stored under the custom parameter key "permParams".
		Map<String, String> permParams = new HashMap<>();

		permParams.put("permEntityId", DEVRPT_ENTITYID);
		permParams.put("permItemId", SUPER_PERMID);
		permParams.put("appId", "homs");
		permParams.put("propKey", "adminorg");
		formShowParameter.setCustomParam("permParams", permParams);
	}

	@Override
	protected QFilter getTreeStructProjectFilter() {
		// Returns the parent's filter unchanged.
		return super.getTreeStructProjectFilter();
	}
}
