/*
 * Runs a small filter dialog holding one show-disabled checkbox: afterCreateNewData fills it from
 * the chkshowdisable custom parameter, and changing it writes the Boolean into the parent view's
 * custom parameters, sends that to the parent and closes the dialog.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public final class AdminOrgReportTreeFilterPlugin extends AbstractFormPlugin implements ClickListener {

	private static final String CHK_SHOW_DISABLE = "chkshowdisable";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		// Closing is allowed and skips the data-change check, so the close in propertyChanged does
		// not stop for unsaved changes.
		event.setCancel(false);
		event.setCheckDataChange(false);
	}
	
	/**
	 * 重写注册监听
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addClickListeners(new String[] {CHK_SHOW_DISABLE});
	}

	/**
	 * 重写属性改变事件函数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		if (CHK_SHOW_DISABLE.equals(propName)) {
			IFormView parentView = this.getView().getParentView();
			// Without a parent view the change is ignored and the dialog stays open.
			if(parentView == null){
				return;
			}
			boolean isShowDisable = Boolean
					.parseBoolean(this.getModel().getValue(CHK_SHOW_DISABLE).toString());

			Map<String, Object> customParamMap = parentView.getFormShowParameter()
					.getCustomParams();
			customParamMap.put(CHK_SHOW_DISABLE, isShowDisable);
            this.getView().sendFormAction(parentView);
			// 关闭查询过滤界面
			this.getView().close();
		}
	}

	/**
	 * 重写查询过滤界面初始化事件
	 * 
	 * @param eventObject 事件
	 */
	@Override
	public void afterCreateNewData(EventObject eventObject) {
		boolean isShowDisable = false;// 是否显示停用数据
		String chkShowDisable = (String) this.getView().getFormShowParameter()
				.getCustomParam(CHK_SHOW_DISABLE);
		// A missing or empty parameter leaves the box cleared, and so does any string other than
		// true, ignoring case.
		if (!HRStringUtils.isEmpty(chkShowDisable)) {
			isShowDisable = Boolean.parseBoolean(chkShowDisable);
		}
		this.getModel().setValue(CHK_SHOW_DISABLE, isShowDisable);
	}

}
