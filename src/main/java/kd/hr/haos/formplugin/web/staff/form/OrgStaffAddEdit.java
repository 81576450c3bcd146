/*
 * Sets the caption when the staffing form opens for viewing, and clears the model's changed flag
 * after data binding.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 员工编制信息单据编辑插件
 *
 *
 */
public final class OrgStaffAddEdit extends HRDataBaseEdit implements OrgStaffConstants {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        BaseShowParameter showParameter = (BaseShowParameter) args.getSource();
        // The caption is replaced only in VIEW status; other statuses keep the default caption.
        if (OperationStatus.VIEW.equals(showParameter.getStatus())) {
            HRBaseServiceHelper staffHelper = new HRBaseServiceHelper(STAFF_ENTITY);
            // The primary key may arrive as a String or a Long, for example "123" becomes 123L.
            // Any other type leaves 0.
            Long pkIdLong = 0L;
            Object pkId = showParameter.getPkId();
            if (pkId instanceof String) {
                pkIdLong = Long.parseLong((String) pkId);
            } else if (showParameter.getPkId() instanceof Long) {
                pkIdLong = (Long) pkId;
            }
            QFilter idFilter = new QFilter("id", "=", pkIdLong);
            // Loads the haos_staff record by id to get its name.
            DynamicObject staff = staffHelper.queryOne("id,name,number",
                    new QFilter[]{idFilter});
            // A record that is not found leaves the caption as it is.
            if (staff == null) {
                return;
            }
            String captionName = staff.getString("name");
            // The name is cut to its first 80 characters, so the caption is the localized prefix
            // plus at most 80 characters.
            if (captionName.length() > 80) {
                captionName = captionName.substring(0, 80);
            }
            showParameter.setCaption(
                    ResManager.loadKDString("编制信息-", "OrgStaffAddEdit_2", "hrmp-haos-formplugin")
                            .concat(
                                    captionName));
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        // Values filled in during binding are not counted as changes made by the user.
        this.getModel().setDataChanged(false);
    }
}
