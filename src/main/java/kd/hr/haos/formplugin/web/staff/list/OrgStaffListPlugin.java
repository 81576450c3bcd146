/*
 * Customizes the staff list: it formats the elastic-count and status columns for each row, reacts
 * to finished list operations, and opens detail pages on hyperlink clicks. A successful delete, a
 * single-row modify and the usage query each open a page or show a notice. A successful enable
 * dispatches a batch sync task. Pages and tasks opened with a CloseCallBack carry one of two
 * action ids, and closedCallBack routes them back, either refreshing the list or reading the
 * finished task's result. The current-year rule in isUsing decides both the status column text and
 * whether the usage query may open.
 */
package kd.hr.haos.formplugin.web.staff.list;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.haos.business.domain.staff.service.ISyncPersonStaffService;
import kd.hr.haos.business.domain.staff.service.impl.StaffRepository;
import kd.hr.haos.business.domain.staff.service.impl.SyncPersonStaffServiceImpl;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class OrgStaffListPlugin extends HRDataBaseList implements OrgStaffConstants {

    /**
     * Action id for the operation-result page shown after a delete without confirm; closedCallBack
     * refreshes the list when that page closes.
     */
    private static final String DELETE_CONFIRM_CALL_BACK = "deleteConfirmCallBack";
    /**
     * Created with each plugin instance and used only for the batch sync dispatched after a
     * successful enable.
     */
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();
    /**
     * Action id passed with the enable sync task; closedCallBack hands that task's returned data
     * to taskCallBack.
     */
    private static final String TASKCLOSEBACK_ENABLE = "taskcloseback_enable";

    /**
     * Called for each cell while the list packages row data. Only two columns are reformatted;
     * other cells, and these cells when their conditions fail, keep the default format value.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        if (source instanceof IntegerColumnDesc) {
            String key = ((IntegerColumnDesc) source).getKey();
            if ("staffelasticcount".equals(key)) {
                Integer count = evt.getRowData().getInt("staffelasticcount");
                // Control mode "2" marks the count as a percentage, so 15 becomes "15%"; other
                // modes leave the plain number.
                if ("2".equals(evt.getRowData().getString("staffelasticcontrol"))) {
                    evt.setFormatValue(count + "%");
                }
            }
        } else if (source instanceof DynamicTextColumnDesc) {
            String key = ((DynamicTextColumnDesc) source).getKey();
            String enable = evt.getRowData().getString("enable");
            // Status text is set only for enabled rows; other rows keep whatever the column shows
            // by default.
            if ("staffstatus".equals(key) && "1".equals(enable)) {
                Date staffYear = evt.getRowData().getDate("year");
                if (isUsing(staffYear)) {
                    evt.setFormatValue(ResManager.loadKDString("使用中", "OrgStaffListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
                } else {
                    evt.setFormatValue(ResManager.loadKDString("已结束", "OrgStaffListPlugin_2", "hrmp-haos-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Branches on the operation key after the superclass handling; keys other than the four below
     * get nothing extra.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a delete with a non-null, successful result gets feedback; a failed delete shows
        // nothing here and does not refresh.
        if ("donothing_delete".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption option = formOperate.getOption();
            // 操作结果窗口回调
            if (option.containsVariable("title") && option.containsVariable("message")
                    && option.containsVariable("showConfirm")) {
                String title = option.getVariableValue("title");
                String message = option.getVariableValue("message");
                String showConfirm = option.getVariableValue("showConfirm");
                if (HRStringUtils.equals(showConfirm, String.valueOf(true))) {
                    // 有确认，默认确定，提交提示信息，刷新列表
                    getView().showTipNotification(message);
                    getView().invokeOperation("refresh");
                } else {
                    // 没有确认项，显示弹框，并刷新列表：
                    CloseCallBack closeCallBack = new CloseCallBack(this, DELETE_CONFIRM_CALL_BACK);
                    // The result page carries DELETE_CONFIRM_CALL_BACK, so the refresh happens in
                    // closedCallBack after the user closes the page, not here.
                    StaffFormService.create(getView()).showOperationResultPage(title, message, closeCallBack);
                }
            } else {
                // 操作结果不带有回调参数：直接刷新列表即可
                getView().showSuccessNotification(ResManager.loadKDString("删除成功", "OrgStaffListPlugin_0", "hrmp-haos-opplugin", new Object[0]));
                getView().invokeOperation("refresh");
            }
        } else if ("donothing_modify".equals(operateKey)) {
            final ListSelectedRowCollection listSelectedData = ((Donothing) afterDoOperationEventArgs.getSource()).getListSelectedData();
            // No selected row or more than one is rejected before anything opens, so the edit
            // page is only opened for a single selection.
            if (listSelectedData.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择1条数据进行变更。", "OrgStaffListPlugin_9", "hrmp-haos-formplugin", new Object[0]));
                return;
            }
            BaseShowParameter parameters = new BaseShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameters.setFormId("haos_staff");
            String captionName = listSelectedData.get(0).getName();
            // 标题中的名称最多保留80个字符
            if (captionName.length() > 80) {
                captionName = captionName.substring(0, 80);
            }
            parameters.setCaption(ResManager.loadKDString("变更编制信息-", "OrgStaffListPlugin_7", "hrmp-haos-formplugin", new Object[0]).concat(captionName));
            // The form is keyed by the focused row's primary key, while the caption comes from the
            // first selected row.
            final Object pkId = ((Donothing) afterDoOperationEventArgs.getSource()).getListFocusRow().getPrimaryKeyValue();
            parameters.setPkId(pkId);
            parameters.setStatus(OperationStatus.EDIT);
            parameters.setCustomParam("opentype", "1");
            getView().showForm(parameters);
        } else if ("donothing_openreport".equals(operateKey)) {
            showRemainListView(afterDoOperationEventArgs);
        } else if ("enable".equals(operateKey)) {
            // A null result is treated as no successful ids, so no sync is dispatched.
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult() == null ? new ArrayList<>() : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if (!CollectionUtil.isEmpty(successPkIds)) {
                // Ids are parsed from their string form, so Long and String primary keys both
                // become Long.
                List<Long> staffIdList = successPkIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
                DynamicObject[] staffDynArr = StaffRepository.getInstance().queryStaffByIdList(staffIdList);
                // The earliest staff year among the enabled records sets the sync start: if the
                // years span N-1 and N, the sync starts from the first day of year N-1.
                Date minDate = Arrays.stream(staffDynArr).map(dyn -> dyn.getDate("year")).collect(Collectors.minBy(Date::compareTo)).get();
                Date firstDateOfYear = OrgDateTimeUtil.getFirstDateOfYear(minDate);
                String taskName = ResManager.loadKDString("[批量同步]-员工占编信息", "OrgStaffListPlugin_8", "hrmp-haos-formplugin", new Object[0]);
                // The callback id routes the task's closing data back through closedCallBack to
                // taskCallBack.
                syncPersonStaffService.batchDispatchSyncSpecialRuleStaffTaskStaffScope(new ArrayList<>(staffIdList), taskName, new CloseCallBack(this, TASKCLOSEBACK_ENABLE), getView(), firstDateOfYear);
            }
        }
    }

    /**
     * Only the two action ids set in this class are handled; any other id gets only the superclass
     * behaviour.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (DELETE_CONFIRM_CALL_BACK.equals(actionId)) {
            getView().invokeOperation("refresh");
        } else if (TASKCLOSEBACK_ENABLE.equals(actionId)) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    // 编制查询操作
    private void showRemainListView(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The guards run in order: more than one row, no row, disabled record, not in use. The
        // first one that fails shows its tip and stops, so the remaining-staff list opens only for
        // one enabled, in-use record.
        ListSelectedRowCollection listSelectedData = ((Donothing) afterDoOperationEventArgs.getSource()).getListSelectedData();
        if (listSelectedData.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量查询，请重新选择编制信息。", "OrgStaffListPlugin_3", "hrmp-haos-formplugin", new Object[0]));
            return;
        }
        if (listSelectedData.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要查询的编制信息。", "OrgStaffListPlugin_4", "hrmp-haos-formplugin", new Object[0]));
            return;
        }
        long staffId = Long.parseLong(listSelectedData.get(0).getPrimaryKeyValue().toString());
        // Only year and enable are loaded, the two fields the checks below read.
        DynamicObject staffDy = StaffRepository.getInstance().queryStaffById("year, enable", staffId);
        if (!"1".equals(staffDy.getString("enable"))) {
            getView().showTipNotification(ResManager.loadKDString("未启用的编制信息不能查询使用情况。", "OrgStaffListPlugin_5", "hrmp-haos-formplugin", new Object[0]));
            return;
        }
        if (!this.isUsing(staffDy.getDate("year"))) {
            getView().showTipNotification(ResManager.loadKDString("仅支持查询编制状态为使用中的编制信息。", "OrgStaffListPlugin_6", "hrmp-haos-formplugin", new Object[0]));
            return;
        }
        ListShowParameter parameters = new ListShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameters.setBillFormId("haos_remainstafflist");
        // The chosen staff id travels to the haos_remainstafflist page as custom parameter
        // "staff".
        parameters.setCustomParam("staff", staffId);
        getView().showForm(parameters);
    }

    /**
     * 判断 给定的编制年份，是否正在使用中；
     */
    private boolean isUsing(Date staffYear) {
        // Compares calendar years only. If the current year is N, a record for year N or later
        // counts as in use and one for N-1 has ended, whatever the month.
        return HRDateTimeUtils.getYear(staffYear) >= HRDateTimeUtils.getYear(new Date());
    }

    /**
     * Reads the data a closed task page returns. Nothing is shown if the data is not a map, the
     * task info is blank, the task has not ended, the result does not parse to a map, or its
     * success flag is missing or false.
     */
    private void taskCallBack(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            // 任务信息为空时不处理
            if (HRStringUtils.isBlank(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd()) {
                // 从任务信息中获取结果
                String data = taskInfo.getData();
                // fastjson parses the task's data string; success is read as a Boolean under the
                // key "success".
                Map dataMap = JSONObject.parseObject(data, Map.class);
                if (dataMap == null) {
                    return;
                }
                final Boolean success = (Boolean) dataMap.get("success");
                if (success != null && success) {
                    final String msg = ResManager.loadKDString("[批量同步]-员工占编信息任务完成",
                            "OrgParameterconsoleEdit_2", "hrmp-haos-formplugin", new Object[0]);
                    getView().showMessage(msg);
                }
            }
        }
    }

    /**
     * Cancels the list's own hyperlink handling and opens the clicked row in view mode in a new
     * main tab, after checking that the row still exists in haos_staff.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        // The form id comes from the list, so the row opens in whichever bill form the list is
        // bound to.
        String formId = billList.getBillFormId();

        // 取消默认的超链接打开行为，由下面的逻辑自行打开页面
        args.setCancel(true);

        // 数据已被删除时提示刷新页面
        HRBaseServiceHelper staffHelper = new HRBaseServiceHelper(STAFF_ENTITY);
        QFilter idFilter = new QFilter("id", "=", primaryKeyValue);
        // A small lookup is enough to tell whether the record still exists; the fields it returns
        // are not used further.
        DynamicObject staff = staffHelper.queryOne("id,name,number", new QFilter[]{idFilter});
        if (staff == null) {
            getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "OrgStaffListPlugin_10", "hrmp-haos-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(primaryKeyValue);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setFormId(formId);
        // Appending the primary key gives each clicked row its own page id under this list's page.
        parameter.setPageId(this.getView().getPageId() + primaryKeyValue);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(parameter);
    }
}
