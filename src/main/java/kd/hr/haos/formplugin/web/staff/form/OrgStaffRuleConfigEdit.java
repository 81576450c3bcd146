/*
 * Drives the edit page for a staffing rule configuration. The header holds the org, year and staff
 * cycle, and each entry row lists admin orgs and may link to a related staffing record. After
 * binding, a rule that already exists in storage gets a locked header and read-only rows wherever
 * related staffing is set, and the related-staffing columns appear only when some row uses them.
 * Both org pickers, the F7 field and the modal list opened from the tb_addorg button, are limited
 * to the chosen org and leave out orgs already used by other rows. Deleting rows that have related
 * staffing waits for a confirm dialog whose callback does the real delete, and each save rebuilds
 * the permission entry from all row orgs.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.haos.business.domain.common.service.impl.BaseDataHelper;
import kd.hr.haos.business.domain.staff.service.impl.StaffCommonService;
import kd.hr.haos.business.domain.staff.service.impl.StaffRuleConfigRepository;
import kd.hr.haos.business.util.ConcurrentIdCreator;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制信息编辑页
 */
public final class OrgStaffRuleConfigEdit extends HRDataBaseEdit implements OrgStaffConstants,
        OrgStaffRuleConfigConstants, BeforeF7SelectListener {

    /**
     * Shared by the confirm dialog raised in beforeDoOperation and the check in confirmCallBack;
     * both must see the same value or a confirmed delete is never carried out.
     */
    private String CALLBACK_ID_DELETE_ENTRY = "deleteentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 绑定编制项目F7控件动态过滤
        BasedataEdit staffProjectEdit = this.getView().getControl("staffproject");
        // This plugin is the listener for both fields, and beforeF7Select tells them apart by
        // property name.
        staffProjectEdit.addBeforeF7SelectListener(this);

        // 可用编制组织下拉框设置过滤
        BasedataEdit staffRuleOrgEdit = this.getView().getControl("staffruleorg");
        staffRuleOrgEdit.addBeforeF7SelectListener(this);

        // Needed so beforeItemClick and itemClick receive clicks on the tb_addorg toolbar button.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // setFieldEnable reads the id before setId fills an empty one, so a new record with id 0
        // finds no stored rule and stays fully editable.
        setFieldEnable();
        setFieldVisible();
        setButtonVisibleForPerm();
        setId();
    }

    /**
     * 设置字段显隐
     */
    private void setFieldVisible(){
        setRefStaffVisible();
    }

    /**
     * 设置关联编制显隐
     */
    private void setRefStaffVisible(){
        // The columns are hidden when the grid is empty or when every row has no related staffing;
        // for example, with two rows where only one has refstaff set, they are shown.
        DynamicObjectCollection ruleConfigEntryEntity = this.getView().getModel().getEntryEntity(
                "entryentity");
        Boolean needShowRefStaff = Boolean.TRUE;

        // 没有行，则隐藏关联编制
        if (CollectionUtil.isEmpty(ruleConfigEntryEntity)) {
            needShowRefStaff = Boolean.FALSE;
        } else {
            // 只要有行，关联编制不为空，则显示关联编制
            needShowRefStaff = ruleConfigEntryEntity.stream().anyMatch(entry -> Objects.nonNull(
                    entry.getDynamicObject("refstaff")));
        }

        // Both related-staffing columns always share the same visibility.
        this.getView().setVisible(needShowRefStaff, "refstaff");
        this.getView().setVisible(needShowRefStaff, "refstaffenable");
    }

    /**
     * id为空时生成新id
     */
    private void setId() {
        IDataModel model = this.getView().getModel();
        long id = model.getDataEntity().getLong("id");

        // An id of 0 means the record has none yet, so a generated one is written into the model;
        // a non-zero id is never replaced.
        if (id == 0) {
            ConcurrentIdCreator idCreator = new ConcurrentIdCreator();
            model.setValue("id", idCreator.getId());
        }
    }

    /**
     * 根据页面状态控制按钮显隐
     */
    private void setButtonVisibleForPerm() {
        // Exactly one save button is visible: the plain save for ADDNEW, and the save-for-change
        // button for every other status.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.TRUE, "btnsave");
            this.getView().setVisible(Boolean.FALSE, "btnchangesave");
        } else {
            this.getView().setVisible(Boolean.FALSE, "btnsave");
            this.getView().setVisible(Boolean.TRUE, "btnchangesave");
        }
    }

    /**
     * 设置字段的可编辑性，编制规则不存在时，全部可编辑；编制规则存在时，表头字段不可编辑，并按行设置表体字段可编辑性
     */
    private void setFieldEnable() {
        // 判断规则主档是否已经存在
        long ruleConfigId = this.getView().getModel().getDataEntity().getLong("id");
        // Existence is decided by querying storage for the current id, not by the page status, so
        // a rule reopened after saving has its header locked.
        boolean ruleConfigIsExist = StaffRuleConfigRepository.getInstance().isExist(
                new QFilter("id", "=", ruleConfigId));

        // When the rule does not exist nothing is changed here, and no field is ever re-enabled by
        // this method.
        if (ruleConfigIsExist) {
            this.getView().setEnable(Boolean.FALSE, "org", "year", "staffcycle");
            // 需要考虑，编制信息的不可编辑情况
            setEntryEnable();
        }
    }

    /**
     * 对于已存在的行，只有关联编制为空时，才可编辑其他列
     */
    private void setEntryEnable() {
        DynamicObjectCollection ruleConfigEntryCol = this.getModel().getEntryEntity("entryentity");
        // An empty grid is skipped, which also keeps get(0) off an empty collection; the column
        // names come from the first row because every row shares the same entry type.
        if (ruleConfigEntryCol.size() > 0) {
            // 需要设置可编辑性的字段List
            DataEntityPropertyCollection entryProperties = ruleConfigEntryCol.get(0).getDynamicObjectType()
                    .getProperties();
            List<String> entryPropertyNameList = entryProperties.stream()
                    .map(entryProperty -> entryProperty.getName()).collect(Collectors.toList());

            for (int i = 0; i < ruleConfigEntryCol.size(); i++) {
                DynamicObject ruleConfigEntry = ruleConfigEntryCol.get(i);

                // A row without related staffing gets true and stays editable; a row with related
                // staffing has every column disabled, including refstaff itself.
                this.getView()
                        .setEnable(Objects.isNull(ruleConfigEntry.getDynamicObject("refstaff")), i,
                                entryPropertyNameList.toArray(new String[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // Changing the org clears every row, because row orgs are filtered by the header org; the
        // related-staffing columns are then hidden again since the grid is empty.
        if (HRStringUtils.equals(name, "org")) {
            this.getView().getModel().deleteEntryData("entryentity");
            setRefStaffVisible();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listForm = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // The project list is limited by the data permission rule for the currently selected org.
        if ("staffproject".equals(propertyName)) {
            // 获取编制项目的数据权限过滤条件
            QFilter filter = StaffCommonService
                    .getBaseDataAuthByOrg((DynamicObject) getModel().getValue("org"),
                            "haos_staffproject");
            listForm.getListFilterParameter().setFilter(filter);
        } else if ("staffruleorg".equals(propertyName)) {
            long orgId = getModel().getDataEntity().getLong("org.id");
            // 添加组织与管理组织在列表与下拉框时进行过滤
            QFilter orgIdFilter = new QFilter("org", "=", orgId);
            orgIdFilter.and(BaseDataHelper.getAdminOrgBaseDataFilter("staffruleorg",
                    Collections.singletonList(orgId)));
            // Appends the exclusion of orgs already used by rows, so one org is not placed in two
            // rows.
            orgIdFilter.and(getPageExistAdminOrgFilter());

            listForm.getListFilterParameter().setFilter(orgIdFilter);
        }
    }

    /**
     * 获取页面中已添加的组织，避免重复添加
     */
    private QFilter getPageExistAdminOrgFilter(){
        List<Long> existAdminOrgIdList = Lists.newArrayListWithExpectedSize(16);
        DynamicObjectCollection ruleConfigEntryCol = this.getView().getModel().getEntryEntity("entryentity");
        // Only the first selected row index is consulted below.
        int[] selectRowArray = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();

        // A row's orgs are excluded unless its related staffing enable value is "0", the disabled
        // state, with one exception: the first selected row's orgs are always excluded. Example:
        // row 0 has enable "1" with orgs A and B, row 1 has enable "0" with org C. With row 0
        // selected, A and B are excluded; with row 1 selected, A, B and C are excluded.
        for (int i = 0; i < ruleConfigEntryCol.size(); i++) {
            DynamicObject ruleConfigEntry = ruleConfigEntryCol.get(i);

            // 关联编制不为禁用状态，或为当前选中行时，取其组织进行过滤
            if (!HRStringUtils.equals(ruleConfigEntry.getString("refstaff.enable"), "0")
                    || (selectRowArray.length > 0 && selectRowArray[0] == i)) {
                // 取分录的可用组织
                DynamicObjectCollection staffRuleOrgCol = ruleConfigEntry.getDynamicObjectCollection(
                        "staffruleorg");

                for (DynamicObject staffRuleOrg : staffRuleOrgCol) {
                    // Duplicates across rows are kept in the list; they do not change the not-in
                    // result.
                    existAdminOrgIdList.add(staffRuleOrg.getLong("fbasedataid.id"));
                }
            }
        }

        // 需要将，已选择的数据，从选项列表中移除掉

        // 如果前面都没有选择，则过滤条件需为1=1
        if (CollectionUtil.isEmpty(existAdminOrgIdList)) {
            // Returns an always-true condition so callers can chain it with and() unconditionally,
            // instead of building a not-in condition from an empty list.
            return new QFilter("1", "=", 1);
        }

        return new QFilter("id", "not in", existAdminOrgIdList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // A new row is refused until the header org is set, because both org pickers for rows
        // filter on that org.
        if(HRStringUtils.equals("newentry", operateKey)){
            DynamicObject org = this.getView().getModel().getDataEntity().getDynamicObject("org");

            if (Objects.isNull(org)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先填写“组织体系管理组织”。", "OrgStaffRuleConfigEdit_04", "hrmp-haos-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("deleteentry", operateKey)) {
            // 获取选中的行
            int[] selectRowArray = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
            // Set when at least one selected row has related staffing; if none does, the delete
            // runs normally without a prompt.
            Boolean needToShowTip = Boolean.FALSE;
            DynamicObjectCollection ruleConfigEntryEntity = this.getView().getModel().getEntryEntity("entryentity");
            // 选中行中存在关联编制时，给予提示
            for (int selectRow : selectRowArray) {
                // Selected grid indices are used directly as positions in the model's entry
                // collection.
                DynamicObject ruleConfigEntry = ruleConfigEntryEntity.get(selectRow);
                if (Objects.nonNull(ruleConfigEntry.getDynamicObject("refstaff"))) {
                    needToShowTip = Boolean.TRUE;
                }
            }

            // The operation is cancelled and only the confirm dialog remains; rows are removed
            // later in confirmCallBack, and only if the user answers Yes.
            if (needToShowTip) {
                this.getView().showConfirm(ResManager.loadKDString("删除选中的记录后将同步删除待启用的关联编制信息，确认要删除记录吗？", "OrgStaffRuleConfigEdit_01", "hrmp-haos-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_ID_DELETE_ENTRY, this));

                // 关联编制不为空时，需等待二次确认，所以取消本次删除操作
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("save", operateKey)
                || HRStringUtils.equals("saveforchange", operateKey)) {

            // 分录确保至少有一行
            if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                // Saving is blocked while the grid has no rows, and the permission entry is left
                // as it is.
                this.getView().showTipNotification(
                        ResManager.loadKDString("请至少添加一行分录数据。", "OrgStaffRuleConfigEdit_05", "hrmp-haos-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            // The permission entry is rebuilt just before each save, so it always mirrors the row
            // orgs at save time.
            setPermEntry(dataEntity);
        }
    }

    /**
     * 执行保存时，设置权限分录
     */
    private void setPermEntry(DynamicObject dataEntity) {
        // The cast gives access to beginInit, endInit and batchCreateNewEntryRow, which are used
        // below.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 每次保存前，将权限分录全部删除
        model.deleteEntryData("orgpermentryentity");

        DynamicObjectCollection ruleConfigEntryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection ruleOrgPermEntryEntity = dataEntity.getDynamicObjectCollection("orgpermentryentity");
        // The collection on the passed entity is cleared as well as the model entry, so no old
        // permission rows remain before new ones are added.
        ruleOrgPermEntryEntity.clear();

        // 如果规则分录为空，则不进行赋值操作
        if (CollectionUtils.isEmpty(ruleConfigEntryEntity)) {
            // With no rule rows, the permission entry is left empty.
            return;
        }

        // 保存编制信息的可用组织
        List<Long> staffRuleOrgIdList = Lists.newArrayListWithExpectedSize(ruleConfigEntryEntity.size());
        // 获取编制分录中的组织，并添加到集合中
        for (DynamicObject ruleConfigEntry : ruleConfigEntryEntity) {
            DynamicObjectCollection staffRuleOrgDynCol = ruleConfigEntry.getDynamicObjectCollection("staffruleorg");
            // Flattens the orgs of all rows in row order; for example, rows {A, B} and {C} give
            // [A, B, C], which become three permission rows.
            staffRuleOrgIdList.addAll(staffRuleOrgDynCol.stream()
                    .map(dyn -> dyn.getLong("fbasedataid.id"))
                    .collect(Collectors.toList()));
        }

        // A single-column setter where each row carries one org id for staffruleorgperm.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("staffruleorgperm");

        for (Long staffRuleOrgId : staffRuleOrgIdList) {
            vs.addRow(new Object[]{staffRuleOrgId});
        }

        // The batch insert runs between beginInit and endInit, and updateView then refreshes the
        // client grid for the new rows.
        model.beginInit();
        // 最后批量插入分录
        model.batchCreateNewEntryRow("orgpermentryentity", vs);
        model.endInit();
        // 更新视图
        getView().updateView("orgpermentryentity");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Any answer other than Yes, or a different callback id, leaves the rows untouched.
        if (HRStringUtils.equals(callBackId, CALLBACK_ID_DELETE_ENTRY) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 获取选中的行
            int[] selectRowArray = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
            DynamicObjectCollection ruleConfigEntryCol = this.getView().getModel().getEntryEntity("entryentity");

            // 需要删除的行
            List<Integer> needToDeleteRowList = Lists.newArrayListWithExpectedSize(16);
            for (int selectRow : selectRowArray) {
                DynamicObject ruleConfigEntry = ruleConfigEntryCol.get(selectRow);
                // 判断关联编制与是否是待启用，同步删除
                if (Objects.nonNull(ruleConfigEntry.getDynamicObject("refstaff"))) {
                    // Rows whose related staffing has status "10", the pending state named in the
                    // error message, are deleted. Other linked rows get an error and are kept, and
                    // rows without related staffing are always deleted. Example: with rows 0 (no
                    // refstaff), 2 ("10") and 3 ("1") selected, rows 0 and 2 are deleted and row 3
                    // is reported.
                    if (HRStringUtils.equals("10", ruleConfigEntry.getString("refstaff.enable"))) {
                        needToDeleteRowList.add(selectRow);
                    } else {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("“%s”关联编制信息不为“待启用”，不可删除。",
                                        "OrgStaffRuleConfigEdit_03", "hrmp-haos-formplugin", new Object[0]),
                                        getEntryRowOrgNameStr(ruleConfigEntry)));
                    }
                } else {
                    needToDeleteRowList.add(selectRow);
                }
            }

            // All collected rows are removed in one call. Visibility and editability are then
            // recalculated because the remaining rows may no longer use related staffing.
            this.getView().getModel().deleteEntryRows("entryentity", needToDeleteRowList.stream().mapToInt(i -> i).toArray());
            // 重新设置关联编制显隐
            setRefStaffVisible();
            // 重新设置所有字段是否可编辑
            setFieldEnable();
        }
    }

    /**
     * 拼接分录可用组织名称，用于报错提示
     */
    private String getEntryRowOrgNameStr(DynamicObject ruleConfigEntry){
        // Joins the row's org names with "、" and then drops the final separator; for example,
        // "A、B、" becomes "A、B".
        StringBuilder orgNameSb = new StringBuilder();

        ruleConfigEntry.getDynamicObjectCollection("staffruleorg").stream()
                .forEach(org -> {
                    orgNameSb.append(org.getString("fbasedataid.name")).append("、");
                });
        // 去掉末尾的顿号
        return orgNameSb.deleteCharAt(orgNameSb.length() - 1).toString();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Adding orgs needs exactly one selected row; zero or several rows cancel the click with a
        // tip.
        if (HRStringUtils.equals("tb_addorg", evt.getItemKey())) {
            // 校验编制信息，关联编制是否被禁用，如果被禁用，则无法进行追加
            // 获取选中的行
            int[] selectRowArray = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
            if (selectRowArray.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "OrgStaffRuleConfigEdit_06", "hrmp-haos-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            } else if (selectRowArray.length > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一行数据。", "OrgStaffRuleConfigEdit_07", "hrmp-haos-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 获取行
            DynamicObject ruleConfigEntry = this.getView().getModel().getEntryEntity("entryentity")
                    .get(selectRowArray[0]);
            // Appending is refused when the row's related staffing exists and its enable value is
            // "0", which the message calls disabled.
            DynamicObject refStaff = ruleConfigEntry.getDynamicObject("refstaff");
            // 关联编制如果不为空，并且关联编制禁用，则不允许追加
            if (Objects.nonNull(refStaff) && HRStringUtils.equals(refStaff.getString("enable"), "0")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已禁用的编制不允许新增组织。", "OrgStaffRuleConfigEdit_08", "hrmp-haos-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (HRStringUtils.equals("tb_addorg", evt.getItemKey())) {
            // The action id tb_addorg is what closedCallBack matches to handle the org list's
            // result.
            CloseCallBack closeCallBack = new CloseCallBack();
            //设置关闭的回调函数
            closeCallBack.setClassName(this.getPluginName());
            closeCallBack.setActionId("tb_addorg");

            this.showBaseDataForm(closeCallBack);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObject = closedCallBackEvent.getReturnData();

        // Nothing happens when the list closes without returning data or when the action is
        // different.
        if (returnDataObject != null &&
                "tb_addorg".equals(actionId)) {
            // Takes the first selected row, relying on the single-row selection that
            // beforeItemClick checked before the list opened.
            int selectrow = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows()[0];
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            DynamicObject selectRowDyn = entryentity.get(selectrow);
            MulBasedataDynamicObjectCollection staffruleorg =
                    (MulBasedataDynamicObjectCollection) selectRowDyn.getDynamicObjectCollection("staffruleorg");

            ListSelectedRowCollection returnData = (ListSelectedRowCollection) returnDataObject;

            // 根据选中的组织ID，加载组织集合
            DynamicObject[] orgDyns = new HRBaseServiceHelper("haos_adminorghrf7")
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", returnData.getPrimaryKeyValues())});

            for (DynamicObject orgdata : orgDyns) {
                // New orgs are appended to the row's existing ones rather than replacing them.
                DynamicObject newData = staffruleorg.addNew();
                newData.set("fbasedataid", orgdata);
            }

            // Writing the collection back through setValue lets the model register the change for
            // that row.
            this.getModel().setValue("staffruleorg", staffruleorg, selectrow);
        }
    }

    /**
     * 显示行政组织列表，用于多选
     */
    private void showBaseDataForm(CloseCallBack closeCallBack) {
        // Builds the same org filter as the staffruleorg F7 picker, including the exclusion of
        // orgs already used by rows.
        long orgId = getModel().getDataEntity().getLong("org.id");
        // 添加组织与管理组织在列表与下拉框时进行过滤
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        orgIdFilter.and(BaseDataHelper.getAdminOrgBaseDataFilter("staffruleorg",
                Collections.singletonList(orgId)));
        // 过滤已选择的
        orgIdFilter.and(getPageExistAdminOrgFilter());

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setBillFormId("haos_adminorghrf7");
        listShowParameter.setFormId(FormMetadataCache.getListFormConfig("haos_adminorghrf7").getF7ListFormId());
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
        // Lookup mode opens the list for selection, and the picked keys come back to
        // closedCallBack as a ListSelectedRowCollection.
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getListFilterParameter().getQFilters().add(orgIdFilter);
        listShowParameter.setCustomParam("hrShowFormPropKey", "staffruleorg");
        // 添加权限过滤
        AuthorizedOrgResult permResult =
                (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                        "IHRCSBizDataPermissionService", "getUserAdminOrgsF7",
                        new Object[]{RequestContext.get().getCurrUserId(),
                                "homs", RULE_CONFIG_ENTITY, "47150e89000000ac",
                                "staffruleorg", Maps.newHashMapWithExpectedSize(0)});

        // No extra filter is added when the service returns null or grants every org; otherwise
        // the list is limited to orgs whose boid is among the permitted ones.
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("boid", "in",
                            permResult.getHasPermOrgs()));
        }
        // 设置关闭的回调函数
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }
}
