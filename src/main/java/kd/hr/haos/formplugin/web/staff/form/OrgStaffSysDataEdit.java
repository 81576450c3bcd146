/*
 * Decides after binding whether the staffing rule panel shows. Under the parameter console page it
 * loads the inner staffing form into a container on this page, under any other parent it hides the
 * panel, and with no parent it changes nothing.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制组织系统数据页面
 */
public final class OrgStaffSysDataEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject eventObject) {
        // 没有父页面时，直接返回
        if (this.getView().getParentViewNoPlugin() == null) {
            // Without a parent page the panel keeps its default visibility.
            return;
        }

        String parentEntityId = this.getView().getParentViewNoPlugin().getEntityId();

        // 如果父页面不是参数配置页面，则隐藏编制规则设置面板
        if (!HRStringUtils.equals(parentEntityId, "homs_parameterconsole")) {
            this.getView().setVisible(false, "flexstaffruleset");
        } else {
            // 在容器中显示编制内嵌页面
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The inner form is drawn inside the flexstaffrule container, not in a separate
            // window.
            formShowParameter.getOpenStyle().setTargetKey("flexstaffrule");
            formShowParameter.setFormId("homs_staffinner");
            this.getView().showForm(formShowParameter);
        }
    }
}
