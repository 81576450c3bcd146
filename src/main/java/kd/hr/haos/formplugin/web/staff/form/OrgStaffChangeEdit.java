/*
 * Prepares the staffing information edit form around data binding. In edit mode, the staff project
 * change logic and the dimension button visibility are applied through StaffFormService, and then
 * the dirty flag is reset. This is skipped when the page cache flag isInit marks a rebind after
 * importing use-org details. Every bind fills in missing parent long names of use-org rows and
 * hides the copy buttons on monthly records from past years. beforeDoOperation sets isInit only
 * for the import operation, so only the bind after an import skips the project setup.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.staff.service.impl.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制信息
 *
 *
 */
public final class OrgStaffChangeEdit extends HRDataBaseEdit implements OrgStaffConstants {

    @Override
    public void beforeBindData(EventObject e) {

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        OperationStatus operateStatus = view.getFormShowParameter().getStatus();
        // isInit is "true" only after the importuseorgdetail operation; then the project setup is
        // skipped so imported rows are kept.
        if (OperationStatus.EDIT.equals(operateStatus)
                && !"true".equals(this.getPageCache().get("isInit"))) {
            StaffFormService staffFormService = StaffFormService.create(view,
                    model);
            staffFormService.staffProjectChanged(
                    model.getDataEntity(true).getDynamicObject("staffproject"));
            // 设置按钮显示隐藏
            staffFormService.setDimensionBtnVisible();
            // The project change handling fills in values, which are then not counted as user
            // edits.
            model.setDataChanged(false);
        }

        // 设置单据体长名称
        this.setEntryLongName();
        this.setCopyButtonVisible();
    }

    /**
     * 描述:往年月度编制信息隐藏复制使用组织明细、复制组合维度明细按钮
     */
    private void setCopyButtonVisible() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        String enable = dataEntity.getString("enable");
        // Records whose enable value is "10" always keep both copy buttons.
        if (!HRStringUtils.equals(enable, "10")) {
            DynamicObject staffCycleDyn = dataEntity.getDynamicObject("staffcycle");
            long id = staffCycleDyn.getLong("id");
            Date now = new Date();
            Date year = dataEntity.getDate("year");
            int curYearInt = HRDateTimeUtils.getYear(now);
            int yearInt = HRDateTimeUtils.getYear(year);
            // Both buttons are hidden only for a monthly staffing cycle whose year is earlier than
            // the current year; yearly records or current-year records keep them.
            if (id == STAFF_CYCLE_MONTH && yearInt < curYearInt) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"copyuseorgdetail",
                        "copymuldimendetail"});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        super.beforeDoOperation(args);
        // The flag is cleared before every operation and set again only for the import, so it
        // never outlives one rebind.
        this.getPageCache().put("isInit", null);
        if ("importuseorgdetail".equals(operateKey)) {
            this.getPageCache().put("isInit", "true");
        }
    }

    private void setEntryLongName() {
        DynamicObjectCollection useOrgEntry = this.getModel().getEntryEntity("bentryentity");
        // With no use-org rows there is nothing to fill in, and the edit-mode visibility setting
        // is skipped as well.
        if (CollectionUtils.isEmpty(useOrgEntry)) {
            return;
        }
        OperationStatus operateStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(operateStatus)) {
            StaffFormService.create(this.getView(), this.getModel()).setVisibleByUseOrg();
        }
        // Picks rows with no parent long name, leaving out the admin root organization.
        List<DynamicObject> list = useOrgEntry.stream().filter(dy -> HRStringUtils
                .isEmpty(dy.getString("bparentlongname")) && dy
                .getLong("buseorg.id") != OrgServiceUtil.getAdminRootOrgId())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Collecting into a set removes duplicates, so each org is looked up once even if several
        // rows share it.
        Set<Long> adminOrgIds = list.stream().map(dyn -> dyn.getLong("buseorg.id"))
                .collect(Collectors.toSet());
        // Long names are resolved as of today, with the time part removed.
        Map<Long, String> orgLongNameMap = StaffCommonService
                .getOrgNameMap(adminOrgIds, HRDateTimeUtils.truncateDate(new Date()));
        // A row whose org is not in the returned map gets null as its long name.
        list.forEach(dy -> dy
                .set("bparentlongname", orgLongNameMap.get(dy.getLong("buseorg.id"))));
    }

    @Override
    public void afterBindData(EventObject event) {
        // Sets the entry fields' enabled state after binding, in every form status.
        StaffFormService.create(this.getView()).setEntryFieldEnable();
    }
}
