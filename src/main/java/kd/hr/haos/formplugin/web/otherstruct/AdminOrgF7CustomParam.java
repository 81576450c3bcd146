/*
 * Copies the "struct_project_ids" and "struct_project_classify_id" custom parameters from an
 * opening view onto a list's show parameter, so the opened F7 list sees the same structure
 * context.
 */
package kd.hr.haos.formplugin.web.otherstruct;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;

public class AdminOrgF7CustomParam {
    public static void setCustomParam(ListShowParameter formShowParameter, IFormView formView) {
        //将父页面的自定义参数传入。
        formShowParameter.setCustomParam("struct_project_ids", formView.getFormShowParameter().getCustomParam("struct_project_ids"));
        //自定义组织类型
        formShowParameter.setCustomParam("struct_project_classify_id",  formView.getFormShowParameter().getCustomParam("struct_project_classify_id"));
    }
}
