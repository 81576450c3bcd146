package kd.hr.haos.business.domain.staff.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

/**
 * 员工占编信息同步服务
 */
public interface ISyncPersonStaffService {
    /** 组织的系统参数中的不占编规则（org、rule、policyid）；未设置时为空 */
    Map<String, Object> getSystemParameterRule(Long orgId);

    /** 组织是否正在同步占编信息 */
    boolean isOrgSyncIng(Long orgId);

    /** 标记组织是否正在同步 */
    void cacheSyncIngTag(Long orgId, boolean syncIng);

    /** 派发组织自 startDate 起的员工占编信息同步任务，任务窗口关闭时回调 */
    void dispatchSyncSpecialRuleStaffTask(Long orgId, String taskName, CloseCallBack closeCallBack, IFormView view,
                                          Date startDate);

    /** 派发所给编制信息所属各组织自 startDate 起的员工占编信息同步任务，并标记这些组织正在同步 */
    void batchDispatchSyncSpecialRuleStaffTaskStaffScope(List<Long> staffIds, String taskName,
                                                         CloseCallBack closeCallBack, IFormView view, Date startDate);
}
