/*
 * For each sort document, loads every referenced admin organisation by id, numbers it by its entry
 * position, and saves that document's organisations in one batch.
 */
package kd.hr.haos.opplugin.adminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织排序保存（saveindex）：按分录顺序把排序号 index 1..n 写到分录的各行政组织上
 */
public class AdminOrgSaveIndexOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        for (DynamicObject sortDy : e.getDataEntities()) {
            DynamicObjectCollection entries = sortDy.getDynamicObjectCollection("entryentity");
            DynamicObject[] orgDys = new DynamicObject[entries.size()];
            for (int index = 0; index < entries.size(); index++) {
                // Each organisation is loaded separately, one read per row; for example, three
                // rows get index 1, 2 and 3 in entry order.
                orgDys[index] = helper.loadDynamicObject(entries.get(index).getDynamicObject("adminorg").getPkValue());
                orgDys[index].set("index", index + 1);
            }
            helper.update(orgDys);
        }
    }
}
