/*
 * Shows the result of a sync comparison passed in by the caller. The custom parameter
 * compareResult holds a JSON list of UseOrgEntryParamBO. When the list is not empty, a hint with
 * the number of changes is shown and one entry row is added per item, holding its admin org and
 * change type.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.staff.models.UseOrgEntryParamBO;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 展现前后对比结果表单插件
 * 
 *
 */
public final class OrgStaffCompareViewEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        Object compareResultJson = this.getView().getFormShowParameter()
                .getCustomParam("compareResult");
        // With no parameter, or an empty list, the form is left exactly as bound.
        if (compareResultJson != null) {
            ArrayList<UseOrgEntryParamBO> compareResult = JSON.parseObject(
                    compareResultJson.toString(),
                    new TypeReference<ArrayList<UseOrgEntryParamBO>>() {
                    });
            if (!CollectionUtils.isEmpty(compareResult)) {
                // The list size fills the %s of the message. For example, three changed
                // organizations give a change count of 3.
                String message = String.format(Locale.ROOT, ResManager
                        .loadKDString(
                                "本次同步组织发生变动（变动个数：%s），请及时维护组织编制及上级组织总编制。",
                                "OrgStaffCompareViewEdit_0", "hrmp-haos-formplugin"),
                        compareResult.size());
                Hint hint = this.getView().getControl("hintap1");
                hint.setHintContent(message);
                this.getView().updateView("hintap1");
                TableValueSetter tableValueSetter = new TableValueSetter();
                // The field order must match the order of values in each row array below: org
                // first, then change type.
                tableValueSetter.addField("useorg").addField("changetype");
                compareResult.forEach(
                        useOrgInfo -> tableValueSetter.addRow(
                                new Object[]{
                                        useOrgInfo.getAdminOrgId(),
                                        useOrgInfo.getChangeTypeId()}));
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // The rows are created between beginInit and endInit, which brackets loading them
                // as initial data rather than as edits.
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", tableValueSetter);
                model.endInit();
                // Pushes the newly created rows to the client.
                this.getView().updateView("entryentity");
            }
        }
    }

}
