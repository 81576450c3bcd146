/*
 * Drives the detail form that edits an organisation's position inside a structure project, whose
 * id arrives as the "structproject" custom parameter. When the form binds, it loads the
 * organisation's current parent in that project and builds a long name made of the parent's long
 * name and the organisation's own name. The modify button reveals the save button and the parent
 * fields. A successful save writes node ids into the parent view's page cache and triggers a tree
 * search there. The parent F7 lists only organisations of the project, never the current
 * organisation's own subtree. Import hooks reject duplicate virtual-organisation numbers within
 * one template and clear fields that the import source left empty.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.structproject.service.impl.VirtualOrgHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 非参照管理组织变更
 */
public final class StructOrgDetailPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final String MODIFYBTN = "modifybtn";
    private static final String SAVEBTN = "savebtn";
    /**
     * Collects virtual-organisation numbers already seen by this plugin instance during import; a
     * failed add marks a duplicate. A concurrent set is used.
     */
    private final Set<String> virtualOrgNumberSet;

    public StructOrgDetailPlugin() {
        virtualOrgNumberSet = ConcurrentHashMap.newKeySet();
    }

    @Override
    public void registerListener(EventObject event) {
        final BasedataEdit parentEdit = (BasedataEdit) getView().getControl("struct_org_parent_org");
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The F7 property is set to "boid" and the show parameter is cached, so the setting
        // survives later requests on this form.
        getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "boid");
        getView().cacheFormShowParameter();
        // The save button and parent long name stay hidden until the modify operation succeeds.
        getView().setVisible(Boolean.FALSE, SAVEBTN, "parent_struct_name");
        // 获取结构方案
        String structProjectIdStr = (String) getView().getFormShowParameter().getCustomParam("structproject");
        if (HRStringUtils.isNotEmpty(structProjectIdStr)) {
            // 获取组织。
            Object boId = getModel().getValue("boid");
            QFilter boFilter = new QFilter("adminorg", "=", boId);
            DynamicObject[] structDys = OrgStructRepository.getInstance().queryOriginalCurrentStructDys(Long.parseLong(structProjectIdStr), boFilter);
            if (structDys != null && structDys.length > 0) {
                DynamicObject structDy = structDys[0];
                long structParentOrgId = structDy.getLong("parentorg.id");
                getModel().setValue("struct_org_parent_org", structParentOrgId);
                // A parent id of 0 means the organisation is a root of the project: its long name
                // is just its own name and it cannot be modified. Example: parent long name "A_B"
                // and name "C" give "A_B_C".
                if (structParentOrgId == 0) {
                    getModel().setValue("struct_org_long_name", getModel().getValue("name"));
                    getView().setVisible(false, MODIFYBTN);
                } else {
                    String orgLongName = OrgBatchBillHelper.getOrgLongName(structParentOrgId, HRDateTimeUtils.truncateDate(new Date()), structProjectIdStr);
                    getModel().setValue("struct_org_long_name", orgLongName + "_" + getModel().getValue("name"));
                }
            } else {
                // When the organisation has no current structure row in the project, the long name
                // falls back to its own name.
                getModel().setValue("struct_org_long_name", getModel().getValue("name"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        if (fieldKey.equals("struct_org_parent_org")) {
            DynamicObject parentDy = (DynamicObject) args.getChangeSet()[0].getNewValue();
            // Clearing the parent resets both display fields instead of querying a long name for a
            // missing parent.
            if (parentDy == null) {
                getModel().setValue("parent_struct_name", null);
                getModel().setValue("struct_org_long_name", getModel().getValue("name"));
                return;
            }
            String structProjectIdStr = (String) getView().getFormShowParameter().getCustomParam("structproject");
            String orgLongName = OrgBatchBillHelper.getOrgLongName(parentDy.getLong("id"), HRDateTimeUtils.truncateDate(new Date()), String.valueOf(structProjectIdStr));
            getModel().setValue("parent_struct_name", orgLongName);
            getModel().setValue("struct_org_long_name", orgLongName + "_" + getModel().getValue("name"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, SAVEBTN)) {
            OperateOption op = operate.getOption();
            // Passes the project id to the save operation through an option variable, and sets the
            // start date (bsed) to the current date before saving.
            op.setVariableValue("OP_STRUCT_PROJECT_ID_KEY", (String) getView().getFormShowParameter().getCustomParam("structproject"));
            getModel().setValue("bsed", HRDateTimeUtils.getNowDate());
        } else if (HRStringUtils.equals(operateKey, MODIFYBTN)) {
            // Records the parent's boid as it stands before the change, in the parent view's
            // cache, so the old parent is known later.
            getView().getParentView().getPageCache().put("oldModifyParentId", getParentIdStr());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // Failed operations, or operations with no result, change nothing on the form.
        if (eventArgs.getOperationResult() == null || !eventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if (operateKey.equals(MODIFYBTN)) {
            getView().setStatus(OperationStatus.EDIT);
            getView().setVisible(Boolean.TRUE, SAVEBTN, "parent_struct_name");
            getView().setVisible(Boolean.FALSE, MODIFYBTN, "struct_name");
        } else if (HRStringUtils.equals(operateKey, SAVEBTN)) {
            // Marking the model unchanged after a save keeps the form from treating the saved
            // values as pending edits.
            getModel().setDataChanged(false);
            IPageCache pageCache = getView().getParentView().getPageCache();
            pageCache.put("searchnode", getParentIdStr());
            pageCache.put("modifyNodeId", getModel().getDataEntity().getString("id"));
            // 变更完，刷新树节点
            getView().getParentView().invokeOperation("searchnode");
            // invokeOperation only queues the parent's search; sendFormAction pushes the parent
            // view's pending actions to the client.
            getView().sendFormAction(getView().getParentView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            OperateOption operateOption = OperateOption.create();
            DynamicObject parentOrg = (DynamicObject) getModel().getValue("struct_org_parent_org");
            // The parent tree is refreshed at the chosen parent's boid only when a parent is
            // selected; with no parent, no refresh is requested.
            if (parentOrg != null) {
                operateOption.setVariableValue("refresh_tree_node_id", String.valueOf(parentOrg.getString("boid")));
                parentView.invokeOperation("refresh", operateOption);
            }
        }
    }

    /**
     * Reads the data entity's parentorg, not the struct_org_parent_org field, and returns an empty
     * string when there is none.
     */
    private String getParentIdStr() {
        DynamicObject parentDy = getModel().getDataEntity().getDynamicObject("parentorg");
        if (parentDy == null) {
            return "";
        }
        return parentDy.getString("boid");
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if ("struct_org_parent_org".equals(fieldKey)) {
            // 获取结构方案
            String structProjectIdStr = (String) getView().getFormShowParameter().getCustomParam("structproject");
            if (HRStringUtils.isNotEmpty(structProjectIdStr)) {
                Long structProjectId = Long.valueOf(structProjectIdStr);
                event.getFormShowParameter().setCaption(ResManager.loadKDString("上级组织", "VirtualOrgDetailPlugin_0",
                        "hrmp-haos-formplugin", new Object[0]));
                // The F7 receives the single project id as a JSON list, with its project filter
                // hidden so the user cannot switch projects.
                event.getFormShowParameter().setCustomParam("struct_project_ids", SerializationUtils.toJsonString(Collections.singletonList(structProjectIdStr)));
                // 是否将结构方案条件置为隐藏
                event.getFormShowParameter().setCustomParam("struct_project_visible", String.valueOf(false));
                // 排除下级组织
                event.getCustomQFilters().add(new QFilter("id", "not in", getSubOrgSet(structProjectId)));
                // 获取组织范围内的组织
                if ("getLookUpList".equals(event.getSourceMethod())) {
                    Set<Long> orgSet = VirtualOrgHelper.getStructOrgSet(structProjectId, ((BasedataEdit) event.getSource()).getSearchFilter());
                    event.getCustomQFilters().add(new QFilter("id", "in", orgSet));
                    VirtualOrgHelper.setPermFilter(event.getCustomQFilters(), structProjectId,
                            getView().getFormShowParameter().getCheckRightAppId());
                }
            }
        }
    }

    /**
     * Uses the organisation's boid and today's date, so the subtree reflects the structure
     * currently in effect.
     */
    private Set<Long> getSubOrgSet(Long structProjectId) {
        Long orgId = getModel().getDataEntity().getLong("boid");
        Date effectDate = HRDateTimeUtils.getNowDate();
        return VirtualOrgHelper.getSubOrgSet(orgId, structProjectId, effectDate);
    }

    public void initImportData(final InitImportDataEventArgs initImportDataEventArgs) {
        List<Map<String, Object>> sourceDataList = initImportDataEventArgs.getSourceDataList();
        for (int sourceDataIndex = 0; sourceDataIndex < sourceDataList.size(); sourceDataIndex++) {
            final int index = sourceDataIndex;
            final Map<String, Object> sourceData = sourceDataList.get(index);
            // Only rows whose isvirtualorg is the Boolean TRUE are checked, and a row without a
            // number is skipped.
            if (Objects.equals(sourceData.get("isvirtualorg"), Boolean.TRUE)) {
                final Optional<String> optNumber = Optional.ofNullable(sourceData.get("number")).map(Object::toString);
                optNumber.ifPresent(number -> {
                    // 同一模板内虚拟组织编码重复时取消该行
                    if (!isSpecialNumber(number) && !virtualOrgNumberSet.add(number)) {
                        String errorMsg = String.format(Locale.ROOT,
                                ResManager.loadKDString("组织编码“%s”在本模板已存在，请修改。", "StructOrgDetailPlugin_1",
                                        "hrmp-haos-formplugin", new Object[0]), number);
                        initImportDataEventArgs.addCancelMessage(index, 0, 0, errorMsg);
                    }
                });
            }
        }
    }

    public void afterImportData(final ImportDataEventArgs eventArgs) {
        DynamicObject dataEntity = getModel().getDataEntity();
        Map<String, Object> sourceData = eventArgs.getSourceData();
        // 父组织
        setNull(sourceData, dataEntity, "parentorg");
        // 根据是否虚拟组织处理 组织/启用日期字段
        if (!Objects.equals(sourceData.get("isvirtualorg"), Boolean.TRUE)) {
            setNull(sourceData, dataEntity, "bsed");
        } else {
            setNull(sourceData, dataEntity, "org");
        }
        // 将特殊值的编码转成空
        if (isSpecialNumber(dataEntity.getString("number"))) {
            dataEntity.set("number", null);
        }
    }

    /**
     * 导入数据中字段为空时，将实体对应字段置为null。
     */
    private void setNull(Map<String, Object> sourceData, DynamicObject dataEntity, String field) {
        // Only an absent or null source value clears the field; a value that is present leaves the
        // entity untouched.
        Object value = sourceData.get(field);
        if (Objects.isNull(value)) {
            dataEntity.set(field, null);
        }
    }

    /**
     * 虚拟组织详情导入时的特殊值
     */
    private boolean isSpecialNumber(String number) {
        // Exact, case-sensitive comparison with the marker "NULL".
        return HRStringUtils.equals("NULL", number);
    }
}
