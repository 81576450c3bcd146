package kd.hr.haos.business.infrastructure.client.perm;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 调用人力云公共服务（hrcs）
 */
public final class HRCSRPCServiceHelper {
    private HRCSRPCServiceHelper() {
    }

    /** 表单控件的提示文本（以页面数据填充），没有设置提示时为 null */
    @SuppressWarnings("unchecked")
    public static List<String> queryPromptForString(IFormView view, String formId, String controlKey) {
        List<String> prompts = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService",
                "queryPromptForString", new Object[]{formId, controlKey, view.getModel().getDataEntity()});
        return prompts == null || prompts.isEmpty() ? null : prompts;
    }
}
