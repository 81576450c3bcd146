/*
 * Fills a read-only entry grid with either the roles or the role-holding employees of one
 * organization, choosing by the "formId" parameter set by the organization list. Only rows whose
 * organization is enabled and whose end date is later than now are shown. Clicks on the
 * organization or role detail link can be redirected to a form built from the "numberprefix"
 * parameter.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Locale;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 机构调整组织角色人员平铺插件
 */
public final class OthOrgRoleEmpRelViewPlugin extends HRDynamicFormBasePlugin implements OthStructConstants, Consumer<BeforeF7ViewDetailEvent> {

    @Override
    public void beforeBindData(EventObject e) {
        // An unknown formId leaves data null, so the grid is left untouched.
        super.beforeBindData(e);
        Long orgId = (Long) getView().getFormShowParameter().getCustomParam("adminorg");
        // 获取视图标识
        String formId = (String) getView().getFormShowParameter().getCustomParam("formId");

        DynamicObject[] data = null;
        OtherRoleEmpService service = new OtherRoleEmpService();
        // 查询组织角色
        if ("haos_othroleview".equals(formId)) {
            // 角色
            data = service.queryRoleData(orgId, "id,number,name,adminorg,startdate,enddate,adminorg.enable");
            // Drops roles whose organization's "adminorg.enable" is not "1".
            data = Arrays.stream(data).filter(dyn -> "1".equals(dyn.getString("adminorg.enable"))).toArray(DynamicObject[]::new);
        } else if ("haos_othemproleorgrelview".equals(formId)) {
            // 人员
            data = service.queryRoleEmpData(orgId,
                    "enddate,startdate,ischarge,otherrole,employee.name,employee.empnumber,adminorg,enddate,adminorg.enable");
            data = Arrays.stream(data).filter(dyn -> "1".equals(dyn.getString("adminorg.enable"))).toArray(DynamicObject[]::new);
        }
        // The entry grid is cleared first so rebinding does not append duplicates. Rows with a
        // null end date are skipped.
        if (data != null) {
            DynamicObjectCollection entryEntity = getModel()
                    .getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            entryEntity.clear();
            for (DynamicObject datum : data) {
                // 只显示结束日期晚于当前时间的数据
                if (datum.getDate("enddate") != null) {
                    if (datum.getDate("enddate").after(HRDateTimeUtils.getNowDate())) {
                        DynamicObject entryRow = entryEntity.addNew();
                        // 角色
                        switch (formId) {
                            // Role rows copy number, name, organization and start date but not the
                            // end date.
                            case "haos_othroleview":
                                entryRow.set("number", datum.get("number"));
                                entryRow.set("name", datum.get("name"));
                                entryRow.set("adminorg", datum.get("adminorg"));
                                entryRow.set("startdate", datum.get("startdate"));
                                break;
                            // 人员
                            case "haos_othemproleorgrelview":
                                // Person rows take the name from the employee and put the employee
                                // number in the "person" field.
                                entryRow.set("name", datum.get("employee.name"));
                                entryRow.set("person", datum.get("employee.empnumber"));
                                entryRow.set("adminorg", datum.get("adminorg"));
                                entryRow.set("otherrole", datum.get("otherrole"));
                                entryRow.set("ischarge", datum.get("ischarge"));
                                entryRow.set("startdate", datum.get("startdate"));
                                entryRow.set("enddate", datum.get("enddate"));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // This plugin is registered as the detail-view listener on both base-data fields. The null
        // checks let the same plugin serve forms that lack one of them.
        super.registerListener(e);
        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        if (adminOrg != null) {
            adminOrg.addBeforeF7ViewDetailListener(this);
        }
        BasedataEdit otherRole = this.getView().getControl("otherrole");
        if (otherRole != null) {
            otherRole.addBeforeF7ViewDetailListener(this);
        }
    }

    /**
     * With no "numberprefix", it returns without cancelling, so the platform's default detail view
     * opens. Otherwise it cancels that view and opens a read-only form whose id is the base entity
     * id plus "_" plus the lower-cased prefix. For example, base entity "x" with prefix "AB" gives
     * "x_ab". Locale.ROOT keeps the lower-casing independent of the user's locale.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        FormShowParameter thisFormShowParameter = this.getView().getFormShowParameter();
        Object numberPrefix = thisFormShowParameter.getCustomParam("numberprefix");
        if (ObjectUtils.isEmpty(numberPrefix)) {
            return;
        }
        beforeF7ViewDetailEvent.setCancel(true);
        BasedataEdit source = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
        String baseEntityId = ((BasedataProp) source.getProperty()).getBaseEntityId();
        String formId = baseEntityId + "_" + numberPrefix.toString().toLowerCase(Locale.ROOT);
        String fieldKey = source.getFieldKey();
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        int rowKey = beforeF7ViewDetailEvent.getRowKey();
        // The pk comes from the clicked row, so the cell must hold a value. Any other field opens
        // the form without a pk.
        if ("adminorg".equals(fieldKey)) {
            // 获得行政组织的基础数据信息
            DynamicObject adminOrg = (DynamicObject) getModel().getValue("adminorg", rowKey);
            formShowParameter.setPkId(adminOrg.getPkValue());
        } else if ("otherrole".equals(fieldKey)) {
            DynamicObject otherRole = (DynamicObject) getModel().getValue("otherrole", rowKey);
            formShowParameter.setPkId(otherRole.getPkValue());
        }
        this.getView().showForm(formShowParameter);
    }
}
