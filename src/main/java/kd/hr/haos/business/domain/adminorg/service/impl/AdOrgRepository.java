/*
 * Singleton repository over the admin-org entity named by AdminOrgHisDynKey.ADMIN_ORG_KEY, with
 * every call going through one shared HRBaseServiceHelper. It reads rows by id, lists the current
 * children of a parent, checks a set of orgs for virtual ones, and deletes temporary virtual orgs
 * of a structure project. The delete works with AdminOrgStructRepository: a virtual org is treated
 * as temporary when the project has no structure row for it.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织仓储：按组织 id（当前版本的 id 即 boid）读取与维护行政组织（haos_adminorgdetail）
 */
public final class AdOrgRepository {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final AdOrgRepository INSTANCE = new AdOrgRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    private AdOrgRepository() {
    }

    public static AdOrgRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection queryOriginalColByPks(String selectFields, Set<Long> pks) {
        return helper.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public DynamicObject queryOriginalOneByPk(String selectFields, Long pk) {
        return helper.queryOriginalOne(selectFields, pk);
    }

    public DynamicObject queryByPk(String selectFields, Long pk) {
        return helper.queryOne(selectFields, pk);
    }

    /**
     * 上级组织下的组织（当前版本），可再加条件
     */
    public DynamicObject[] queryOrgInfoByParentId(String selectFields, Long parentId, QFilter filter, String orderBy) {
        // The parent match is combined with the current-data filter so historical versions of the
        // children are left out.
        QFilter[] filters = QFilterHelper.convert2Array(Arrays.asList(new QFilter("parentorg", "=", parentId),
                QFilterHelper.createIsCurrentDataFilter(), filter));
        return helper.query(selectFields, filters, orderBy);
    }

    /** 组织中是否有虚拟组织 */
    public boolean existsVirtualByOrgSet(Set<Long> orgIds) {
        return helper.isExists(new QFilter[]{new QFilter("id", "in", orgIds), new QFilter("isvirtualorg", "=", "1")});
    }

    /**
     * 删除架构方案中的临时虚拟组织：所给组织中的虚拟组织，尚无该方案的架构数据（未随方案保存）的，连同其各版本一并删除
     */
    public void deleteTempVirtualOrg(long structProjectId, Set<Long> orgIds) {
        // The set is sized to the input because at most every given org is virtual.
        Set<Long> tempIds = new HashSet<>(orgIds.size());
        for (DynamicObject org : queryOriginalColByPks("id,isvirtualorg", orgIds)) {
            if (org.getBoolean("isvirtualorg")) {
                tempIds.add(org.getLong("id"));
            }
        }
        // Skips the structure query when none of the given orgs is virtual.
        if (tempIds.isEmpty()) {
            return;
        }
        DynamicObject[] structDys = AdminOrgStructRepository.getInstance().queryArray("adminorg",
                new QFilter[]{new QFilter("structproject", "=", structProjectId), new QFilter("adminorg", "in", tempIds)});
        // A virtual org that already has a structure row in the project is saved data, so it is
        // taken out of the delete set. Example: orgs {1, 2, 3}, virtual {2, 3}, and a structure
        // row for 3, so only 2 is deleted.
        for (DynamicObject structDy : structDys) {
            tempIds.remove(structDy.getLong("adminorg.id"));
        }
        if (!tempIds.isEmpty()) {
            // Matching on both id and boid deletes the org row and every version that points to
            // it.
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", tempIds).or(new QFilter("boid", "in", tempIds))});
        }
    }
}
