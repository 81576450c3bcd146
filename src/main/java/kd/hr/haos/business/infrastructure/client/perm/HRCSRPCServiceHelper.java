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
     * 表单控件上设置的提示语（纯文本），提示语中的字段取自页面数据
     */
    @SuppressWarnings("unchecked")
    public static List<String> queryPromptForString(IFormView view, String formId, String controlKey) {
        return (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString",
                new Object[]{formId, controlKey, view.getModel().getDataEntity()});
    }
}
