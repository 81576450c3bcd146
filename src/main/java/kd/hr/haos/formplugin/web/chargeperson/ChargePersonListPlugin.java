/*
 * Drives the charge-person list page, which shows only rows in data status 1 or 2 and routes its
 * toolbar operations and hyperlinks to modal forms. setFilter reshapes the end-date filter and
 * fixes the sort order. beforePackageData then clears the far-future end date and loads gender and
 * head-portrait values for each page's employees into perNonTsPropMap. packageData reads that map
 * to fill the matching cells, so beforePackageData must run first for each page. New, remove and
 * edit forms report back through closedCallBack, which refreshes the list when the returned
 * OperationResult succeeded.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 部门负责人列表插件
 */
public final class ChargePersonListPlugin extends HRDataBaseList implements HAOSChargePersonConstants {
    /**
     * 部门负责人新增、移除操作回调
     */
    private final static String NEW_REMOVE_CLOSE_CALL_BACK = "newOrRemoveCloseCallBack";

    /**
     * Employee id to employee record (gender.name, headsculpture) for the current page.
     * beforePackageData fills it and packageData reads it. It is replaced only when that page
     * yields at least one employee id; otherwise the previous contents stay.
     */
    private Map<Long, DynamicObject> perNonTsPropMap = new ConcurrentHashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * An open end date is stored as HRBaseUtils.getMaxEndDate() rather than null, so a user filter
     * on leffdt has to be rewritten to compare against that date.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setFilter(SetFilterEvent event) {
        // Picks leffdt filters that use "is not null" or carry the value EMPTY; other leffdt
        // filters pass through unchanged.
        List<QFilter> effDtFilter = event.getQFilters().stream().filter(filter -> filter.getProperty().equals("leffdt") && ("is not null".equals(filter.getCP()) || (filter.getValue() != null && "EMPTY".equals(filter.getValue().toString())))).collect(Collectors.toList());
        effDtFilter.forEach(filter -> {
            if ("is not null".equals(filter.getCP())) {
                // "is not null" becomes "!= max end date", which keeps only rows that have a real
                // end date.
                filter.__setCP("!=");
            } else if ("is null".equals(filter.getCP())) {
                filter.__setCP("=");
            }
            // Every selected filter, whatever its operator, ends up comparing against the max end
            // date.
            filter.__setValue(HRBaseUtils.getMaxEndDate());
        });
        // Status 1 and 2 rows are listed together; validSelectDataStatus treats status 2 as
        // already cancelled.
        event.getQFilters().add(new QFilter("datastatus", "in", new String[]{"1", "2"}));
        // Main charge persons come first, then by status, then by the relation number, with the
        // newest effective date and id last-resort ordering.
        event.setOrderBy("ismain desc,datastatus asc,empposorgrel.number asc,effdt desc,id desc");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        // Date used to store an open end date; rows holding it show an empty end date instead.
        Date date2999 = AdaptHisUtil.getDate2999(null);
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject pageDatum : pageData) {
            // The property checks keep this from failing on row types that lack the field.
            if (pageDatum.getDynamicObjectType().getProperty("leffdt") != null) {
                pageDatum.set("leffdt", date2999.equals(pageDatum.getDate("leffdt")) ? null : pageDatum.getDate("leffdt"));
            }
            if (pageDatum.getDynamicObjectType().getProperty("empposorgrel") != null) {
                // Collects the distinct employee ids on this page, so that one query serves every
                // row.
                personIds.add(pageDatum.getLong("empposorgrel.employee.id"));
            }
        }
        if (!CollectionUtils.isEmpty(personIds)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
            QFilter noDeleteFilter = QFilterHelper.createNoDeleteFilter();
            DynamicObject[] employeeArr = serviceHelper.query(
                    "gender.name,headsculpture,",
                    new QFilter[]{noDeleteFilter, new QFilter("id", "in", personIds)});
            // Keyed by employee id; if the query returns two records with the same id, the first
            // one is kept.
            perNonTsPropMap = Arrays.stream(employeeArr)
                    .collect(Collectors.toMap(employee -> employee.getLong("id"), propInfo -> propInfo, (o1, o2) -> o1));
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Adds empposorgrel.id to the queried fields, so that each row carries the empposorgrel
        // reference read through empposorgrel.employee.id in beforePackageData and packageData.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public List<ListField> getListFields() {

                List<ListField> listFields = super.getListFields();
                ListField empposorgrel = new ListField("empposorgrel.id");
                empposorgrel.setFieldName("empposorgrel");
                listFields.add(empposorgrel);
                return listFields;
            }

        });
    }

    @Override
    public void packageData(PackageDataEvent event) {
        // Runs once per cell. The format value is overridden only for the gender and head-portrait
        // columns, and only when the row's employee was found in perNonTsPropMap.
        super.packageData(event);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        DynamicObject rowData = event.getRowData();
        if (!CollectionUtils.isEmpty(perNonTsPropMap)) {
            DynamicObject nonTsPropInfo = perNonTsPropMap.get(rowData.getLong("empposorgrel.employee.id"));
            if (nonTsPropInfo != null && "employee.gender.name".equals(columnDesc.getFieldKey())) {
                event.setFormatValue(nonTsPropInfo.getString("gender.name"));
            } else if (nonTsPropInfo != null && "employee.headsculpture".equals(columnDesc.getFieldKey())) {
                event.setFormatValue(nonTsPropInfo.getString("headsculpture"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 操作标识
        String operateKey = formOperate.getOperateKey();
        // Operate type "0" opens the add form in ADDNEW status with no selection.
        if ("donothing_new".equals(operateKey)) {
            showChargePersonPage(null, "0");
        } else if ("donothing_removecharge".equals(operateKey)) {
            // Primary keys are parsed from their string form, so a key whose text is not a long
            // would throw here.
            List<Long> selectIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).map(pkObj -> Long.valueOf(pkObj.toString())).collect(Collectors.toList());
            // Operate type "1" opens haos_chargeperson for the selected ids. It opens only when at
            // least one row is selected and none is already cancelled.
            if (this.validSelectDataStatus(selectIds)) {
                showChargePersonPage(selectIds, "1");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The log page opens only after a successful viewchargepersonlog operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("viewchargepersonlog".equals(operateKey)) {
            showChargePersonLogPage();
        }
    }

    /**
     * 弹窗回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The child forms are expected to return an OperationResult; a null or failed result
        // leaves the list unchanged.
        OperationResult operationResult = (OperationResult) closedCallBackEvent.getReturnData();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        BillList billList = this.getView().getControl("billlistap");
        if (NEW_REMOVE_CLOSE_CALL_BACK.equals(actionId)) {
            // The new and remove flows run a full refresh operation and then show a success
            // message. An edit made through the "modify" callback only reloads the grid.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ChargePersonListPlugin_2", "hrmp-haos-formplugin", new Object[0]));
        } else if ("modify".equals(actionId)) {
            billList.refreshData();
        }
    }

    /**
     * 关闭当前列表页时同时关闭父页面
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing this list also closes the page that opened it. sendFormAction pushes the close
        // to the client.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        parentView.close();
        getView().sendFormAction(parentView);
    }

    /**
     * 校验操作数据的状态，已取消的数据不可重复操作
     *
     * @param selectIds
     * @return
     */
    private boolean validSelectDataStatus(List<Long> selectIds) {
        // An empty selection shows a tip and stops the operation.
        if (CollectionUtil.isEmpty(selectIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ChargePersonListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
            return false;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_chargeperson");
        DynamicObject[] chargePersonDys = serviceHelper.query("id, empposorgrel.employee.name, datastatus"
                , new QFilter[]{new QFilter("id", "in", selectIds)});
        // Status "2" marks a cancelled charge person. Ids that the query does not return are not
        // counted as failures.
        List<DynamicObject> failList = Arrays.stream(chargePersonDys).filter(dy -> HRStringUtils.equals(dy.getString("datastatus"), "2")).collect(Collectors.toList());
        if (failList.size() > 0) {
            // One tip is shown per cancelled record, naming its employee, and any single hit
            // blocks the whole operation.
            failList.forEach(dy -> {
                String tip = ResManager.loadKDString("%s已取消部门负责人，无需重复操作。",
                        "ChargePersonListPlugin_1", "hrmp-haos-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(tip,
                        dy.getString("empposorgrel.employee.name")));
            });
            return false;
        }
        return true;
    }

    /**
     * 打开设置部门负责人 or 取消部门负责人执行页面
     *
     * @param selectIds
     * @param operateType
     */
    private void showChargePersonPage(List<Long> selectIds, String operateType) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // "0" selects the add form in ADDNEW status. Any other value selects haos_chargeperson in
        // EDIT status.
        baseShowParameter.setFormId("0".equals(operateType) ? "haos_chargeperson_add" : "haos_chargeperson");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus("0".equals(operateType) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (!CollectionUtils.isEmpty(selectIds)) {
            // Selected ids travel as a JSON array string under the selectIds key, and only when
            // the selection is non-empty.
            baseShowParameter.getCustomParams().put("selectIds", JSON.toJSONString(selectIds));
        }
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, NEW_REMOVE_CLOSE_CALL_BACK));
        baseShowParameter.getCustomParams().put("operatetype", operateType);
        // The adminorg and org that were passed to this list are forwarded unchanged, so the child
        // form works in the same scope.
        Object adminOrg = getView().getFormShowParameter().getCustomParam("adminorg");
        Object org = getView().getFormShowParameter().getCustomParam("org");
        baseShowParameter.setCustomParam("adminorg", adminOrg);
        baseShowParameter.setCustomParam("org", org);
        getView().showForm(baseShowParameter);
    }

    /**
     * 打开部门负责人日志页面，只能打开当前管理单元的日志
     */
    private void showChargePersonLogPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("haos_chargepersonlog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Object adminOrg = getView().getFormShowParameter().getCustomParam("adminorg");
        if (adminOrg != null) {
            // The log list is limited to this list's admin org, passed as a one-element JSON
            // array. With no adminorg, no restriction is passed.
            listShowParameter.setCustomParam("adminOrgIds", JSON.toJSONString(Collections.singletonList(adminOrg)));
        }
        getView().showForm(listShowParameter);
    }

    /**
     * 点击名称，打开部门负责人卡片；点击非名称列，打开部门负责人保存页面，查看并编辑数据。
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling, so that only the forms opened below appear.
        args.setCancel(true);
        // 列标识
        String fieldName = args.getFieldName();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // 当前点击的单据的主键id
        Long id = (Long) list.getFocusRowPkId();
        args.getHyperLinkClickEvent().getRowData();
        if (HRStringUtils.equals(fieldName, "open_info")) {
            // 点击名称
            FormShowParameter showPersonInfoParameter = new FormShowParameter();
            showPersonInfoParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The card receives the row id under both the id and number keys.
            showPersonInfoParameter.setCustomParam("id", String.valueOf(id));
            showPersonInfoParameter.setCustomParam("number", String.valueOf(id));
            showPersonInfoParameter.setFormId("haos_chargepersoncard");
            getView().showForm(showPersonInfoParameter);
        } else {
            // 点击非名称列
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPkId(id);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setFormId("haos_chargeperson_add");
            // Operate type "2" opens the add form on an existing record. Its "modify" callback
            // only reloads the grid when the form returns a successful result.
            showParameter.setCustomParam("operatetype", "2");
            showParameter.setCloseCallBack(new CloseCallBack(this, "modify"));
            getView().showForm(showParameter);
        }
    }
}
