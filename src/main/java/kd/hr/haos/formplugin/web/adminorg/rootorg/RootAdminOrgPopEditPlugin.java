/*
 * Drives a dialog that sets up the root administrative org in one of two ways. The first picks an
 * existing platform root org from a modal tree lookup and syncs it into HR through
 * SynPlatform2HrHelper. The second opens the haos_adminorg_initadd form to create a new one. Each
 * child dialog's close callback is matched by its action id, and on success the handler sets a
 * success flag in the page cache and closes this dialog. beforeClosed then shows a success message
 * on the parent view and sends it along with the response.
 */
package kd.hr.haos.formplugin.web.adminorg.rootorg;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.org.helper.SynPlatform2HrHelper;
import kd.hr.haos.business.util.OrgUnitUtils;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 业务活动-根行政组织初始化
 */
public class RootAdminOrgPopEditPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(RootAdminOrgPopEditPlugin.class);
    /**
     * 添加平台根行政组织
     */
    private static final String CONTROL_PREFIX_ADD_PLATFORM_ORG = "addplatformorg";
    /**
     * 添加新的根行政组织
     */
    private static final String CONTROL_PREFIX_ADD_NEW_ORG = "addneworg";
    /**
     * 添加平台根行政组织-面板
     */
    private static final String CONTROL_ADD_PLATFORM_ORG_FLEX = "addplatformorgflex";
    /**
     * 添加新的根行政组织-面板
     */
    private static final String CONTROL_ADD_NEW_ORG_FLEX = "addneworgflex";
    /**
     * 添加平台根行政组织-描述
     */
    private static final String CONTROL_ADD_PLATFORM_ORG_FONT = "addplatformorgfont";
    /**
     * 添加新的根行政组织-边界面板
     */
    private static final String CONTROL_ADD_NEW_ORG_BOUNDARY_FLEX = "addneworgboundaryflex";
    /**
     * 添加新的根行政组织-描述
     */
    private static final String CONTROL_ADD_NEW_ORG_FONT = "addneworgfont";
    /** 根行政组织初始化是否成功 */
    private static final String saveRootSuccess = "saveRootSuccess";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Panels and their text labels are both registered, so a click anywhere on either option
        // is caught.
        String[] ctrlNameAry = {
                CONTROL_ADD_PLATFORM_ORG_FLEX,
                CONTROL_ADD_NEW_ORG_FLEX,
                CONTROL_ADD_PLATFORM_ORG_FONT,
                CONTROL_ADD_NEW_ORG_BOUNDARY_FLEX,
                CONTROL_ADD_NEW_ORG_FONT,
        };
        // Only these keys raise click events; a control added to the layout must be added here to
        // react.
        this.addClickListeners(ctrlNameAry);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control != null) {
            String key = control.getKey();
            // Matching is by prefix, so addplatformorgflex and addplatformorgfont both land here,
            // and addneworgflex, addneworgfont and addneworgboundaryflex all start with
            // "addneworg".
            if (HRStringUtils.isNotEmpty(key) && key.startsWith(CONTROL_PREFIX_ADD_PLATFORM_ORG)) {    // 添加平台根行政组织
                // 弹出平台树形界面
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("bos_adminorg");
                listShowParameter.setFormId("bos_adminorg_treelistF7");
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);    // 弹出窗口
                // 设置宽高
                StyleCss cssValue = new StyleCss();
                cssValue.setWidth("960");
                cssValue.setHeight("580");
                listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
                // A lookup list opened single-select returns the chosen rows to the close
                // callback.
                listShowParameter.setLookUp(true);
                listShowParameter.setMultiSelect(false);    // 单选
                // 添加数据过滤
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                // 只显示根组织
                listFilterParameter.getQFilters().add(new QFilter("id", "in", OrgUnitUtils.getRootOrgIds()));
                // The action id is the prefix constant, which closedCallBack compares against to
                // tell the two dialogs apart.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, CONTROL_PREFIX_ADD_PLATFORM_ORG));
                this.getView().showForm(listShowParameter);
            } else if (HRStringUtils.isNotEmpty(key) && key.startsWith(CONTROL_PREFIX_ADD_NEW_ORG)) {    // 添加新的根行政组织
                BaseShowParameter formShowParameter = new BaseShowParameter();
                OpenStyle openStyle = new OpenStyle();
                formShowParameter.setFormId("haos_adminorg_initadd");    // 弹出行政组织初始化新增界面
                openStyle.setShowType(ShowType.Modal);
                formShowParameter.setOpenStyle(openStyle);
                formShowParameter.setCustomParam("adminorg_operation", "addnew");
                // 变动类型-新增
                formShowParameter.setCustomParam("changetype.id", AdminOrgDetailConstants.ID_CHANGETYPE_ADD);
                // 主组织
                formShowParameter.setCustomParam("master_org", OrgServiceUtil.getHRRootOrgId());
                // The child form returns true through returnDataToParent after a successful save,
                // which the Boolean branch below reads.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, CONTROL_PREFIX_ADD_NEW_ORG));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 添加平台根行政组织返回单选结果集；
     * 添加新的根行政组织返回boolean，true表示成功
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // The instanceof checks also reject null return data, as when a dialog is closed without a
        // choice.
        if (CONTROL_PREFIX_ADD_PLATFORM_ORG.equals(actionId) && returnData instanceof ListSelectedRowCollection) {    // 添加平台根行政组织
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Only the first row is used, which matches the single-select lookup.
            if (!selectedRows.isEmpty()) {
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                try {
                    // The primary key is cast to Long, so the selected row's key must be a Long.
                    boolean success = SynPlatform2HrHelper.initUnitOrgToHR((Long) listSelectedRow.getPrimaryKeyValue());
                    if (success) {
                        // 根行政组织初始化成功
                        this.getView().getPageCache().put(saveRootSuccess, "true");
                        this.getView().invokeOperation("close");
                    }
                } catch (KDBizException e) {
                    // A business error is shown as a tip and the dialog stays open for another
                    // choice; other exceptions are not caught here.
                    this.getView().showTipNotification(e.getMessage());
                }
            }
        } else if (CONTROL_PREFIX_ADD_NEW_ORG.equals(actionId) && returnData instanceof Boolean) {    // 添加新的根行政组织
            // A false result leaves this dialog open and sets no flag.
            if (((Boolean) returnData)) {
                // 根行政组织初始化成功
                this.getView().getPageCache().put(saveRootSuccess, "true");
                this.getView().invokeOperation("close");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String saveRootSuccess = this.getPageCache().get(RootAdminOrgPopEditPlugin.saveRootSuccess);
        if ("true".equals(saveRootSuccess)) {
            // With no parent view, no message is shown and nothing is sent.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(
                        ResManager.loadKDString(
                                "根行政组织初始化设置完成，可前往组织管理-行政组织维护-组织快速维护列表中维护下级行政组织。",
                                "RootAdminOrgPopEditPlugin_0",
                                "hrmp-haos-formplugin", new Object[0]
                        )
                );
                // Sends the parent view's pending actions, including the message just queued on
                // it, so the message appears even though this dialog is closing.
                this.getView().sendFormAction(parentView);
            }
        }
    }
}
