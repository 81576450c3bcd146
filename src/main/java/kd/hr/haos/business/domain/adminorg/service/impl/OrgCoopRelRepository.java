/*
 * Singleton repository that returns the raw, time-line current cooperation relations of the given
 * orgs, through one helper over haos_adminorgcooprel.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织协作关系仓储：haos_adminorgcooprel（时间轴模型），org 组织、coopreltype 协作关系类型、cooporgteam 协作组织
 */
public final class OrgCoopRelRepository {
    private static final OrgCoopRelRepository INSTANCE = new OrgCoopRelRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgcooprel");

    private OrgCoopRelRepository() {
    }

    public static OrgCoopRelRepository getInstance() {
        return INSTANCE;
    }

    /** 组织当前有效的协作关系（平铺：id、org.id、coopreltype、cooporgteam） */
    public DynamicObject[] queryOriginalCurrentCoopRelDys(Set<Long> orgIds) {
        // Returns one row per relation, so an org with several relations appears in several rows.
        return helper.queryOriginalArray("id,org.id,coopreltype,cooporgteam",
                new QFilter[]{new QFilter("org", "in", orgIds), QFilterHelper.createTimeLineCurrentDataFilter()});
    }
}
