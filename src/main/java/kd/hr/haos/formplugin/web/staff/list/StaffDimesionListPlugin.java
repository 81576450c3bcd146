/*
 * Lets staff dimensions of the combined kind be created and edited in the haos_combdimension modal
 * form. Other dimensions use the list's default handling. A successful "addcomb" operation opens
 * that form in add mode. A hyperlink on a combined dimension opens it in edit mode instead of the
 * default page.
 */
package kd.hr.haos.formplugin.web.staff.list;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.hr.haos.business.domain.staff.service.impl.StaffDimensionRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 编制维度（列表插件）
 */
public final class StaffDimesionListPlugin extends HRDataBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The form opens only when "addcomb" returned a result that reports success.
        if (operateKey.equals("addcomb")
            && afterDoOperationEventArgs.getOperationResult() != null
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            openCombDimPage(OperationStatus.ADDNEW, null);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row key is cast to Long for the lookup, so the list's primary key is a long
        // id.
        DynamicObject dimension = StaffDimensionRepository.getInstance().getDimensionById((Long) list.getFocusRowPkId());
        if (dimension != null && dimension.getBoolean("iscombdim")) {
            // Only combined dimensions cancel the default hyperlink page. Others, or a missing
            // dimension, open normally.
            args.setCancel(true);
            openCombDimPage(OperationStatus.EDIT, dimension.getString("id"));
        }
    }

    private void openCombDimPage(OperationStatus status, String id) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(status);
        formShowParameter.setFormId("haos_combdimension");
        formShowParameter.setHasRight(true);
        // The add path passes null, so no primary key is set and the form opens empty.
        if (HRStringUtils.isNotEmpty(id)) {
            formShowParameter.setPkId(id);
        }
        getView().showForm(formShowParameter);

    }

}
