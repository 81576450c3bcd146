/*
 * Sets visibility, enablement and a result dialog on the staffing form from its bound data model.
 * create builds one service per view and holds that view and its model; the one-argument form uses
 * the view's own model. Each method reads model fields such as dimension or the bentryentity rows,
 * then toggles controls on the same view. The methods share no state beyond the view and model,
 * and they can be called in any order.
 */
package kd.hr.haos.formplugin.web.staff.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 编制信息页面服务：按编制项目与使用组织明细设置页面
 */
public final class StaffFormService {
    /** 使用组织明细：弹性控制的控制策略 */
    private static final String CONTROL_ELASTIC = "2";
    /** 操作结果页 */
    private static final String OPERATION_RESULT_FORM = "haos_operationresult";

    private final IFormView view;
    private final IDataModel model;

    private StaffFormService(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    public static StaffFormService create(IFormView view, IDataModel model) {
        return new StaffFormService(view, model);
    }

    public static StaffFormService create(IFormView view) {
        return new StaffFormService(view, view.getModel());
    }

    /** 编制项目变更：带出项目的控编维度，有维度时才显示多维度明细 */
    public void staffProjectChanged(DynamicObject staffProject) {
        // Builds a fresh collection of the dimension property's item type, so the model value is
        // replaced and not appended to; a null project leaves it empty, which clears the field.
        MulBasedataDynamicObjectCollection dimensions = new MulBasedataDynamicObjectCollection(
                ((MulBasedataProp) model.getProperty("dimension")).getDynamicCollectionItemPropertyType(), null);
        if (staffProject != null) {
            staffProject.getDynamicObjectCollection("dimension")
                    .forEach(dim -> dimensions.addNew().set("fbasedataid", dim.get("fbasedataid")));
        }
        model.setValue("dimension", dimensions);
        // Visibility follows the collection just set, so a project with no dimensions hides
        // muldimensionpanel.
        view.setVisible(!dimensions.isEmpty(), "muldimensionpanel");
    }

    /** 有控编维度时才显示维度相关按钮 */
    public void setDimensionBtnVisible() {
        // Reads the dimension value already stored in the data entity, not any project, so it
        // reflects what the model currently holds.
        boolean hasDimension = !model.getDataEntity().getDynamicObjectCollection("dimension").isEmpty();
        view.setVisible(hasDimension, "adddimension", "copymuldimendetail");
    }

    /** 使用组织明细中有弹性控制的行时才显示弹性列 */
    public void setVisibleByUseOrg() {
        // Shows belasticcount when at least one row has control strategy "2"; an empty entry hides
        // it.
        boolean hasElastic = model.getEntryEntity("bentryentity").stream()
                .anyMatch(row -> CONTROL_ELASTIC.equals(row.getString("bcontrolstrategy")));
        view.setVisible(hasElastic, "belasticcount");
    }

    /** 以所给标题打开操作结果页，显示结果信息，关闭时回调 */
    public void showOperationResultPage(String title, String message, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_RESULT_FORM);
        parameter.setCaption(title);
        parameter.setCustomParam("message", message);
        // Opened modal; the supplied callback is attached to the form's close.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** 已保存的使用组织行不可再改组织，新增行可改 */
    public void setEntryFieldEnable() {
        DynamicObjectCollection rows = model.getEntryEntity("bentryentity");
        for (int i = 0; i < rows.size(); i++) {
            // A row id of 0 marks a row not yet saved, so only those rows keep buseorg editable;
            // for example, rows with ids 0 and 123 get enable true and false.
            view.setEnable(rows.get(i).getLong("id") == 0L, i, "buseorg");
        }
    }
}
