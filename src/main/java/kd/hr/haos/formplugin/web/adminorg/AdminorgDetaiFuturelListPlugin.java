/*
 * Shows organization detail versions that are waiting to take effect. Each row's status,
 * failure-reason and full-name cells can be overridden from two maps keyed by row id.
 * beforeCreateListDataProvider passes these same map instances to AdminOrgFutureListDataProvider,
 * and packageData only reads them, so any entries come from the provider while it loads rows.
 * setFilter narrows rows to non-current, to-be-effective versions, and beforeCreateListColumns
 * rebuilds the columns from cached list metadata. Retry and revoke operations refresh the list,
 * and closing this page also closes its parent view.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgFutureListDataProvider;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 生效历史
 *
 */
public final class AdminorgDetaiFuturelListPlugin extends HRDataBaseList {

    /**
     * Row id to a failure record. packageData reads its entrydatastatus for the effectstatus cell
     * and its errormsg for the failreason cell.
     */
    private Map<Long, DynamicObject> failDataMap = new ConcurrentHashMap<>(16);// 失败记录
    /**
     * Row id to a record whose fullname value replaces the fullname cell.
     */
    private Map<Long, DynamicObject> fullNameMap = new ConcurrentHashMap<>(16);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Both maps are handed over by reference, so what the provider puts in them is what
        // packageData later sees for the same row ids.
        AdminOrgFutureListDataProvider provider = new AdminOrgFutureListDataProvider(failDataMap,fullNameMap);
        args.setListDataProvider(provider);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // Runs after the default formatting, so a value set here overrides the default format for
        // that cell.
        packageData(event, failDataMap);
    }


    /**
     * 处理格式化内容
     */
    private void packageData(PackageDataEvent event, Map<Long, DynamicObject> failDataMap) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        DynamicObject rowData = event.getRowData();
        // The row id is cast to Long, so it matches map keys only if the provider also keyed the
        // maps by Long ids.
        Long rowId = (Long) rowData.get("id");
        // 失败记录
        DynamicObject fail = failDataMap.get(rowId);
        // Rows without a failure entry keep their default formatting for effectstatus and
        // failreason.
        if (fail != null) {
            if (HRStringUtils.equals("effectstatus", columnDesc.getFieldKey())) {
                // 生效状态
                event.setFormatValue(fail.get("entrydatastatus"));
            } else if (HRStringUtils.equals("failreason", columnDesc.getFieldKey())) {
                // 失败原因
                event.setFormatValue(fail.getString("errormsg"));
            }
        }
        // Checked separately from the failure record, so one row can get both kinds of override.
        DynamicObject fullNameDy = fullNameMap.get(rowId);
        if (fullNameDy != null && HRStringUtils.equals("fullname", columnDesc.getFieldKey())) {
            event.setFormatValue(fullNameDy.get("fullname"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Any other operation key leaves the list untouched.
        if (HRStringUtils.equals(operateKey, "future_retry") || HRStringUtils.equals(operateKey, "future_revoke")) {
            ListView listView = (ListView) this.getView();
            // With no operation result or no successful primary keys, the view is refreshed
            // directly; otherwise the "refresh" operation is invoked instead.
            if (null == args.getOperationResult()) {
                listView.refresh();
                return;
            }
            List<Object> successList = args.getOperationResult().getSuccessPkIds();
            if (null == successList || successList.size() <= 0) {
                listView.refresh();
                return;
            }
            listView.invokeOperation("refresh");
        }
    }

    /**
     * 过滤组织取到的记录
     */
    @Override
    public void setFilter(SetFilterEvent arg) {
        super.setFilter(arg);
        // iscurrentversion "0" combined by AND with the to-be-effective data status; the result is
        // appended to the filters set up by the base class.
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        arg.getQFilters().add(isCurrentVersionFilter.and(dataStatusFilter));
    }

    /** 点击页面"X"闭后关闭父页面 */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // Closes the parent, then sends the parent view's queued actions so the close reaches
            // the client together with this page's response.
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 本页面作为历史分页打开
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Marks the page as a version-list history page and tells it to skip filter container
        // initialization.
        e.getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        e.getFormShowParameter().setCustomParam("isSkipFilterContainerInit", "true");
    }

    /** 生效历史页面组装字段，防止暂存状态下字段变化 加载响应滞后等问题 */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<ListColumn> listColumns = this.getListColumnByEntityId();
        // The incoming columns are replaced wholesale; if the metadata lookup finds nothing, the
        // list ends up with no columns.
        args.getListColumns().clear();
        args.getListColumns().addAll(listColumns);
    }

    private List<ListColumn> getListColumnByEntityId() {
        // Always reads the list metadata of haos_adminorgdetailfuture, whatever entity the page is
        // showing.
        Map<String, Object> meta = FormMetadataCache.getListMeta("haos_adminorgdetailfuture");
        List<ListColumn> listColumns = new ArrayList<>();
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);

            // Only ListColumns that sit directly inside a container directly under the BillList
            // are collected; columns at any other depth are skipped.
            for (Control item : list.getItems()) {
                if (item instanceof Container) {
                    List<Control> columns = ((Container) item).getItems();
                    for (Control column : columns) {
                        if (column instanceof ListColumn) {
                            listColumns.add((ListColumn) column);
                        }
                    }
                }
            }
        }
        return listColumns;
    }

}
