/*
 * Fills an entry grid with the child administrative organizations of the first selected
 * organization so their order can be edited. Only children the current user may see are kept, and
 * only enabled ones unless show-disabled is ticked. afterBindData loads the grid with disabled
 * rows hidden, and the isshowdisabled checkbox reloads it. Toolbar items move entries to top or
 * bottom, and a successful saveindex returns true to the parent view.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.models.OrgSortRuleDto;
import kd.hr.haos.business.domain.adminorg.service.impl.AdOrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgQueryServiceHelper;
import kd.hr.haos.business.util.AdminOrgSortUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class AdminOrgSortEditPlugin extends HRDataBaseEdit {

    protected static final Log LOGGER = LogFactory.getLog(AdminOrgSortEditPlugin.class);

    /**
     * Fields read for each child; initEntryData copies most into entry columns of the same name
     * and stores the whole row in adminorg.
     */
    private static final String selectFields = "id,number,name,parentorg,adminorgtype.id,establishmentdate,enable,"
            + "belongcompany.id,adminorglayer.id,adminorgfunction.id,companyarea.id,"
            + "city.id,workplace.id,industrytype.id,positioning,mainduty";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[] {"advcontoolbarap"});
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Keys are lower-cased with the English locale, so btnSetTop and btnsettop both match; the
        // base handler runs after either move.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnsetbottom":
                setButtom();
                break;
            case "btnsettop":
                setTop();
                break;
            default:
                break;
        }
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        String fieldKey = args.getProperty().getName();
        // Entries are deleted first because initEntryData clears the grid only when children are
        // found; otherwise rows from the earlier load could remain.
        if(fieldKey.equals("isshowdisabled")){
            this.getModel().deleteEntryData("entryentity");
            refreshByDisabled((boolean) this.getModel().getValue("isshowdisabled"));
        }
    }

    private void setTop() {
        SetEntryTop setEntryTop = new SetEntryTop("entryentity", this.getView());
        setEntryTop.invokeOperation();
    }

    private void setButtom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity", this.getView());
        setEntryBottom.invokeOperation();
    }

    private void refreshByDisabled(boolean isshowdisabled) {
        initEntryData(isshowdisabled);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        initEntryData(false);
    }

    private void initEntryData(boolean isshowdisabled) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only the first id in selectRowIds is used, as the parent whose children are listed; an
        // empty list returns without touching the grid.
        List<Long> orgIds = (List<Long>) formShowParameter.getCustomParam("selectRowIds");
        if (orgIds.size() == 0) {
            return;
        }
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        AuthorizedOrgResult permResult =
                (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(
                        "hrcs", "IHRCSBizDataPermissionService",
                        "getAuthorizedAdminOrgSet", new Object[]{RequestContext.get().getCurrUserId(), appId,
                                "haos_adminorgdetail", "47150e89000000ac", "boid" });
        List<Long> boIds ;
        // boIds is the permitted list, or every admin org when the user holds all-organization
        // permission.
        if(!permResult.isHasAllOrgPerm()){
            boIds = permResult.getHasPermOrgs();
        } else{
            boIds = AdminOrgQueryServiceHelper.getAllAdminOrgsByQFilter(null,false);
        }
        LOGGER.info("AdminOrgSortEditPlugin.initEntryData.isHasAllOrgPerm={}",permResult.isHasAllOrgPerm());
        LOGGER.info("AdminOrgSortEditPlugin.initEntryData.boIds={}",boIds.toString());

        // Going through String.valueOf lets the id parse whether the list holds Long, Integer or
        // String values.
        Long parentId = Long.parseLong(String.valueOf(orgIds.get(0)));
        // The sort rule built from an empty key supplies the sort fields, so children arrive in
        // that order and keep it in the grid.
        OrgSortRuleDto orgSortRuleDto = AdminOrgSortUtils.getOrgSortRuleDto("");
        DynamicObject[] dynamicObjects = AdOrgRepository.getInstance().queryOrgInfoByParentId(selectFields, parentId, null,
                orgSortRuleDto.getSortFields());
        if (dynamicObjects != null && dynamicObjects.length>0) {
            DynamicObjectCollection entryCol = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            entryCol.clear();
            for (DynamicObject dynamicObject : dynamicObjects) {
                LOGGER.info("AdminOrgSortEditPlugin.initEntryData.id={}",dynamicObject.get("id"));
                // A row is kept when disabled rows are shown or its enable is not "0", and the
                // user holds all-organization permission or its id is in boIds. For A (enabled,
                // permitted), B (enable "0", permitted) and C (enabled, not permitted), the grid
                // shows A by default, and A and B with show-disabled ticked.
                if(isshowdisabled || !dynamicObject.get("enable").equals("0")){
                    // 在有权限的行政组织中
                    if(permResult.isHasAllOrgPerm() || boIds.contains(dynamicObject.get("id"))){
                        DynamicObject entryRow = entryCol.addNew();
                        entryRow.set("number",dynamicObject.get("number"));
                        entryRow.set("adminorg",dynamicObject);
                        entryRow.set("parentorg",dynamicObject.get("parentorg"));
                        entryRow.set("adminorgtype",dynamicObject.get("adminorgtype"));
                        entryRow.set("establishmentdate",dynamicObject.get("establishmentdate"));
                        entryRow.set("enable",dynamicObject.get("enable"));
                        entryRow.set("belongcompany",dynamicObject.get("belongcompany"));
                        entryRow.set("adminorglayer",dynamicObject.get("adminorglayer"));
                        entryRow.set("adminorgfunction",dynamicObject.get("adminorgfunction"));
                        entryRow.set("companyarea",dynamicObject.get("companyarea"));
                        entryRow.set("city",dynamicObject.get("city"));
                        entryRow.set("workplace",dynamicObject.get("workplace"));
                        entryRow.set("industrytype",dynamicObject.get("industrytype"));
                        entryRow.set("positioning",dynamicObject.get("positioning"));
                        entryRow.set("mainduty",dynamicObject.get("mainduty"));
                    }
                }
            }
            this.getModel().updateEntryCache(entryCol);
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("saveindex") && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(args.getOperationResult().isSuccess());
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        setTips();
    }

    private void setTips() {
        // Only the first prompt string is used, cut before its first closing paragraph tag; a
        // string without that tag is used whole.
        List<String> tipsStr=(List) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptContent", new Object[]{"haos_adminorgsort", "flexpanelap5", this.getModel().getDataEntity()});
        if (!CollectionUtils.isEmpty(tipsStr)) {
            Html label = this.getControl("htmlap");
            String tip = tipsStr.get(0);
            tip = tip.split("</p>")[0];
            label.setConent(tip);
        }
    }
}
