/*
 * Fills the header of an administrative-organization detail page and handles its header controls.
 * After data binding, it loads the organization version in effect on the search date and shows its
 * name, status labels, type label, leaders, belonging company, time since establishment and
 * subordinate counts. Clicks open the more-leaders form, a permission-filtered organization
 * picker, a name reveal, or the leader settings. When the picker closes, the code either rewrites
 * and refreshes the parent relation page or reopens the detail form in place for the chosen
 * organization. The page cache is shared state: "privacy" controls name masking, and MORE_AP holds
 * the sorted leader list as JSON.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgQueryServiceHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgCountSubHelper;
import kd.hr.haos.business.infrastructure.client.perm.HAOSPermUtils;
import kd.hr.haos.business.util.TabOperateUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 行政组织详情主页-用来显示上面的头部助记信息
 */
public final class AdminOrgTopInfoEditPlugin extends HRDataBaseEdit {
    private static final String CURRENT_PROJECT = "hrmp-haos-formplugin";
    private static final String HAOS_ORG_DETAIL = "haos_adminorgdetail";

    /**
     * Shared by all instances and bound to the detail entity; every versioned lookup goes through
     * it, including the one for the belonging company.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper(HAOS_ORG_DETAIL);
    private static final String MANAGER_NAME = "managername";

    private static final String PAGE_AP = "jianap";

    private static final String MORE_AP = "moreap";
    /**
     * Key of the change-organization control; click compares it after lowercasing the control key.
     */
    private static final String CHANGE = "change";

    /**
     * 领导图标编辑按钮
     */
    public static final String EDIT_LEADER = "edit_leader_icon";

    private static final String WILL_STOP_LABEL_FLEX = "willstoplabelflex";

    private static final String CANCLE_LABEL_FLEX = "canclelabelflex";

    private static final String ENABLE_LABEL_FLEX = "enablelabelflex";

    private static final String DEPAERT_TYPE = "depaerttype";

    private static final String DEPT_VECTOR_AP = "deptvectorap";

    /**
     * Boolean field on the detail record that, together with "enable", picks which status label
     * stays visible.
     */
    private static final String TOBE_DISABLE_FLAG = "tobedisableflag";

    /**
     * Action id that links the picker's close back to closedCallBack; showOrgF7 and closedCallBack
     * must use the same value.
     */
    private static final String ORGDETAIL_CLOSEPARENT = "orgdetail_closeparent";

    /**
     * Same value as CURRENT_PROJECT; passed as the resource project to loadKDString.
     */
    private static final String SYSTEM_TYPE = "hrmp-haos-formplugin";

    /**
     * 兼职关联页面 带过来的参数
     */
    public static final String IS_RELATE_PAGE = "is_relate_page";

    public static final String HRPI_PERSON = "hrpi_person";

    /**
     * 显示脱敏信息
     */
    public static final String VIEW_DESENSITIZE = "view_desensitize";

    private static final Log logger = LogFactory.getLog(AdminOrgTopInfoEditPlugin.class);

