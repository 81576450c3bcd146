/*
 * Sends change messages for administrative organisation change logs still marked pending.
 * handleChangeMsg loads every pending log from the entity named by
 * AdminOrgChangeLogService.LOG_ENTITY, sends one message-center message per entry, then marks the
 * logs sent with a time. buildChangeMsg fills each message from the organisation version named in
 * the entry's aftervid.
 */
package kd.hr.haos.business.domain.org.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.haos.business.domain.adminorg.service.impl.AdOrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织变动消息：变动日志（haos_adminorgchangelog）的消息状态 msgstatus 为 0（待发送）的，
 * 每条分录（组织、变动场景、变动后版本）经消息中心发出一条变动消息，之后置为 1（已发送）并记下发送时间 msgtime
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
            for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
                MessageCenterServiceHelper.sendMessage(buildChangeMsg(entry));
            }
            log.set("msgstatus", SENT);
            log.set("msgtime", HRDateTimeUtils.getNowDate());
        }
        // All logs are written back in one update after the loop, so if a send throws first, none
        // of them is marked sent.
        helper.update(pendingLogs);
    }

    /** 一条分录的变动消息：业务对象为变动后版本的组织 */
    private MessageInfo buildChangeMsg(DynamicObject entry) {
        long afterVid = entry.getLong("aftervid");
        // The message's business data id is the boid of that version, while the text shows the
        // version id itself.
        DynamicObject org = AdOrgRepository.getInstance().queryOriginalOneByPk("boid,name,number", afterVid);
        MessageInfo msg = new MessageInfo();
        msg.setEntityNumber(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        msg.setBizDataId(org.getLong("boid"));
        msg.setTitle(ResManager.loadKDString("行政组织变动", "AdminChangeMsgService_0", "hrmp-haos-business"));
        // An entry without a change scene gets an empty text in the third placeholder.
        msg.setContent(ResManager.loadKDString("%1$s（%2$s）发生变动：%3$s，变动后版本 %4$s。", "AdminChangeMsgService_1",
                "hrmp-haos-business", org.getString("name"), org.getString("number"),
                entry.getDynamicObject("changescene") == null ? "" : entry.getString("changescene.name"), afterVid));
        return msg;
    }
}
