/*
 * Edits a combined dimension record. The combdim picker is limited to dimensions that are not
 * combined themselves, and the record is flagged as combined before any operation. After a
 * successful save, the parent list is refreshed. Once the record is referenced as
 * haos_dynamicdimension data, combdim is locked.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.DimensionConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 描述: 员工编制组合维度插件
 */
public final class OrgStaffCombDimensionEdit extends HRDataBaseEdit implements
        BeforeF7SelectListener, DimensionConstants {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The combdim control is cast to a multi-select base-data field so this plugin can filter
        // its picker.
        Control control = this.getView().getControl("combdim");
        ((MulBasedataEdit) control).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (HRStringUtils.equals("combdim", beforeF7SelectEvent.getProperty().getName())) {
            // Only dimensions with iscombdim "0" are offered, so one combined dimension cannot be
            // made of other combined ones.
            beforeF7SelectEvent
                    .addCustomQFilter(new QFilter("iscombdim", "=", "0"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The flag is set before every operation, not only before save.
        this.getModel().setValue("iscombdim", true);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        //保存成功后刷新父页面
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) &&
                afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().invokeOperation("refresh");
                // Sends the parent's queued refresh action to the client.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 被引用时锁定组合维度字段
        this.setFieldLocked();
    }

    private void setFieldLocked() {
        //新增数据不用判断
        long id = this.getModel().getDataEntity().getLong("id");
        // A record not yet saved has id 0 and cannot be referenced, so no check is made.
        if (id == 0L) {
            return;
        }

        //是否被引用
        if (this.isRefrenced(DIMENSION_ENTITY, id)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"combdim"});
        }
    }

    /**
     * 检查指定实体的数据是否被引用
     */
    private boolean isRefrenced(String entityId, Long id) {
        if (id == 0) {
            return false;
        }
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // References from draft data also count, so a draft using this dimension also locks the
        // field.
        checker.setDraftValidReference(true);
        Object[] ids = new Object[]{id};
        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // The entity's metadata is cast to a base-data type, which checkRef requires.
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef(
                (BasedataEntityType)baseEntityType, ids);
        // Any entry in the result means at least one reference exists.
        return !checkResult.isEmpty();
    }

}