    private static final String PERSON = "person";
    private static final String POS_TYPE = "postype";
    private static final String POSITION = "position";
    private static final String JOB = "job";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click dispatches on the control key, so a new clickable header control needs both
        // registration here and a branch in click.
        this.addClickListeners(MORE_AP, CHANGE, VIEW_DESENSITIZE, EDIT_LEADER);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // MORE_AP and CHANGE are matched after lowercasing with Locale.ROOT, while
        // VIEW_DESENSITIZE and EDIT_LEADER are matched exactly as given.
        if (MORE_AP.equals(control.getKey().toLowerCase(Locale.ROOT))) {
            // 自定义属性，传递多个负责人查看页面的页面标识
            FormShowParameter formShowParameter = showMoreLeaders("haos_leaderlist");
            // showLeader fills this cache entry. When no leader list was cached, nothing is
            // opened.
            String morePerson = this.getPageCache().get(MORE_AP);
            if (HRStringUtils.isNotEmpty(morePerson)) {
                formShowParameter.setCustomParam(MORE_AP, morePerson);
                this.getView().showForm(formShowParameter);
            }
        }  else if (CHANGE.equals(control.getKey().toLowerCase(Locale.ROOT))) {
            FormShowParameter formShowParameter = showOrgF7();
            getView().showForm(formShowParameter);

        }else if (VIEW_DESENSITIZE.equals(control.getKey())) {
            // "privacy" must be set to "true" before showLeader runs, so that showLeader shows the
            // plain name and hides this reveal button. Only the leader area is re-rendered; the
            // rest of the header stays as it is.
            this.getView().getPageCache().put("privacy","true");
            // 查询领导
            String idStr = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
            if (HRStringUtils.isNotEmpty(idStr)) {
                // Long.parseLong throws NumberFormatException if the parameter is not numeric.
                long id = Long.parseLong(idStr);
                QFilter qFilter = new QFilter("boid", "=", id);
                Date searchDate = getSearchdate();
                // bsed <= date <= bsled selects the version in effect on the search date.
                // setTopInfo and getBelongcompanyName build the same filter.
                qFilter.and(new QFilter("bsed", "<=", searchDate)).and(new QFilter("bsled", ">=", searchDate));
                qFilter.and("datastatus", "in", Arrays.asList(HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.EXPIRED.getStatus()));
                qFilter.and("iscurrentversion", "=", '0');
                DynamicObject dy = helper.loadDynamicObject(qFilter.toArray());
                if (dy != null) {
                    showLeader(dy, searchDate);
                }
            }
        }else if(HRStringUtils.equals(EDIT_LEADER, control.getKey())){
            String idStr = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
            if (HRStringUtils.isNotEmpty(idStr)) {
                // Opens the leader settings for the organization whose id the page was opened
                // with.
                new AdminOrgDetailHelper().showDeptLeaderSet(this,Long.parseLong(idStr));
            }
        }
    }


    /**
     * Builds a single-select modal lookup list of organizations, 960 by 620 pixels. When the user
     * lacks permission on all organizations, the list is limited to the permitted ones and their
     * subtrees. On close, control returns through ORGDETAIL_CLOSEPARENT.
     */
    public FormShowParameter showOrgF7() {
        ListShowParameter formShowParameter = new ListShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("620px");
        styleCss.setWidth("960px");
        openStyle.setInlineStyleCss(styleCss);
        formShowParameter.setLookUp(true);
        formShowParameter.setShowTitle(false);
        formShowParameter.setMultiSelect(false);
        formShowParameter.setFormId("haos_adminorgtreelistf7");
        formShowParameter.setBillFormId("haos_adminorghrf7");
        formShowParameter.setHasRight(true);
        // 获取架构方案参数
        String structProjectIdStr = (String) this.getView().getFormShowParameter()
                .getCustomParam("structproject");
        // The default structure project is used unless the "structproject" parameter is present.
        // Long.valueOf throws on a non-numeric value.
        Long structProjectId = AdminOrgConstants.ADMINORG_STRUCT;
        if (!StringUtils.isEmpty(structProjectIdStr)) {
            structProjectId = Long.valueOf(structProjectIdStr);
        }
        QFilter structNumberFilter = null;
        // 获取行政组织基础-查看项权限项
        String permItemId = "47150e89000000ac";
        // 获取应用id
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // The permission service gets the current user, the app checked for rights, the detail
        // entity, the permission item, the "boid" field and the structure-project condition. It
        // reports either full permission or a list of permitted organizations with a subtree flag.
        Long userId = RequestContext.get().getCurrUserId();
        AuthorizedOrgResultWithSub permOrgResultWithSub =
                (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                        "IHRCSBizDataPermissionService", "getUserAdminOrgsWithSub", new Object[] { userId, appId,
                                HAOS_ORG_DETAIL, permItemId, "boid",
                                HAOSPermUtils.getStructProjectCustomInParam("boid", structProjectId)});
        // No filter is added when the user has full permission, so the lookup shows every row; an
        // empty permitted list gives a filter that matches no row.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                List<Long> orgIds =
                                permOrgResultWithSub.getHasPermOrgsWithSub()
                                .stream()
                                .map(orgSubInfo -> orgSubInfo.getOrgId())
                                .collect(Collectors.toList());
                // 把有权限的下级全部筛出来
                List<String> structNumberList =
                                permOrgResultWithSub.getHasPermOrgsWithSub()
                                .stream()
                                .filter(orgSubInfo -> orgSubInfo.isContainsSub())
                                .map(orgSubInfo -> orgSubInfo.getLongStructNumber())
                                .collect(Collectors.toList());
                // Each permitted organization that includes subordinates adds an OR clause on
                // structlongnumber. Example: struct numbers S1 and S2 give "like S1!%" OR "like
                // S2!%", which matches every row below those nodes.
                for (String structNumber : structNumberList) {
                    if (structNumberFilter == null) {
                        structNumberFilter = new QFilter("structlongnumber", "like", structNumber + "!%");
                    } else {
                        structNumberFilter.or(new QFilter("structlongnumber", "like", structNumber + "!%"));
                    }
                }
                // Permitted ids are always ORed in as "boid in", so organizations granted without
                // subtree still appear themselves. With no subtree entries, this clause is the
                // whole filter.
                if (structNumberFilter == null) {
                    structNumberFilter = new QFilter("boid", "in", orgIds);
                } else {
                    structNumberFilter.or(new QFilter("boid", "in", orgIds));
                }
                formShowParameter.getListFilterParameter().getQFilters().add(structNumberFilter);
        }
        // 传递参数
        formShowParameter.setCustomParam("struct_project_ids",
                SerializationUtils.toJsonString(Collections.singletonList(structProjectId)));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ORGDETAIL_CLOSEPARENT));
        return formShowParameter;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ORGDETAIL_CLOSEPARENT.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Object primaryKeyValue;
            // Returns when nothing was picked. The assignment inside the condition captures the
            // first selected row's primary key for the rest of the method.
            if (returnData == null || returnData.get(0) == null || (primaryKeyValue = returnData.get(0).getPrimaryKeyValue()) == null) {
                return;
            }
            // Relation-page mode needs the "is_relate_page" parameter to be "true" and a parent
            // view. Otherwise the current form is replaced.
            if (isCurrentRelatePage() && getView().getParentView() != null) {
                // 如果 在兼职关联页面内, 需要传递参数 刷新用
                setCustomParameter4Refresh(primaryKeyValue);
                // 更改页签名称
                String caption = ResManager.loadKDString("关联信息", "AdminOrgPageRightDynamicPlugin_0", SYSTEM_TYPE, new Object[0]);
                // The tab caption becomes the localized relation-info text, then "-", then the
                // selected organization's name.
                caption += ("-" + returnData.get(0).getName());
                TabOperateUtils.refreshTabName(getView(),caption);
                // 兼职关联页面的刷新
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());

            } else {
                // 在当前页面打开所选组织的详情
                BillShowParameter formShowParameter = new BillShowParameter();
                OpenStyle openStyle = formShowParameter.getOpenStyle();
                openStyle.setShowType(ShowType.InCurrentForm);
                formShowParameter.setFormId(HAOS_ORG_DETAIL);
                // InCurrentForm reloads this page as the detail bill of the chosen primary key,
                // which runs binding and setTopInfo again.
                formShowParameter.setPkId(primaryKeyValue);
                getView().showForm(formShowParameter);
            }

        }
    }

    /**
     * Rewrites the parent's show parameter so that its refresh targets the new organization. It
     * sets currentObjectPKId, updates "boid" inside the existing customPKFilter map in place when
     * that map exists, and carries currentRelatePage over. cacheFormShowParameter stores the
     * changed parameter back for the parent view.
     */
    private void setCustomParameter4Refresh(Object primaryKeyValue) {
        IFormView parentView = this.getView().getParentView();
        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        formShowParameter.setCustomParam("currentObjectPKId", primaryKeyValue.toString());
        Map<String,String> customPKFilter = (Map<String, String>) formShowParameter.getCustomParam("customPKFilter");
        if (customPKFilter != null) {
            customPKFilter.put("boid",primaryKeyValue.toString());
        }
        // 处理 currentRelatePage参数
        String currentRelatePage = parentView.getPageCache().get("currentRelatePage");
        if (currentRelatePage == null) {
            // The page-cache value takes precedence over the existing show parameter. When both
            // are absent, null is written back.
            currentRelatePage = (String) parentView.getFormShowParameter().getCustomParam("currentRelatePage");
        }
        formShowParameter.setCustomParam("currentRelatePage",currentRelatePage);
        parentView.cacheFormShowParameter();

    }

    /**
     * 展示多个负责人页面
     * @param formId 表单标识
     * @return FormShowParameter
     */
    public FormShowParameter showMoreLeaders(String formId) {

        // The caller adds the cached leader JSON as a custom parameter before showing the form.
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        formShowParameter.setFormId(formId);
        return formShowParameter;
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Reset on every bind, so desensitized names are masked again until the reveal control is
        // clicked.
        this.getView().getPageCache().put("privacy","false");
        setTopInfo();
        // 在历史版本、关联信息、负责人设置页面中 隐藏编辑领导图标
        if (HRStringUtils.equalsIgnoreCase(getView().getParentViewNoPlugin().getFormShowParameter().getFormId(), "haos_adminorghis")
            || HRStringUtils.equalsIgnoreCase(getView().getParentViewNoPlugin().getFormShowParameter().getFormId(), "haos_adminorgrelateinfo")
            || HRStringUtils.equalsIgnoreCase(getView().getParentViewNoPlugin().getFormShowParameter().getFormId(), "homs_chargepersonset")) {
            this.getView().setVisible(false, EDIT_LEADER);
        }
    }


    /**
     * Loads the organization version in effect on the search date and fills the header from it.
     * The call order matters: showOrgInfo hides the type label first, and handleOrgType may show
     * it again afterwards.
     */
    private void setTopInfo() {
        // The change control is hidden when the "visableChange" parameter is the string "false",
        // or when this form itself is the detail form.
        if ("false".equals(this.getView().getFormShowParameter().getCustomParam("visableChange"))) {
            this.getView().setVisible(false, CHANGE);
        }
        this.getView().setEnable(false, "attachmeflex");
        if (HAOS_ORG_DETAIL.equals(this.getView().getFormShowParameter().getFormId())) {
            this.getView().setVisible(false, CHANGE);
        }
        String idStr = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // With no "currentObjectPKId" parameter, id stays 0 and the query filters on boid = 0.
        long id = 0;
        if (HRStringUtils.isNotEmpty(idStr)) {
            id = Long.parseLong(idStr);
        }
        QFilter qFilter = new QFilter("boid", "=", id);
        Date searchDate = getSearchdate();

        qFilter.and(new QFilter("bsed", "<=", searchDate)).and(new QFilter("bsled", ">=", searchDate));
        qFilter.and("datastatus", "in", Arrays.asList(HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.EXPIRED.getStatus()));
        qFilter.and("iscurrentversion", "=", '0');
        DynamicObject dy = helper.loadDynamicObject(qFilter.toArray());
        // When no version is in effect, the header keeps its designed defaults and only the dirty
        // flag is reset.
        if (dy != null) {
            showLeader(dy, searchDate);
            showOrgInfo(dy, searchDate);
            // Reads the standard type id through a dotted path. The type name is written to the
            // label only when that id is present; whether the label is visible depends on
            // handleOrgType.
            Long adminOrgTypeId = (Long) dy.get("adminorgtype.adminorgtypestd.id");
            if (Objects.nonNull(adminOrgTypeId)) {
                handleOrgType(String.valueOf(adminOrgTypeId));
                Label lable = (Label) this.getView().getControl(DEPAERT_TYPE);
                lable.setText(dy.getString("adminorgtype.name"));
            }
        }
        // 初始化状态后，设置为未改变状态
        this.getModel().setDataChanged(false);
    }

    private boolean isCurrentRelatePage() {
        return
            "true".equals(this.getView().getFormShowParameter().getCustomParam(IS_RELATE_PAGE));
    }


    /**
     * 展示内容
     *
     * @param dy 行政组织详情实体
     * @param searchDate 查询日期
     */
    private void showOrgInfo(DynamicObject dy, Date searchDate) {
        String name = dy.getString("name");
        // Written to the model and pushed with updateView, so the name shows without a full
        // refresh.
        this.getView().getModel().setValue("orgname", name);
        this.getView().updateView("orgname");
        String enable = dy.getString("enable");

        Object tobedisableflag = dy.get(TOBE_DISABLE_FLAG);
        // A missing flag counts as false.
        boolean flag = tobedisableflag == null ? false : (boolean) tobedisableflag;
        // Only one status label stays visible. With enable "1" and the flag false, the enabled
        // label stays. With enable "1" and the flag true, the will-stop label stays. For any other
        // enable value, the cancelled label stays.
        if (enable.equals("1")) {
            if (!flag) {
                this.getView().setVisible(false, WILL_STOP_LABEL_FLEX, CANCLE_LABEL_FLEX);
            } else {
                this.getView().setVisible(false, ENABLE_LABEL_FLEX, CANCLE_LABEL_FLEX);
            }
        } else {
            this.getView().setVisible(false, ENABLE_LABEL_FLEX, WILL_STOP_LABEL_FLEX);
        }
        // Hidden by default here. setTopInfo calls handleOrgType after this method, which re-shows
        // them for matching type ids.
        this.getView().setVisible(false, DEPAERT_TYPE, DEPT_VECTOR_AP);

        // 归属公司
        String belongCompanyName = getBelongcompanyName(dy.getLong("belongcompany.boid"), searchDate);

        // 设置已成立时长文本
        Date establishmentdate = dy.getDate("establishmentdate");
        // The duration map's "years", "months" and "days" are formatted by setYmd and inserted
        // into the localized "已成立%s" text. Without an establishment date, the label is hidden.
        if (establishmentdate != null) {
            // 精确计算时差
            Map<String, Integer> preciseDuration = OrgDateTimeUtil.calculatePreciseDuration(
                establishmentdate,
                    searchDate
            );
            int years = preciseDuration.get("years");
            int months = preciseDuration.get("months");
            int day = preciseDuration.get("days");
            String establishmentPeriodTip = ResManager.loadKDString("已成立%s", "NewAdminorgDetailEditPlugin_4", CURRENT_PROJECT);
            String ymd = OrgDateTimeUtil.setYmd(years, months, day);
            Label label = (Label)this.getView().getControl("establishmentdate");
            label.setText(String.format(establishmentPeriodTip,ymd));
        } else {
            this.getView().setVisible(Boolean.FALSE, "establishmentdate");
        }

        // 获取架构方案参数
        String structProjectIdStr = (String) this.getView().getFormShowParameter()
                .getCustomParam("structproject");
        // Resolved the same way as in showOrgF7. The resolved project scopes both subordinate
        // counts below. The flag true counts direct children only, the flag false counts the whole
        // subtree, and both use DEFAULT_AUTHOR_FORM_VIEW permission on the search date.
        Long structProjectId = AdminOrgConstants.ADMINORG_STRUCT;
        if (!StringUtils.isEmpty(structProjectIdStr)) {
            structProjectId = Long.valueOf(structProjectIdStr);
        }
        // 下级组织数计算:只包含下级
        int oneLevelSubCount = AdminOrgCountSubHelper.createWithOnlyOneLevel(true)
                .countSubWithAuth(dy.getLong("boid"), AdminOrgCountSubHelper.DEFAULT_AUTHOR_FORM_VIEW, searchDate,
                        structProjectId);
        // 下级组织数计算:包含所有下级
        int allSubCount = AdminOrgCountSubHelper.createWithOnlyOneLevel(false)
                .countSubWithAuth(dy.getLong("boid"), AdminOrgCountSubHelper.DEFAULT_AUTHOR_FORM_VIEW, searchDate,
                        structProjectId);

        Label orgLabel = (Label) this.getView().getControl("org");
        // The "org" label is null-checked because the form may not contain it. labelap02,
        // labelap04 and labelap06 are used without a check.
        if(orgLabel != null){
            orgLabel.setText(dy.getString("org.name"));
        }
        Label labelap02 = (Label) this.getView().getControl("labelap02");
        labelap02.setText(belongCompanyName);
        Label labelap04 = (Label) this.getView().getControl("labelap04");
        labelap04.setText(String.valueOf(oneLevelSubCount));
        Label labelap06 = (Label) this.getView().getControl("labelap06");
        labelap06.setText(String.valueOf(allSubCount));

    }

    /**
     * Runs the same versioned query on belongcompany.boid and returns the name of the version in
     * effect, or "" when there is none.
     */
    private String getBelongcompanyName(long id, Date searchDate) {
        String belongCompanyName = "";
        QFilter qFilter = new QFilter("boid", "=", id);
        qFilter.and(new QFilter("bsed", "<=", searchDate)).and(new QFilter("bsled", ">=", searchDate));
        qFilter.and("datastatus", "in", Arrays.asList(HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.EXPIRED.getStatus()));
        qFilter.and("iscurrentversion", "=", '0');
        DynamicObject dy = helper.loadDynamicObject(qFilter.toArray());
        if (dy != null) {
            return dy.getString("name");
        }
        return belongCompanyName;
    }


    /**
     * 负责人
     * dy 行政组织详情实体
     * searchdate
     */
    private void showLeader(DynamicObject dy, Date searchDate) {
        // Queries the charge persons of this single organization for the search date. The service
        // returns a map keyed by organization boid, and only this organization's list is read.
        List<Long> ids = Lists.newArrayListWithCapacity(1);
        ids.add(dy.getLong("boid"));
        // Hidden first. It is shown again only when more than one distinct person remains after
        // merging.
        this.getView().setVisible(Boolean.FALSE, MORE_AP);
        Map<Long, List<Map<String, Object>>> personByOrgIdList =
            (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmpSupRelService", "queryChargePersonByOrgId", new Object[]{ids, searchDate});
        List<Map<String, Object>> chargePersonInfoList = personByOrgIdList.get(dy.getLong("boid"));
        logger.info(String.format(Locale.ROOT, "==showLeader:%s", chargePersonInfoList));
        // A null or empty list shows the "nobody" placeholder and hides the avatar, the name and
        // the reveal control.
        if (CollectionUtils.isEmpty(chargePersonInfoList)){
            this.getView().setVisible(true, "nobody");
            this.getView().setVisible(false, "imageap0", "managername0", VIEW_DESENSITIZE);
        } else {
            this.getView().setVisible(false, "nobody");
            // 对负责人按照 人员编码进行排序
            chargePersonInfoList.sort((map1, map2) -> {
                Object number1 = map1.get("number");
                Object number2 = map2.get("number");
                // 处理 number 可能为 null 的情况
                if (number1 == null) {
                    if (number2 == null) {
                        return 0; //  number 都为 null，相等
                    } else {
                        return 1;  // number1 为 null，number2 不为 null，number1 排在后面
                    }
                } else {
                    if (number2 == null) {
                        return -1;  // number1 不为 null，number2 为 null，number1 排在前面
                    } else {
                        // 使用 compareTo 方法进行字符串比较
                        return ((String) number1).compareTo((String) number2);
                    }
                }
            });
            // 保存到 更多按钮用到
            getPageCache().put(MORE_AP, JSON.toJSONString(chargePersonInfoList));
            // 合并人员列表
            List<Object> merageList = mergePersonList(chargePersonInfoList);

            // An empty employee object passed to getDesensitizeValue together with the raw name.
            MainEntityType personEntityType = MetadataServiceHelper.getDataEntityType("hrpi_employee");
            DynamicObject personDy = new DynamicObject(personEntityType);
            // Whether the employee name field is desensitized in the LIST scene for the current
            // language.
            boolean personnamePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_employee", "name", Lang.get().toString(), "LIST",null);
            // True unless the cache holds exactly "false". It becomes true only after the reveal
            // click, because every bind writes "false".
            boolean privacy = !HRStringUtils.equals("false", this.getView().getPageCache().get("privacy"));
            if (chargePersonInfoList.size() > 0) {
                // 判断是否需要展示更多
                if (merageList.size() > 1) {
                    this.getView().setVisible(Boolean.TRUE, MORE_AP);
                }
                if (merageList.size() > 0) {

                    // The shown leader is the first entry of the sorted list that the merge kept:
                    // the lowest number, with discarded rows and later rows of a person skipped.
                    Map<String, Object> info = chargePersonInfoList.stream().filter(merageList::contains).findFirst().get();
                    String pic = (String) info.getOrDefault("headsculpture","");
                    // The avatar URL is set only when "headsculpture" is non-empty; otherwise the
                    // image keeps its design default.
                    if (HRStringUtils.isNotEmpty(pic)) {
                        String imageFullUrl = HRImageUrlUtil.getImageFullUrl(pic);
                        Image image = (Image) this.getView().getControl("imageap0");
                        image.setUrl(imageFullUrl);
                    }
                    String nameObj = (String)info.getOrDefault("name", "");
                    String postype = (String)info.getOrDefault(POS_TYPE, "");
                    Label lable = (Label) this.getView().getControl("managername0");
                    boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_employee", "name");

                    // By operator precedence this reads (personnamePrivacy && !privacy) ||
                    // !nameClickView. The name is masked while desensitization applies and has not
                    // been revealed, and always masked when the click-view check fails.
                    if (personnamePrivacy && !privacy || !nameClickView) {
                        Object nameDesensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_employee"
                            , "name", Lang.get().toString(), "LIST", personDy, nameObj);
                        lable.setText((String)nameDesensitizeValue);
                    } else{
                        lable.setText(nameObj);
                    }

                    // Rebuilds the hover tip on the avatar from the same entry shown in the label.
                    setLeaderTipsConent(info);
                    // 人事云脱敏
                    if (!personnamePrivacy || privacy || !nameClickView) {
                        getView().setVisible(Boolean.FALSE,VIEW_DESENSITIZE);
                    }
                    this.getView().setVisible(Boolean.TRUE, "managername0", "imageap0");

                }
            }
        }

    }

    /**
     * 合并 负责人多行逻辑
     * @param personList  负责人列表
     * @return 按人员合并后的负责人列表
     */
    private List<Object> mergePersonList(List<Map<String, Object>> personList) {
        // Groups rows by String.valueOf of "employee", so rows with no employee all fall under
        // "null". The first row of each employee is kept and mutated in place. That map is also an
        // element of the caller's list, so the tooltip sees the merged position. The JSON cache
        // was written before this call and keeps the original values.
        Map<String, Object> perListMap = new HashMap<>();
        for (Map<String, Object> map : personList) {
            // 跳过数据状态为 2 的记录
            if (HRStringUtils.equalsIgnoreCase(String.valueOf(map.get("datastatus")), "2")) {
                continue;
            }
            String personId = String.valueOf(map.get("employee"));
            if (perListMap.containsKey(personId)) {
                // 如果存在
                Map<String, Object> mergeMap = (Map<String, Object>) perListMap.get(personId);
                String postype = (String) mergeMap.get(POS_TYPE);
                // 任职类型 不一致时置为空
                String postype1 = (String) map.get(POS_TYPE);
                // When the post types differ, the merged row's post type becomes "".
                if (!HRStringUtils.equals(postype1, postype)) {
                    mergeMap.put(POS_TYPE, "");
                }
                // 任职岗位
                String position = (String) mergeMap.get(POSITION);
                String position1 = (String) map.get(POSITION);
                // Positions are joined with "、". For example, "P1" followed by "P2" gives "P1、P2".
                // An empty first position is replaced by the second one.
                if (HRStringUtils.isNotEmpty(position)) {
                    position += ("、" + position1);
                } else {
                    position = position1;
                }
                mergeMap.put(POSITION, position);
            } else {
                perListMap.put(personId, map);
            }
        }
        // Values come out in HashMap order, not in the order of the sorted list.
        return perListMap.values().stream().collect(Collectors.toList());
    }


    /**
     * 根据组织类型标准 显示部门类型标签
     */
    private void handleOrgType(String orgTypeId) {
        // Only these four standard type ids show the type label and its icon; any other id leaves
        // both hidden.
        switch (orgTypeId) {
            case "1010":
                this.getView().setVisible(Boolean.TRUE, DEPAERT_TYPE, DEPT_VECTOR_AP);
                break;
            case "1020":
                this.getView().setVisible(Boolean.TRUE, DEPAERT_TYPE, DEPT_VECTOR_AP);
                break;
            case "1030":
                this.getView().setVisible(Boolean.TRUE, DEPAERT_TYPE, DEPT_VECTOR_AP);
                break;
            case "1040":
                this.getView().setVisible(Boolean.TRUE, DEPAERT_TYPE, DEPT_VECTOR_AP);
                break;
            default:
                break;
        }
    }


    /**
     * 获取查询日期，为空时取当天
     *
     * @return searchdate
     */
    private Date getSearchdate() {

        // Defaults to the current moment when the "searchdate" parameter is absent or empty.
        String searchdateStr = (String) getView().getFormShowParameter().getCustomParam("searchdate");
        Date searchdate = new Date();
        try {
            if (!StringUtils.isEmpty(searchdateStr)) {
                searchdate = HRDateTimeUtils.parseDate(searchdateStr);
            }
        } catch (ParseException e) {
            logger.error(e);
            // A parse failure is logged and rethrown as KDBizException, with the class's simple
            // name as error code and the parse message.
            throw new KDBizException(new ErrorCode(this.getClass().getSimpleName(), e.getMessage()));
        }
        // Every versioned query and duration in this class uses the value returned here, after it
        // is passed through truncateDate.
        return HRDateTimeUtils.truncateDate(searchdate);
    }

    /**
     * 设置鼠标悬停内容
     *
     * @param info 负责人信息
     */
    private void setLeaderTipsConent(Map<String, Object> info) {
        // Builds fresh metadata for "imageap0" holding a text tip that shows on hover. The title
        // is the name and number separated by two spaces. The content lines are separated by
        // "\r\n": department, then position or job, then post type. updateControlMetadata sends
        // the new control to the client, replacing the previous tip.
        ImageAp imageAp = new ImageAp();
        imageAp.setKey("imageap0");
        // tips 对象
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        // 设置title：名称  工号
        StringBuilder titleSb = new StringBuilder();
        if (info.get("name") != null) {
            titleSb.append(info.get("name").toString()).append("  ");
        }
        if (info.get("number") != null) {
            titleSb.append(info.get("number").toString());
        }
        if (titleSb.length() > 0) {
            ctlTips.setTitle(new LocaleString(titleSb.toString()));
        }
        // 设置 内容
        StringBuilder contentSb = new StringBuilder();
        contentSb.append(ResManager.loadKDString("部门：", "AdminOrgTopInfoEditPlugin_4", SYSTEM_TYPE, new Object[0]));
        if (info.get("adminorg") != null) {
            // Looks up the department name by the "adminorg" id. When nothing is found, the
            // department line keeps only its label.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(HAOS_ORG_DETAIL);
            DynamicObject adminorg = hrBaseServiceHelper.queryOne(info.get("adminorg"));
            if (adminorg != null) {
                contentSb.append(adminorg.getString("name"));
            }
        }
        // Position wins over job, and job is used only when position is null. An empty position
        // still wins, for example one set to "" by merging.
        if (info.get(POSITION) != null) {
            contentSb.append("\r\n").append(ResManager.loadKDString("岗位：", "AdminOrgTopInfoEditPlugin_7", SYSTEM_TYPE, new Object[0]))
                    .append(info.get(POSITION));
        } else if (info.get(JOB) != null) {
            contentSb.append("\r\n").append(ResManager.loadKDString("职位：", "AdminOrgTopInfoEditPlugin_8", SYSTEM_TYPE, new Object[0]))
                    .append(info.get(JOB));
        }
        // The post-type line is always added; when the value is null, only its label appears.
        contentSb.append("\r\n").append(ResManager.loadKDString("任职类型：", "AdminOrgTopInfoEditPlugin_6", SYSTEM_TYPE, new Object[0]));
        if (info.get(POS_TYPE) != null) {
            contentSb.append(info.get(POS_TYPE).toString());
        }
        ctlTips.setContent(new LocaleString(contentSb.toString()));
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("hover");
        imageAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata("imageap0", imageAp.createControl());
    }

}
