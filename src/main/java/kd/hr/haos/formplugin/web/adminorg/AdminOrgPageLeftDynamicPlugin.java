/*
 * Drives the left-hand information panel of an organization view page. preOpenForm copies the boid
 * from a customPKFilter parameter into currentObjectPKId. afterBindData then loads
 * haos_orgdetailtopinfo in view mode into the topinfo container, passing that id plus the
 * structure project and search date read from the customvariables parameter. Finally it hides each
 * child of flexpanelrelateinfo that holds an item keyed 20301_s. Because the id is set before the
 * form opens, it is the one later forwarded to the embedded form.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 建模组织查看页面 基本信息页面 左侧信息
 */
public final class AdminOrgPageLeftDynamicPlugin extends HRDynamicFormBasePlugin {

	private static Log logger = LogFactory.getLog(AdminOrgPageLeftDynamicPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		// customPKFilter is read as a map of strings; when it is absent, currentObjectPKId is left
		// as the caller set it.
		Map<String, String> customParam = (Map<String, String>) formShowParameter.getCustomParam("customPKFilter");
		if (customParam != null) {
			String boid = customParam.get("boid");
			formShowParameter.setCustomParam("currentObjectPKId", boid);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.showTop();

		// 隐藏包含 20301_s 控件的容器
		Container container = getView().getControl("flexpanelrelateinfo");
		// Each direct child of flexpanelrelateinfo is cast to Container, and the whole child is
		// hidden as soon as any of its items has key 20301_s.
		container.getItems().stream().forEach(item -> {
			((Container)item).getItems().forEach(tab -> {
				if (tab.getKey().equals("20301_s")) {
					getView().setVisible(false, item.getKey());
				}
			});
		});
	}

	/**
	 * 在头部容器中以查看状态打开组织信息页面
	 */
	private void showTop() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setTargetKey("topinfo"); // 标识要加载到哪个控件中，通过页面中控件key指定
		formShowParameter.setFormId("haos_orgdetailtopinfo"); // 指定要加载的表单标识
		formShowParameter.setCustomParam("structproject", getStructProjrct());
		formShowParameter.setCustomParam("visableChange","true");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// Forwards the id placed in currentObjectPKId during preOpenForm, so the embedded form
		// shows the same object.
		formShowParameter.setCustomParam("currentObjectPKId",
				getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
		formShowParameter.setCustomParam("is_relate_page", "true");
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setCustomParam("customHREntityNumber", "haos_adminorgdetail");
		formShowParameter.setCustomParam("custom_parent_f7_prop", "boid");
		formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
		// This is null when customvariables or its searchdate entry is missing.
		formShowParameter.setCustomParam("searchdate", getSearchDate());

		getView().showForm(formShowParameter);
	}

    /**
     * 从自定义参数中获取查询日期
     */
    private Date getSearchDate() {
		@SuppressWarnings("unchecked")
		Map<String,Object> customvariables = (Map<String,Object>)this.getView().getFormShowParameter().getCustomParam("customvariables");
		Date searchDate = null;
		if(null != customvariables) {
			Object searchDateOb = customvariables.get("searchdate");
			if(null != searchDateOb) {
				try {
					// A String value is parsed with HRDateTimeUtils.parseDate; any other non-null
					// value is cast to Date.
					if(searchDateOb instanceof String) {
						searchDate = HRDateTimeUtils.parseDate(String.valueOf(searchDateOb));
					}else {
						searchDate = (Date)searchDateOb;
					}
				} catch (ParseException e) {
					// A parse failure is logged and then rethrown as KDBizException, with the
					// class's simple name as the error code and the parse message as text.
					AdminOrgPageLeftDynamicPlugin.logger.error(e);
					throw new KDBizException(new ErrorCode(this.getClass().getSimpleName(), e.getMessage()));
				}
			}
		}
		return searchDate;
	}

    /**
     * 通过自定义参数获取当前的结构项目
     * 
     * @return String
     */
	private String getStructProjrct() {
		@SuppressWarnings("unchecked")
		Map<String,Object> customvariables = (Map<String,Object>)this.getView().getFormShowParameter().getCustomParam("customvariables");
		// When there is no customvariables map or it has no structproject entry, the method falls
		// back to AdminOrgConstants.ADMINORG_STRUCT converted to a string.
		if(null != customvariables) {
			Object structProject = customvariables.get("structproject");
			if(null != structProject) {
				return (String)structProject;
			}
		}
		return String.valueOf(AdminOrgConstants.ADMINORG_STRUCT);
	}
}
