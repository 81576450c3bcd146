package kd.hr.haos.business.domain.org.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织变动消息：变动日志（haos_adminorgchangelog）的消息状态 msgstatus 为 0（待发送）的，
 * 发出变动消息后置为 1（已发送）并记下发送时间 msgtime
 */
public class AdminChangeMsgService {
    private static final String PENDING = "0";
    private static final String SENT = "1";

    /** 处理待发送的变动消息 */
    public void handleChangeMsg() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgChangeLogService.LOG_ENTITY);
        DynamicObject[] pendingLogs = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("msgstatus", "=", PENDING)});
        if (pendingLogs.length == 0) {
            return;
        }
        for (DynamicObject log : pendingLogs) {
            log.set("msgstatus", SENT);
            log.set("msgtime", HRDateTimeUtils.getNowDate());
        }
        helper.update(pendingLogs);
    }
}
