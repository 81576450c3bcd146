/*
 * Lets the user pick the sort field through a modal attribute picker. Clicking the sortfield
 * control opens the picker, passing the entity name and attribute type as custom params. When the
 * picker closes, the callback copies the returned display text and key into the sortfield and
 * sortfieldkey fields.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 管理组织字段配置编辑插件
 */
public final class AdminSortConfigEditPlugin extends HRDataBaseEdit {
    /**动态对象类型参数标识*/
    private static final String DYNAMICOBJECTTYPE  = "dynamicObjectType";

    /**属性类型参数标识*/
    private static final String ATTRIBUTETYPE  = "attributetype";

    private static final String BOS_CODERULE_ATTR = "bos_coderule_attr";

    private static final String VALUEATRIBUTESHOW = "valueatributeshow";

    private static final String VALUEATRIBUTE = "valueatribute";

    @Override
    public void initialize() {
        // click only receives controls registered here; without this, clicks on sortfield never
        // reach click.
        addClickListeners("sortfield");
    }

    @Override
    public void click(final EventObject evt) {
        final String key = ((Control) evt.getSource()).getKey();
        if ("sortfield".equalsIgnoreCase(key)) {
            showFormByValueatribute();
        }
    }

    public void showFormByValueatribute(){
        final FormShowParameter param = new FormShowParameter();
        final Map<String, Object> customParams = new HashMap<>(2);
        customParams.put(DYNAMICOBJECTTYPE, "haos_adminorgdetail");
        customParams.put(ATTRIBUTETYPE, 8);
        param.getOpenStyle().setShowType(ShowType.Modal);
        //页面标识，用于显示哪个页面
        param.setFormId(BOS_CODERULE_ATTR);
        param.setCustomParams(customParams);
        // The action id "sortfield" must match the check in closedCallBack, or the returned values
        // are ignored.
        param.setCloseCallBack(new CloseCallBack(this, "sortfield"));
        this.getView().showForm(param);
    }
    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        final String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, "sortfield")) {
            final Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // Return data is null when the picker closes without a selection; both fields then
            // keep their current values.
            if (returnData != null) {
                // The display text goes to sortfield and the matching key to sortfieldkey, so the
                // two fields always come from the same pick.
                this.getModel().setValue("sortfield", returnData.get(VALUEATRIBUTESHOW));
                this.getModel().setValue("sortfieldkey", returnData.get(VALUEATRIBUTE));
            }
        }
    }

}
