/*
 * Guards and follows up the saving of an organization's staffing special rule on the parameter
 * console. Before save, the rule edited in the settings sub-page is compared with the rule the
 * system holds for the organization. If they differ, a sync still running blocks the save;
 * otherwise a new policy is created, its id is written back, the old policy is deleted and a
 * syncing tag is cached. After save, the ruleChange flag decides whether a batch sync task is
 * dispatched or the tag is cleared. When the task window closes, closedCallBack reads its result
 * and shows a message on success.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.haos.business.domain.staff.service.IStaffProjectService;
import kd.hr.haos.business.domain.staff.service.ISyncPersonStaffService;
import kd.hr.haos.business.domain.staff.service.impl.StaffProjectServiceImpl;
import kd.hr.haos.business.domain.staff.service.impl.SyncPersonStaffServiceImpl;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 参数控制台——员工编制信息参数设置插件
 *
 *
 */
public final class OrgParameterconsoleEdit extends HRDataBaseEdit implements OrgStaffConstants {

    /**
     * Both services are created once per plugin instance and shared by the save checks and the
     * post-save dispatch.
     */
    private static final Log logger = LogFactory.getLog(OrgParameterconsoleEdit.class);
    private IStaffProjectService staffProjectService = new StaffProjectServiceImpl();
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    /**
     * Action id that ties the close callback of the dispatched sync task to closedCallBack.
     */
    private static final String TASKCLOSEBACK = "taskcloseback";

    /**
     * 描述:是否修改过不占编制规则,默认false,
     * 在beforeItemClick#handleSpecialRulePolicy中改为true
     */
    private boolean ruleChange = false;

    @Override
    public void initialize() {
        // Registers the toolbar so that beforeItemClick and itemClick are raised for its items.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the save item is checked; every other toolbar item passes through untouched.
        if (!HRStringUtils.equals("save", itemKey)) {
            return;
        }
        handleSpecialRulePolicy(evt);
    }

    private DynamicObject getConfigDyn() {
        // The edited parameters live in another view whose page id is cached under
        // "TabParaSettings_PageId". Its data entity is returned directly, so values read and set
        // here are the ones that get saved.
        IFormView parameterView = this.getView().getViewNoPlugin(
                this.getPageCache().get("TabParaSettings_PageId"));
        IDataModel parameterModel = parameterView.getService(IDataModel.class);
        return parameterModel.getDataEntity();
    }

