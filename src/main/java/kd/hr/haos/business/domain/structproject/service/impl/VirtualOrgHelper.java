/*
 * Static lookups of which orgs belong to a structure scheme. They give an org plus its descendants
 * on a date, matched by structlongnumber prefix, and the scheme's current orgs, optionally
 * narrowed by a search filter. They also give the orgs the current user may view, taken from the
 * hrcs data-permission service, where null stands for every org.
 */
package kd.hr.haos.business.domain.structproject.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 架构方案中的组织（含虚拟组织）：下级组织、方案内组织与数据权限
 */
public final class VirtualOrgHelper {
    /** 查看权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private VirtualOrgHelper() {
    }

    /**
     * 组织自身及其在架构方案中某日的全部下级组织（按结构长编码）；组织在该日不在方案中时只有其自身
     */
    public static Set<Long> getSubOrgSet(Long orgId, Long structProjectId, Date effectDate) {
        Set<Long> orgSet = new HashSet<>();
        // The org itself is always in the result, even when it is not in the scheme.
        orgSet.add(orgId);
        OrgStructRepository repository = OrgStructRepository.getInstance();
        DynamicObject[] selfDys = repository.queryOriginalOrgHisDateStructDys(structProjectId, effectDate, orgId);
        if (selfDys.length == 0) {
            return orgSet;
        }
        // The pattern "<long>!%" matches strict descendants only; "R!A" matches "R!A!C" but not
        // "R!AB". Only the first self row is used.
        QFilter subFilter = new QFilter("structlongnumber", "like", selfDys[0].getString("structlongnumber") + "!%");
        for (DynamicObject subDy : repository.queryOriginalHisDateStructDys(structProjectId, effectDate, subFilter, null)) {
            orgSet.add(subDy.getLong("adminorg.id"));
        }
        return orgSet;
    }

    /**
     * 架构方案中当前的组织；有搜索条件时只取行政组织中满足它的
     */
    public static Set<Long> getStructOrgSet(Long structProjectId, QFilter searchFilter) {
        Set<Long> orgSet = new HashSet<>();
        for (DynamicObject structDy : OrgStructRepository.getInstance().queryOriginalCurrentStructDys(structProjectId, null)) {
            orgSet.add(structDy.getLong("adminorg.id"));
        }
        // With no filter the scheme set is returned as is; an empty scheme skips the second query
        // entirely.
        if (searchFilter == null || orgSet.isEmpty()) {
            return orgSet;
        }
        // The result keeps only scheme orgs that also pass searchFilter, so it is a subset of the
        // scheme set.
        DynamicObject[] orgDys = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey())
                .queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", orgSet), searchFilter});
        Set<Long> searchedSet = new HashSet<>(orgDys.length);
        for (DynamicObject orgDy : orgDys) {
            searchedSet.add(orgDy.getLong("id"));
        }
        return searchedSet;
    }

    /**
     * 当前用户在架构方案中没有全部组织的查看权限时，只保留有权限的组织
     */
    public static void setPermFilter(List<QFilter> qFilters, Long structProjectId, String appId) {
        Set<Long> permOrgIds = getPermOrgIds(structProjectId, appId);
        // Null means permission on every org, so no filter is added; an empty set still adds an
        // "in" filter.
        if (permOrgIds != null) {
            qFilters.add(new QFilter("id", "in", permOrgIds));
        }
    }

    /**
     * 当前用户在架构方案中有查看权限的组织；有全部组织的权限时为 null
     */
    public static Set<Long> getPermOrgIds(Long structProjectId, String appId) {
        // Limits the permission lookup to this scheme through the boid property; the key has the
        // same shape that HAOSPermUtils builds for propKey "boid".
        Object structProjectParam = Collections.singletonMap("hr_dataperm_structprojectid_prop_boid",
                Collections.singletonList(structProjectId));
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{RequestContext.get().getCurrUserId(),
                        appId, "haos_structorgdetail", PERM_ITEM_VIEW, "boid", structProjectParam});
        // The permitted orgs are copied into a new set, and null is kept to mean permission on all
        // orgs.
        return permResult.isHasAllOrgPerm() ? null : new HashSet<>(permResult.getHasPermOrgs());
    }
}
