/*
 * Hosts a card view and a list view of historical main people inside the "mainflex" panel and
 * switches between them with two buttons. On bind it looks up the org's company and department
 * names, stores them in this view's custom params, then opens the card view by default. On a
 * click, a SwitchControl compares the clicked button with the focus button cached in the custom
 * params. If they differ, it recolours both buttons, opens the matching sub-form through
 * SHOW_FORM_MAP and caches the new focus. Each sub-form receives the org id, custom variables and
 * names copied from this view's parameters, so initData must run before the first switch.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 历史主要人员容器：在卡片与列表两个子页面之间切换
 */
public final class AdminOrgHisMainPeopleShiftPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgHisMainPeopleShiftPlugin.class);

    /** 卡片按钮 */
    private static final String CARD_BUTTON_KEY = "cardbutton";

    /** 列表按钮 */
    private static final String LIST_BUTTON_KEY = "listbutton";

    /** 主容器 FlexPanel 控件 key */
    private static final String TARGET_FLEX_KEY = "mainflex";

    /** 焦点按钮缓存key */
    private static final String KEY_FOCUS_BUTTON = "focusButton";

    public static final String PERSON_RESULT_KEY = "person_result";
    public static final String BELONG_DEPT_NAME_KEY = "belong_dept_name";
    public static final String BELONG_COMP_NAME_KEY = "belong_comp_name";
    public static final String ORG_ID = "orgid";

    /**
     * Maps each button key to the routine that opens its sub-form; a key missing here makes get
     * return null and accept throw, so it must cover every key routed from click.
     */
    private static Map<String, Consumer<IFormView>> SHOW_FORM_MAP = Collections.unmodifiableMap(new HashMap<String, Consumer<IFormView>>() {
        {
            put(CARD_BUTTON_KEY, formView -> showCardForm(formView));
            put(LIST_BUTTON_KEY, formView -> showListForm(formView));
        }
    });

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CARD_BUTTON_KEY);
        addClickListeners(LIST_BUTTON_KEY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Must come before the switch, because transferCustomParam2SubView copies the names that
        // initData stores.
        initData();
        // 加载默认的子容器
        createSwitchControlByInit().switchPageView();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickingButton = source.getKey();
        // Only the two switch buttons act; clicks from any other control fall through and are
        // ignored.
        switch (clickingButton) {
            case CARD_BUTTON_KEY:
            case LIST_BUTTON_KEY:
                createSwitchControlByClick(clickingButton).switchPageView();
                break;
            default:
                break;
        }
    }

    private void initData() {
        // With no org id the lookup is skipped and the sub-forms receive null names; when present,
        // the id must be a numeric string because it is parsed with Long.parseLong.
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        if (orgId != null) {
            // 把得到的customParam缓存一下
            this.getView().getFormShowParameter().setCustomParam("customvariables", this.getView().getFormShowParameter().getCustomParam("customvariables"));
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // queryOriginalOne fetches one row for the org, and only the two referenced name
            // fields are selected.
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOriginalOne("belongcompany.name, belongdept.name", new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
            this.getView().getFormShowParameter().setCustomParam(BELONG_COMP_NAME_KEY, dynamicObject.getString("belongcompany.name"));
            this.getView().getFormShowParameter().setCustomParam(BELONG_DEPT_NAME_KEY, dynamicObject.getString("belongdept.name"));
            // Caching the show parameter keeps the custom params set above for later requests,
            // such as a click handled after this one.
            this.getView().cacheFormShowParameter();
        }
    }

    /**
     * 按页面上的按钮动作,在子容器中打开列表页
     *
     * @param $view 主容器插件的view
     */
    private static void showListForm(IFormView $view) {
        // The list renders inside the "mainflex" panel of this view rather than in a new window,
        // and setLookUp(false) opens it as a plain list, not for picking a row.
        ListShowParameter subFormShowParameter = new ListShowParameter();
        subFormShowParameter.getOpenStyle()
                .setShowType(ShowType.InContainer);
        subFormShowParameter.getOpenStyle()
                .setTargetKey(TARGET_FLEX_KEY);
        subFormShowParameter.setFormId("hr_list");
        subFormShowParameter.setBillFormId("haos_hismainpeoplelist");
        subFormShowParameter.setLookUp(false);
        subFormShowParameter.setCustomParam("type", "list");

        transferCustomParam2SubView(subFormShowParameter, $view);

        $view.showForm(subFormShowParameter);
    }

    /**
     * 按页面上的按钮动作,在子容器中打开卡片页
     *
     * @param $view 主容器插件的view
     */
    private static void showCardForm(IFormView $view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle()
                .setShowType(ShowType.InContainer);
        showParameter.setFormId("haos_hismainpeoplecard");
        showParameter.getOpenStyle()
                .setTargetKey(TARGET_FLEX_KEY);
        showParameter.setSendToClient(false);

        transferCustomParam2SubView(showParameter, $view);

        $view.showForm(showParameter);
    }

    /**
     * 把主容器的基本参数传递到子容器中
     *
     * @param subShowParameter 子容器的展示参数 ShowParameter
     * @param $view            形式参数：主容器插件的view
     */
    private static void transferCustomParam2SubView(FormShowParameter subShowParameter, final IFormView $view) {
        // Everything is read from this view's own show parameter, so the values are whatever the
        // caller passed plus what initData added.
        FormShowParameter formShowParameter = $view.getFormShowParameter();
        subShowParameter.setCustomParam("customvariables", formShowParameter.getCustomParam("customvariables"));
        String orgId = (String) formShowParameter.getCustomParam("currentObjectPKId");
        subShowParameter.setCustomParam("currentObjectPKId", orgId);
        subShowParameter.setCustomParam(BELONG_DEPT_NAME_KEY, formShowParameter.getCustomParam(BELONG_DEPT_NAME_KEY));
        subShowParameter.setCustomParam(BELONG_COMP_NAME_KEY, formShowParameter.getCustomParam(BELONG_COMP_NAME_KEY));
    }

    private void setButtonColorLight(String button) {
        Map<String, Object> action = new HashMap<>();
        // Sets the button font colour to the theme colour to mark it active; setButtonColorDark
        // uses fixed grey for the inactive one.
        action.put("fc", "themeColor");
        getView().updateControlMetadata(button, action);
    }

    private void setButtonColorDark(String button) {
        Map<String, Object> action = new HashMap<>();
        action.put("fc", "#666666");
        getView().updateControlMetadata(button, action);
    }

    private void cacheFocusButton(String clickingButton) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Stored in the show parameter, then cached, so the next click's SwitchControl reads it as
        // the current focus.
        formShowParameter.setCustomParam(KEY_FOCUS_BUTTON, clickingButton);
        getView().cacheFormShowParameter();
    }

    private SwitchControl createSwitchControlByInit() {
        // Treats list as focused and card as clicked, so the first load passes canSwitch,
        // highlights the card button and opens the card view.
        return new SwitchControl(LIST_BUTTON_KEY, CARD_BUTTON_KEY);
    }

    private SwitchControl createSwitchControlByClick(String clickingButton) {
        return new SwitchControl(
                (String) getView().getFormShowParameter().getCustomParam(KEY_FOCUS_BUTTON),
                clickingButton);
    }

    /**
     * Describes one transition from the focused button to the clicked one.
     */
    class SwitchControl {
        String clickingButton;
        String focusButton;

        SwitchControl(String focusButton, String clickingButton) {
            this.focusButton = focusButton;
            this.clickingButton = clickingButton;
        }

        /**
         * Recolour, open the form, then cache: the cache is updated only after a switch, so a
         * repeated click on the focused button does nothing.
         */
        void switchPageView() {
            if (this.canSwitch()) {
                setButtonColorDark(focusButton);
                setButtonColorLight(clickingButton);
                showForm(clickingButton);
                cacheFocusButton(clickingButton);
            }
        }

        boolean canSwitch() {
            return !StringUtils.equals(this.clickingButton, this.focusButton);
        }

        void showForm(String buttonKey) {
            SHOW_FORM_MAP.get(buttonKey)
                    .accept(getView());
        }
    }

}
