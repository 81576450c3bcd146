/*
 * When closeback is clicked, stores at most one haos_futuretips_record row for the current user,
 * then always closes the tips page.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * hr-haos-formplugin
 *  未来生效操作体验升级提示 页面
 */
public final class AdminorgFutureTipsPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"closeback"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_futuretips_record");
        // Looks for an existing record whose sysuser equals the current user id.
        boolean isExist =  helper.isExists(new QFilter("sysuser", "=", Long.valueOf(RequestContext.get().getCurrUserId())));
        // Saves only when isshowtips has a non-null value and no record exists yet, so repeated
        // clicks by the same user don't add duplicate rows.
        if (getModel().getValue("isshowtips")!=null&&!isExist) {
            DynamicObject upgradeRecordDynamicObject = helper.generateEmptyDynamicObject();
            upgradeRecordDynamicObject.set("sysuser", RequestContext.get().getCurrUserId());
            helper.saveOne(upgradeRecordDynamicObject);
        }
        this.getView().close();
    }
}
