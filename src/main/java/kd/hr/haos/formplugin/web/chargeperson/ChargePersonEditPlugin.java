/*
 * Drives the form for adding charge persons to an administrative organization or cancelling
 * existing ones. The custom parameter operatetype "1" switches the form into cancel mode. The
 * parent view passes adminorg and, when cancelling, a JSON list of charge person ids in selectIds.
 * beforeBindData seeds the org, afterBindData hides or locks fields for the mode and fills the
 * employee field from the selected records, and beforeF7Select narrows the employee picker.
 * Cancelling runs a date check that may open a confirm box; its callback stores the answer in a
 * form parameter and re-invokes the same operation, so the second run skips the check.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonDomainServiceImpl;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.util.BaseDataUtils;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Acts both as the form plugin and as the F7 listener for the mulemployee picker.
 */
public final class ChargePersonEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, HAOSChargePersonConstants {
    private static final Log LOGGER = LogFactory.getLog(ChargePersonEditPlugin.class);
    /**
     * Model field that receives the formatted cancel message in cancel mode.
     */
    private static String REMOVE_TIP = "removetip";
    /**
     * Form custom parameter that carries a Yes answer from confirmCallBack to the next
     * showRemoveConfirm call, which clears it again.
     */
    private static String CONFIRM_CALL_BACK_REMOVE_RESULT = "call_back_result_remove";
    /**
     * Set only by getHrPermOrg, which beforeF7Select calls right before it reads this field.
     */
    private AuthorizedOrgResult permResult;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the mulemployee field gets this plugin as its F7 listener, so beforeF7Select fires
        // only for that picker.
        BasedataEdit person = this.getView().getControl("mulemployee");
        person.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs event) {
        super.preOpenForm(event);

        String operateType = (String) event.getFormShowParameter().getCustomParam("operatetype");
        // A new form always gets the add caption, even when operatetype is "1". Otherwise the
        // cancel caption applies only for operatetype "1", and any other case keeps the default
        // caption.
        if (event.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            event.getFormShowParameter().setCaption(ResManager.loadKDString("添加负责人", "ChargePersonEditPlugin_0", "hrmp-haos-formplugin", new Object[0]));
        } else if ("1".equals(operateType))
            event.getFormShowParameter().setCaption(ResManager.loadKDString("取消负责人", "ChargePersonEditPlugin_1", "hrmp-haos-formplugin", new Object[0]));
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        // For an existing record, the single empposorgrel value is copied into the multi-select
        // field as one row so the person shows up. The field is then locked, since the person of a
        // saved record cannot be changed here.
        Object chargePerson = getModel().getValue("empposorgrel");
        if (chargePerson != null) {
            DynamicObjectCollection mulPerson = (DynamicObjectCollection) getModel().getValue("mulemployee");
            // The row is created from the collection's own row type, and its fbasedataid holds the
            // base data value.
            DynamicObject depEmpDyn = new DynamicObject(mulPerson.getDynamicObjectType());
            depEmpDyn.set("fbasedataid", chargePerson);
            mulPerson.add(depEmpDyn);
            getView().setEnable(Boolean.FALSE, new String[]{"mulemployee"});
            DateEdit control = getControl("effdt");
            addTips(control, "effdt");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        // adminorg is read before the property name is checked, so it must already be set
        // (beforeBindData seeds it) before any F7 opens.
        DynamicObject adminOrg = (DynamicObject) getModel().getValue("adminorg");
        Long orgId = adminOrg.getLong("org.id");
        // This is a per-organization system parameter keyed by the underlying org id. When it is
        // false, candidates are limited to employees of this exact admin org.
        boolean chooseChargePersonParameter = SystemParamHelper.getChooseChargePersonParameter(orgId);
        if ("mulemployee".equals(propName)) {
            this.getHrPermOrg();
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.setMultiSelect(true);
            String caption = ResManager.loadKDString("员工", "ChargePersonEditPlugin_5", "hrmp-haos-formplugin", new Object[0]);
            listShowParameter.setCaption(caption);

            // These parameters go onto this form's own show parameter, not the picker's. They are
            // cached so later requests of this view see them.
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            formShowParameter.setCustomParam("customHREntityNumber", "haos_chargeperson");
            formShowParameter.setCustomParam("custom_parent_f7_prop", "adminorg");
            formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().cacheFormShowParameter();

            Long adminOrgId = adminOrg.getLong("id");
            // When the admin org is disabled, the picker is asked to show disabled data as well.
            if ("0".equals(adminOrg.getString("enable"))) {
                listShowParameter.setCustomParam("chkshowdisable", true);
            }
            //已生效的负责人名单
            QFilter filter = new QFilter("iscurrentdata", "=", '1');
            // Loads the charge persons of this org that are in effect today. Their empposorgrel
            // ids are excluded below, so anyone already in charge cannot be added again.
            ChargePersonDomainServiceImpl chargePersonRepository = new ChargePersonDomainServiceImpl();
            //当前日期生效
            DynamicObject[] chargePersonInfoArr = chargePersonRepository.queryEffChargeByOrgId("empposorgrel",
                    Collections.singletonList(adminOrgId), HRDateTimeUtils.truncateDate(new Date()));
            Set<Long> depEmpIds = Arrays.stream(chargePersonInfoArr).map(chargePerson -> chargePerson.getLong("empposorgrel.id")).collect(Collectors.toSet());
            // The "not in" condition is added only when at least one id exists, so an empty set
            // adds no condition.
            if (!CollectionUtils.isEmpty(depEmpIds)) {
                filter.and("id", "not in", depEmpIds);
            }
            if (!chooseChargePersonParameter) {
                filter.and("adminorg", "=", adminOrgId);
            }
            // 过滤行政组织权限
            if (!permResult.isHasAllOrgPerm()) {
                // The HR data permission narrows candidates by adminorg, unless the user may see
                // all orgs.
                filter.and("adminorg", "in", permResult.getHasPermOrgs());
            }
            // 功能授权组织
            HasPermOrgResult permOrg = this.getPermOrg();
            if (!permOrg.hasAllOrgPerm()) {
                // The function permission compares on adminorg.org, the underlying org, rather
                // than on adminorg itself.
                filter.and("adminorg.org", "in", permOrg.getHasPermOrgs());
            }
            listShowParameter.getListFilterParameter().getQFilters().add(filter);

            //劳动关系为在职的
            QFilter labFilter = new QFilter("enable", "=", "1");
            labFilter.and(new QFilter("ishired", "=", "1"));
            // Collects the ids of enabled labor relation statuses flagged as hired; only the map
            // keys are used.
            Map<Long, DynamicObject> laborRelStatusMap = BaseDataUtils.getBaseDataMap("hbss_laborrelstatus", labFilter);
            // A candidate must have one of those statuses and a record valid today, with startdate
            // <= today < enddate. A record whose enddate is today is excluded, because the
            // comparison is strict. The record must also be not deleted and have assignmentstatus
            // "1".
            QFilter empFilter = new QFilter("hrpi_empentrel.laborrelstatus", "in", laborRelStatusMap.keySet());
            empFilter.and(new QFilter("startdate", "<=", HRDateTimeUtils.truncateDate(new Date())));
            empFilter.and("enddate", ">", HRDateTimeUtils.truncateDate(new Date()));
            empFilter.and(new QFilter("isdeleted", "=", "0"));
            empFilter.and(new QFilter("assignment.assignmentstatus", "=", "1"));
            listShowParameter.setCustomParam("showeffect", "0");
            listShowParameter.setCustomParam("isexpandtree", "1");

            listShowParameter.getListFilterParameter().getQFilters().add(empFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 从父界面取行政组织的默认值
        Object adminOrg = this.getView().getFormShowParameter().getCustomParams().get("adminorg");
        // Any value type is accepted: its toString is parsed as a long, so a non-numeric value
        // throws NumberFormatException.
        if (adminOrg != null) {
            this.getModel().setValue("adminorg", Long.valueOf(Long.parseLong(adminOrg.toString())));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object selectIdObject = this.getView().getFormShowParameter().getCustomParams().get("selectIds");
        String operateType = (String) this.getView().getFormShowParameter().getCustomParams().get("operatetype");
        // In cancel mode, save, the employee field and effdt are hidden, and only the cancel date
        // leffdt and the confirm message remain.
        if ("1".equals(operateType)) {
            getView().setVisible(false, new String[]{"btnsave"});
            getView().setVisible(false, new String[]{"mulemployee"});
            DateEdit lEffDt = getControl("leffdt");
            // Limiting leffdt to today stops a cancellation from being dated in the future.
            lEffDt.setMaxDate(new Date());
            addTips(lEffDt, "leffdt");
            getView().setVisible(false, new String[]{"effdt"});
            if (selectIdObject != null) {
                // The message carries the count of selected ids; for example, "[11,12,13]" yields
                // 3 in place of %1$s.
                List<Long> selectIds = JSON.parseArray(selectIdObject.toString(), Long.class);
                String tip = ResManager.loadKDString("已选择%1$s条数据将取消部门负责人，是否确认操作？", "ChargePersonEditPlugin_2", "hrmp-haos-formplugin", new Object[0]);
                this.getModel().setValue(REMOVE_TIP, String.format(tip, selectIds.size()));
                this.setPersonF7();
            }
        } else {
            ((DateEdit) this.getControl("effdt")).setMaxDate(new Date());
            getView().setVisible(false, new String[]{"removeconfirm"});
            // New entries (operatetype "0") and records with datastatus "1" get the HR maximum end
            // date as leffdt, which stays hidden, so the assignment is open-ended. All other
            // records open read-only, with their date, explain and ismain fields disabled.
            if ("0".equals(operateType) || "1".equals(this.getModel().getDataEntity().getString("datastatus"))) {
                this.getModel().setValue("leffdt", HRBaseUtils.getMaxEndDate());
                getView().setVisible(false, new String[]{"leffdt"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"effdt", "leffdt", "explain", "ismain"});
                getView().setVisible(false, new String[]{"modifyconfirm"});
            }
        }
        // Runs last, so the values set above are not counted as user changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Object selectIds = this.getView().getFormShowParameter().getCustomParams().get("selectIds");
        if (selectIds != null) {
            // The selected ids are forwarded to the server operation as a variable serialized with
            // JSON.toJSONString.
            formOperate.getOption().setVariableValue("selectIds", JSON.toJSONString(selectIds));
        }

        if ("donothing_removeconfirm".equals(operateKey)) {
            // If the date check opens a confirm box, the operation is cancelled here.
            // confirmCallBack re-invokes it when the user answers Yes.
            boolean showConfirm = this.showRemoveConfirm();
            if (showConfirm) {
                args.setCancel(true);
            }
        }
        if ("save".equals(operateKey)) {
            // Marks this save as coming from this page through an operation variable.
            formOperate.getOption().setVariableValue("isfrompagesave", "1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        FormOperate formOperate = (FormOperate) eventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // This reset runs before the success check, so it also applies after a failed operation,
        // for every key except close.
        if (!"close".equals(operateKey)) {
            getModel().setDataChanged(false);
        }
        if (eventArgs.getOperationResult() == null || !eventArgs.getOperationResult().isSuccess()) {
            return;
        }
        // Remove and save-new hand the result to the parent and close the form. A plain save
        // returns the result but keeps the form open.
        if ("donothing_removeconfirm".equals(operateKey) || "donothing_savenew".equals(operateKey)) {
            this.getView().returnDataToParent(eventArgs.getOperationResult());
            this.getView().close();
        } else if ("save".equals(operateKey)) {
            this.getView().returnDataToParent(eventArgs.getOperationResult());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("mulemployee".equals(e.getProperty().getName())) {
            // Flags mulemployee as business-changed in the entity state, found by its ordinal in
            // the entity type.
            int ordinal = getModel().getDataEntity().getDynamicObjectType().getProperty("mulemployee").getOrdinal();
            getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "donothing_removeconfirm":
                // Only a Yes answer sets the flag and re-runs the operation. Any other answer
                // leaves the flag unset, so the next click runs the check again.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    this.getView().getFormShowParameter().setCustomParam(CONFIRM_CALL_BACK_REMOVE_RESULT, true);
                    getView().invokeOperation("donothing_removeconfirm");
                }
            default:
        }
    }

    /**
     * 取消负责人的提示校验
     */
    private boolean showRemoveConfirm() {
        Object customParam = getView().getFormShowParameter().getCustomParam(CONFIRM_CALL_BACK_REMOVE_RESULT);
        // A stored answer is consumed once: it is reset to null and the method returns !isOk.
        // Since only true is ever stored, it returns false and the operation goes ahead.
        if (customParam != null) {
            boolean isOk = (boolean) customParam;
            getView().getFormShowParameter().setCustomParam(CONFIRM_CALL_BACK_REMOVE_RESULT, null);
            return !isOk;
        }
        DynamicObject pageDy = this.getView().getModel().getDataEntity();
        String chargePersonIds = (String) this.getView().getFormShowParameter().getCustomParams().get("selectIds");
        ChargePersonDomainServiceImpl chargePersonRepository = new ChargePersonDomainServiceImpl();
        String select = "effdt,id, empposorgrel.id,empposorgrel.employee.id,empposorgrel.employee.name";
        // Reloads the selected records with their effective date and employee name, which the
        // message needs.
        DynamicObject[] chargePersons = chargePersonRepository.queryOriginalByIdList(select, JSON.parseArray(chargePersonIds, Long.class));

        // 填写的取消日期早于当前生效期
        Date lEffectDate = pageDy.getDate("leffdt");
        // A record fails when the cancel date is strictly before its effdt. A cancel date one day
        // earlier fails, while the same day passes.
        List<DynamicObject> checkFailChargePersonList = Arrays.stream(chargePersons).filter(
                chargePerson -> lEffectDate.before(chargePerson.getDate("effdt"))).collect(Collectors.toList());
        // All failures are merged into one confirm. The lines are joined by ";" plus a line
        // separator, and the text ends with ";", a line break and the closing question.
        if (checkFailChargePersonList.size() != 0) {
            String lEffDtStr = HRDateTimeUtils.format(lEffectDate, "yyyy-MM-dd");
            String tail = ResManager.loadKDString("系统将认为该负责人在本部门中从未生效过，确定继续操作？",
                    "ChargePersonEditPlugin_4", "hrmp-haos-formplugin", new Object[0]);
            // 多个不满足提示校验规则的数据，合并成一条消息
            String msg = checkFailChargePersonList.stream().map(chargePerson -> {
                String effDtStr = HRDateTimeUtils.format(chargePerson.getDate("effdt"), "yyyy-MM-dd");
                return String.format(ResManager.loadKDString("您填写的取消日期“%1$s”早于负责人“%2$s”的当前生效日期“%3$s”",
                        "ChargePersonEditPlugin_3", "hrmp-haos-formplugin", new Object[0]),
                        lEffDtStr, chargePerson.getString("empposorgrel.employee.name"), effDtStr);
            }).collect(Collectors.joining(";"+System.lineSeparator(), "", ";"+System.lineSeparator()+tail));
            // The callback id equals the operation key, which confirmCallBack matches. Returning
            // true cancels the current run.
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_removeconfirm"));
            return true;
        }
        return false;
    }

    /**
     * Fills mulemployee in cancel mode with the empposorgrel of each selected charge person.
     */
    private void setPersonF7() {
        DynamicObjectCollection personF7 = this.getModel().getDataEntity().getDynamicObjectCollection("mulemployee");
        DynamicObjectType personType = (DynamicObjectType) ((BasedataProp) personF7.getDynamicObjectType().getProperty("fbasedataid")).getComplexType();
        String chargePersonIds = (String) this.getView().getFormShowParameter().getCustomParams().get("selectIds");
        ChargePersonDomainServiceImpl chargePersonRepository = new ChargePersonDomainServiceImpl();
        DynamicObject[] chargePersonDys = chargePersonRepository.queryOriginalByIdList("id, empposorgrel.id,empposorgrel.employee.id", JSON.parseArray(chargePersonIds, Long.class));
        // Collecting into a set means two selected records on the same relation produce only one
        // row.
        Set<Long> depEmpSet = Arrays.stream(chargePersonDys).map(dy -> dy.getLong("empposorgrel.id")).collect(Collectors.toSet());
        DynamicObject[] personDys = depEmpSet.stream().map(id -> {
            // Each value is built from the complex type of the fbasedataid property and carries
            // only its id.
            DynamicObject dynamicObject = new DynamicObject(personType);
            dynamicObject.set("id", id);
            return dynamicObject;
        }).toArray(DynamicObject[]::new);
        Arrays.stream(personDys).map(personDy -> {
            DynamicObject personF7Col = new DynamicObject(personF7.getDynamicObjectType());
            personF7Col.set("fbasedataid", personDy);
            return personF7Col;
        }).forEach(personF7::add);
    }

    /**
     * 为日期控件添加悬停提示信息
     * @param dateEdit         dateEdit字段控件
     * @param controlKey       dateEdit字段控件标识
     */
    private void addTips(DateEdit dateEdit, String controlKey) {
        Tips tips = new Tips();
        List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString",
                new Object[]{"haos_chargeperson", controlKey, getModel().getDataEntity()});
        // A tip is added only when the service returns text, and only the first string is used,
        // shown as a hover text with an icon.
        if (!CollectionUtils.isEmpty(tipsStr)) {
            tips.setContent(new LocaleString(tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            dateEdit.addTips(tips);
        }
    }

    /**
     * 取当前用户的行政组织查看权限
     */
    private void getHrPermOrg() {
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Asks the HR service for the admin orgs the current user may see for haos_adminorgdetail
        // under the form's check-right app, then logs the result.
        permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                new Object[]{RequestContext.get().getCurrUserId(), appId, "haos_adminorgdetail", "47150e89000000ac", "boid"});
        LOGGER.info("getHrPermOrg#permResult={}", permResult);
    }

    /**
     * 取当前用户的功能授权管理组织
     */
    private HasPermOrgResult getPermOrg() {
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Returns the organizations granted by function permission for the same entity and
        // permission item, used to filter on adminorg.org.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21", appId, "haos_adminorgdetail", "47150e89000000ac", false);
    }
}
