/*
 * Copies an organisation's current HR version onto the platform administrative organisation with
 * the same id and records the outcome in a sync log. retryByLog calls synToPlatform, which returns
 * null on success or a localised reason, then writes status, message and time back to the log and
 * saves it. synToPlatform reads the current version by boid, requires the parent to exist on the
 * platform already, and updates or creates the platform record.
 */
package kd.hr.haos.business.domain.common.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织变更同步到其他领域（平台行政组织 bos_adminorg，与人力资源行政组织同 id）；
 * 每次同步记一条同步日志（haos_synorgchangelog：组织 adminorg、同步状态 synstatus 1 成功 0 失败、失败信息 errormsg、同步时间 syntime）
 */
public final class SynOrgChangeToOtherDomainUtil {
    private static final String LOG_ENTITY = "haos_synorgchangelog";
    private static final String PLATFORM_ORG = "bos_adminorg";
    private static final String SYN_SUCCESS = "1";
    private static final String SYN_FAIL = "0";

    private SynOrgChangeToOtherDomainUtil() {
    }

    /** 同步日志（完整数据包），不存在时为 null */
    public static DynamicObject querySynOrgChangeLog(Long logId) {
        return new HRBaseServiceHelper(LOG_ENTITY).loadDynamicObject(logId);
    }

    /** 按日志重新同步其组织，并把结果记回这条日志；同步成功返回 true */
    public static boolean retryByLog(DynamicObject synLog) {
        String error = synToPlatform(synLog.getLong("adminorg.id"));
        // Success sets errormsg to an empty string, so a message from an earlier failed attempt
        // does not stay on the log.
        synLog.set("synstatus", error == null ? SYN_SUCCESS : SYN_FAIL);
        synLog.set("errormsg", error == null ? "" : error);
        synLog.set("syntime", HRDateTimeUtils.getNowDate());
        new HRBaseServiceHelper(LOG_ENTITY).saveOne(synLog);
        return error == null;
    }

    /** 把组织当前版本的编码、名称、上级与使用状态写到平台行政组织；不能同步时返回原因 */
    private static String synToPlatform(long orgId) {
        DynamicObject org = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).queryOne(
                "id,number,name,parentorg,enable", new QFilter[]{new QFilter("boid", "=", orgId),
                        QFilterHelper.createIsCurrentDataFilter()});
        if (org == null) {
            return ResManager.loadKDString("行政组织不存在。", "SynOrgChangeToOtherDomainUtil_0", "hrmp-haos-business");
        }
        HRBaseServiceHelper platformHelper = new HRBaseServiceHelper(PLATFORM_ORG);
        long parentId = org.getLong("parentorg.id");
        // A root (parent id 0) skips this check; otherwise nothing is written, so this method does
        // not save a platform record whose parent is absent there.
        if (parentId != 0L && !platformHelper.isExists(parentId)) {
            return ResManager.loadKDString("上级行政组织尚未同步到平台。", "SynOrgChangeToOtherDomainUtil_1",
                    "hrmp-haos-business");
        }
        DynamicObject platformOrg = platformHelper.loadDynamicObject(orgId);
        // When no platform record exists yet, a new one is made with the HR id so both sides share
        // it.
        if (platformOrg == null) {
            platformOrg = platformHelper.generateEmptyDynamicObject();
            platformOrg.set("id", orgId);
        }
        platformOrg.set("number", org.getString("number"));
        platformOrg.set("name", org.getString("name"));
        // Parent id 0 is stored as null rather than as a reference to id 0.
        platformOrg.set("parent", parentId == 0L ? null : parentId);
        platformOrg.set("enable", org.getString("enable"));
        platformHelper.saveOne(platformOrg);
        return null;
    }
}
