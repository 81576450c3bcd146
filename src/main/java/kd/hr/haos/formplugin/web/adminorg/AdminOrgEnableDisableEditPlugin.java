/*
 * Runs the popup used to enable or disable an administrative organization and returns the edited
 * data entity to the form that opened it. The opener supplies the operation, caption and change
 * type as custom parameters. Before binding, the form fixes the change scene: for an enable
 * operation it fixes the enable scene and hides the scene controls, and for any other operation it
 * sets the disable scene and shows a folded tip panel. F7 listeners narrow the scenes and reasons
 * the user may pick, and two buttons fold or unfold the tip. The page cache key "continue_close"
 * links beforeClosed, confirmCallBack and afterDoOperation: once it holds "Y", closing skips the
 * unsaved-changes prompt.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 行政组织启用/停用编辑页面插件
 */
public final class AdminOrgEnableDisableEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Keys of the two tip buttons; click compares the lower-cased control key with these, and
     * setTips shows exactly one of them.
     */
    private static final String UNFOLD = "unfold";
    private static final String FOLD = "fold";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter showParameter = args.getFormShowParameter();
        // The caption is replaced only when an operation parameter was passed; otherwise the form
        // keeps its default caption.
        String operation = (String) showParameter.getCustomParam("adminorg_operation");
        if (operation != null) {
            showParameter.setCaption((String) showParameter.getCustomParam("caption"));
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The change type from the opener is stored in the model, and the change-scene F7 filter
        // later reads it back from "changetype.id".
        this.getView().getModel().setValue("changetype", this.getView().getFormShowParameter().getCustomParam("changetype.id"));
        String operation = (String) this.getView().getFormShowParameter().getCustomParam("adminorg_operation");
        // 停用/启用弹出页，停用操作下，底部提示信息控件默认要处于收起状态
        if (HRStringUtils.endsWithIgnoreCase(operation, "enableorg")) {
            // 启用操作，变更场景默认启用，界面隐藏
            setChangeScene(AdminOrgDetailConstants.ID_CHANGESCENE_ENABLE);
            // With the scene fixed to enable, the scene, reason and panel controls are hidden, so
            // the user can't change them.
            this.getView().setVisible(false, "changescene", "changereason", "flexpanelap");
        } else {
            // 停用操作
            setChangeScene(AdminOrgDetailConstants.ID_CHANGESCENE_DISABLE);
            // Every operation not ending in "enableorg", including "disableorg", lands here, and
            // its tip starts folded to the first paragraph.
            setTips(true);
        }
        // The setValue calls above mark the model dirty; clearing the flag stops beforeClosed from
        // prompting when the user closes without editing.
        this.getModel().setDataChanged(false);
    }

    private void setChangeScene(Long changeSceneId) {
        // 设置变更场景
        DynamicObject changeScene = AdminOrgDetailHelper.getChagneSceneById(changeSceneId);
        super.getView().getModel().setValue("changescene", changeScene);

        // 设置变更原因（如果只有一个值，则默认带出）
        DynamicObjectCollection changeReasons = changeScene.getDynamicObjectCollection("changereason");
        // A reason is filled in only when the scene has exactly one; with none or several, the
        // field stays empty for the user to choose.
        if (changeReasons != null && changeReasons.size() == 1) {
            super.getView().getModel().setValue("changereason", changeReasons.get(0).get("fbasedataid"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        IDataModel model = this.getModel();
        try {
            // After confirm or after a "Yes" in the prompt, the flag is "Y" and the close goes
            // ahead with no check.
            if (!StringUtils.equals(this.getPageCache().get("continue_close"), "Y")) {
                // The prompt appears only when the close asks for a change check, the model is
                // dirty and it reports a non-blank change description.
                if (event.isCheckDataChange() && this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc())) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AdminOrgEnableDisableEditPlugin_0", "hrmp-haos-formplugin", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AdminOrgEnableDisableEditPlugin_1", "hrmp-haos-formplugin", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AdminOrgEnableDisableEditPlugin_2", "hrmp-haos-formplugin", new Object[0]);
                    // The regex matches a literal backslash-r-backslash-n in the loaded text and
                    // turns it into a real line break.
                    msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                    // Cancel is labelled "back to edit" and Yes "exit directly"; the callback id
                    // "continue_close" routes the answer to confirmCallBack.
                    this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                    // This close is always cancelled here, and the real close comes later from
                    // confirmCallBack if the user picks Yes.
                    event.setCancel(true);
                }
            }
        } catch (KDBizException bizException) {
            // An invalid-page-cache error is swallowed so an expired page can still close; every
            // other business error is rethrown.
            if (!"bos.pageCacheInvalid".equals(bizException.getErrorCode().getCode())) {
                throw bizException;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The span traces the callback and must be closed on every path.
        EntityTraceSpan span = EntityTracer.create("formview", "BillView.confirmCallBack");
        Throwable primaryException = null;

        try {
            FormView formView = (FormView) evt.getSource();
            // Only Yes closes. The flag is written before formView.close() so that the
            // beforeClosed it triggers lets the close through instead of prompting again.
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("continue_close", "Y");
                formView.close();
            }
        } catch (Throwable throwable) {
            primaryException = throwable;
            throw throwable;
        } finally {
            // If the body threw, a failure while closing the span is attached as suppressed so the
            // first exception stays the one propagated.
            if (primaryException != null) {
                try {
                    span.close();
                } catch (Throwable closeException) {
                    primaryException.addSuppressed(closeException);
                }
            } else {
                span.close();
            }
        }

    }

    @Override
    public void registerListener(EventObject event) {

        // 变更场景/变更原因F7过滤
        BasedataEdit changeScene = this.getView().getControl("changescene");
        // Registering this plugin makes beforeF7Select add filters before either lookup dialog
        // opens.
        changeScene.addBeforeF7SelectListener(this);

        BasedataEdit changeReason = this.getView().getControl("changereason");
        changeReason.addBeforeF7SelectListener(this);

        // 展开/折叠
        Button unfold = this.getControl(UNFOLD);
        Button fold = this.getControl(FOLD);
        // Both button clicks reach click(), which tells them apart by key.
        unfold.addClickListener(this);
        fold.addClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 确定之后，返回数据
        if (HRStringUtils.equals("confirm", operateKey)) {
            // On "confirm" the whole data entity goes back to the parent, and the flag lets the
            // following close skip the unsaved-changes prompt.
            this.getView().returnDataToParent(this.getModel().getDataEntity());
            this.getPageCache().put("continue_close", "Y");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // Fields other than the two registered ones get no extra filter.
        switch (fieldKey) {
            case "changereason":
                // 设置变更原因F7过滤
                setChangeReasonF7Filter(event);
                break;
            case "changescene":
                // 设置变更场景F7过滤
                setChangeSeceneF7Filter(event);
                break;
            default:
                break;
        }

    }

    /**
     * 设置变更原因F7过滤
     * 规则：根据变更场景选择对应的变更原因 过滤
     *
     * @param event
     */
    private void setChangeReasonF7Filter(BeforeF7SelectEvent event) {
        DynamicObject changeSceneDyn = (DynamicObject) this.getModel().getValue("changescene");
        if (Objects.nonNull(changeSceneDyn)) {
            // Collects the ids of the reasons linked to the chosen scene. With no scene chosen, no
            // filter is added and every reason stays selectable.
            Set<Long> changeReasonSet = changeSceneDyn.getDynamicObjectCollection("changereason").stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter changeReasonFilter = new QFilter("id", "in", changeReasonSet);
            event.getCustomQFilters().add(changeReasonFilter);
        }


    }

    /**
     * 设置变更场景f7过滤
     * 过滤规则：启用组织专属场景不允许手动选择；组织变更类型【停用】，应过滤出所属为变更类型【停用】的变更场景选项
     *
     * @param event
     */
    private void setChangeSeceneF7Filter(BeforeF7SelectEvent event) {
        // Keeps scenes whose change type matches the form's change type and always removes the
        // enable scene, so that scene can only be set by code.
        QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("changetype.id"))
                .and("id", "!=", AdminOrgDetailConstants.ID_CHANGESCENE_ENABLE);
        event.getCustomQFilters().add(changeTyeFilter);

    }

    /**
     * 设置底部提示信息
     *
     * @param fold 是否收起  true-收起
     */
    private void setTips(Boolean fold) {
        // 底部提示信息
        List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptContent",
                new Object[]{"haos_orgfastenable", "flexpanelap4", this.getModel().getDataEntity()});
        // An empty or null result leaves the current HTML content as it is, but the button
        // visibility below still changes.
        if (!CollectionUtils.isEmpty(tipsStr)) {
            Html label = this.getControl("htmlap");
            String tip = tipsStr.get(0);
            if (fold && HRStringUtils.isNotEmpty(tip)) {
                // 收起后，只展示第一行文本
                tip = tip.split("</p>")[0];
            }
            label.setConent(tip);
        }
        // 提示信息为收起状态，操作列有展开按钮；提示信息为展开状态，操作列有折叠按钮
        this.getView().setVisible(!fold, FOLD);
        this.getView().setVisible(fold, UNFOLD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Locale.ROOT keeps lower-casing independent of the server locale, so keys match however
        // they are cased.
        String key = control.getKey().toLowerCase(Locale.ROOT);
        if (UNFOLD.equals(key)) {
            setTips(false);
        } else if (FOLD.equals(key)) {
            setTips(true);
        }
    }


}