    private void handleSpecialRulePolicy(BeforeItemClickEvent evt) {
        Long orgId = this.getOrgId();

        Map<String, Object> specialRuleFromSys = this.syncPersonStaffService
                .getSystemParameterRule(orgId);
        // A system rule with no "rule" key reads as an empty string, so an absent old rule equals
        // an empty new rule.
        String oldSpecialRule = specialRuleFromSys.getOrDefault("rule", "").toString();

        DynamicObject newConfigDyn = this.getConfigDyn();
        String newSpecialRuleStr = newConfigDyn.getString("staffspecialrule");
        // staffspecialrule holds JSON text; when the text is absent, parsing yields null, which is
        // replaced by an empty map.
        Map<String, Object> newRuleMap = JSONObject.parseObject(newSpecialRuleStr, Map.class);
        if (newRuleMap == null) {
            newRuleMap = Maps.newHashMapWithExpectedSize(8);
        }
        // A rule stored for another organization is discarded. For example, org "100" in the JSON
        // while the form's org is 200 clears the map, so the new rule becomes "".
        String ruleOrg = String.valueOf(newRuleMap.getOrDefault("org", 0L));
        if (!HRStringUtils.equals(ruleOrg, String.valueOf(orgId))) {
            newRuleMap.clear();
        }
        String newSpecialRule = newRuleMap.getOrDefault("rule", "").toString();

        // Everything below runs only when the rule text actually changed.
        if (!HRStringUtils.equals(oldSpecialRule, newSpecialRule)) {
            //判断上次不占编修改是否已经同步完成
            boolean sync = this.syncPersonStaffService.isOrgSyncIng(orgId);
            // Cancelling here keeps a second rule change from starting while the previous one is
            // still being synced.
            if (sync) {
                evt.setCancel(true);
                String msg = ResManager
                        .loadKDString("上一次不占编规则修改未完成同步，请稍后再试。", "OrgParameterconsoleEdit_0",
                                "hrmp-haos-formplugin");
                getView().showTipNotification(msg);
                return;
            }
            // Read by itemClick after the save to decide whether to dispatch the sync task.
            this.ruleChange = true;
            // An empty map means the rule was removed; no new policy is added, and only the old
            // one is deleted below.
            if (newRuleMap.size() != 0) {
                Long newPolicyId = this.staffProjectService.addPolicy(newRuleMap);
                // A null or zero id counts as failure; the save is cancelled before the tag is set
                // or the old policy is deleted.
                if (newPolicyId == null || newPolicyId == 0) {
                    evt.setCancel(true);
                    String msg = ResManager
                            .loadKDString("修改不占编规则失败，请稍后再试。", "OrgParameterconsoleEdit_3",
                                    "hrmp-haos-formplugin");
                    getView().showTipNotification(msg);
                    return;
                }
                // The new policy id is stored inside the saved JSON, so a later change can find it
                // through the system parameter's policyid and delete it.
                newRuleMap.put("policyid", newPolicyId);
                newConfigDyn.set("staffspecialrule", JSONObject.toJSONString(newRuleMap));
            }
            // The org is tagged as syncing before the old policy is deleted; isOrgSyncIng reads
            // this tag on the next save.
            this.syncPersonStaffService.cacheSyncIngTag(orgId, true);
            // With no stored policyid, 0 is passed.
            this.staffProjectService.delPolicy(Long.valueOf(
                    specialRuleFromSys.getOrDefault("policyid", 0L).toString()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (HRStringUtils.equals(itemKey, "save")) {
            Long orgId = this.getOrgId();
            // ruleChange is set only by handleSpecialRulePolicy when the rule differed and no sync
            // was running.
            if (this.ruleChange) {
                // The localized task name gets the organization name inserted at %s, or an empty
                // string when no org is selected.
                String taskName = String.format(Locale.ROOT, ResManager
                        .loadKDString("[批量同步]-%s-员工占编信息", "OrgParameterconsoleEdit_1",
                                "hrmp-haos-formplugin"), this.getOrgName());
                // The sync covers the period from the first day of the current year.
                Date firstDayOfCurYear = OrgDateTimeUtil.getFirstDayOfCurYear();
                this.syncPersonStaffService.dispatchSyncSpecialRuleStaffTask(orgId, taskName,
                        new CloseCallBack(this, TASKCLOSEBACK), getView(), firstDayOfCurYear);
            } else {
                // With no rule change, the org's syncing tag is set to false.
                this.syncPersonStaffService.cacheSyncIngTag(orgId, false);
            }
        }
    }

    private Long getOrgId() {
        // Returns 0 when the orgfield is empty, so later lookups and comparisons get a number
        // instead of null.
        return Optional
                .ofNullable(this.getModel().getDataEntity().getDynamicObject("orgfield"))
                .map(it -> it.getLong("id"))
                .orElse(0L);
    }

    private String getOrgName() {
        // Returns an empty string when no organization is selected.
        return Optional
                .ofNullable(this.getModel().getDataEntity().getDynamicObject("orgfield"))
                .map(it -> it.getString("name"))
                .orElse("");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of the sync task window is handled here; other callbacks are left to the
        // parent class.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), TASKCLOSEBACK)) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    private void taskCallBack(Object returnData) {
        // A return value that is not a map, or has no task info, is ignored silently.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map) returnData;
        String taskInfoStr = (String) result.get("taskinfo");
        if (HRStringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            //监听结束的任务
            return;
        }
        String data = taskInfo.getData();
        // The task's data is JSON. A missing or false "success" entry, or unparseable data, shows
        // no message.
        Map dataMap = JSONObject.parseObject(data, Map.class);
        if (dataMap == null) {
            return;
        }
        Boolean success = (Boolean) dataMap.get("success");
        if (success != null && success) {
            String msg = ResManager
                    .loadKDString("[批量同步]-员工占编信息任务完成", "OrgParameterconsoleEdit_2",
                            "hrmp-haos-formplugin");
            this.getView().showMessage(msg);
        }
    }

}
