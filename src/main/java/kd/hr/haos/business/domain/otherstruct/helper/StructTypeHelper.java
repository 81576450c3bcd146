/*
 * Takes the first prompt set on each field of an entity and shows it as a hover tip on the control
 * with the same key on a form. Structure-type pages use it.
 */
package kd.hr.haos.business.domain.otherstruct.helper;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.TipsSupport;
import kd.hr.haos.business.infrastructure.client.perm.HRCSRPCServiceHelper;

/**
 * 架构类型页面辅助：各架构类型的实体（如 haos_othadminorg_xx）沿用模板实体上设置的字段提示语
 */
public final class StructTypeHelper {
    private StructTypeHelper() {
    }

    /** 把模板实体各字段的第一条提示语作为悬停提示加到页面同名控件上 */
    public static void setTips(IFormView view, String entityId, String[] fieldKeys) {
        for (String fieldKey : fieldKeys) {
            List<String> prompts = HRCSRPCServiceHelper.queryPromptForString(view, entityId, fieldKey);
            Object control = view.getControl(fieldKey);
            // A field is skipped when there is no prompt list, when the first prompt is null, or
            // when its control cannot hold tips, so one missing prompt does not stop the other
            // fields.
            if (prompts == null || prompts.get(0) == null || !(control instanceof TipsSupport)) {
                continue;
            }
            // Each tip is plain text shown on hover, with an icon and no confirm step.
            Tips tips = new Tips();
            tips.setContent(new LocaleString(prompts.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            ((TipsSupport) control).addTips(tips);
        }
    }
}
