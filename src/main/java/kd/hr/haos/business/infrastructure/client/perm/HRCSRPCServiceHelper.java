/*
 * Calls the hrcs IHRCSService remotely to get the prompt texts of a form control, evaluated
 * against the view's current data entity.
 */
package kd.hr.haos.business.infrastructure.client.perm;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 人力云公共服务（hrcs）的调用
 */
public final class HRCSRPCServiceHelper {
    private HRCSRPCServiceHelper() {
    }

    /**
     * 表单控件上设置的提示语（纯文本），提示语中的字段取自页面数据；没有设置提示语时为 null
     */
    @SuppressWarnings("unchecked")
    public static List<String> queryPromptForString(IFormView view, String formId, String controlKey) {
        List<String> prompts = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString",
                new Object[]{formId, controlKey, view.getModel().getDataEntity()});
        // An empty list is turned into null, so callers have only one "no prompt" case to check.
        return prompts == null || prompts.isEmpty() ? null : prompts;
    }
}
