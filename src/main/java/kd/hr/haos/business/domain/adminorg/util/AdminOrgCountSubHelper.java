/*
 * Counts the suborganisations of one organisation in a structure project on a given day, keeping
 * only those the current user may access for a permission item. It first reads the org's own
 * structure row to get its long number, then reads descendants by long-number prefix, optionally
 * only direct children, and checks each against the authorised-org result from the hrcs permission
 * service.
 */
package kd.hr.haos.business.domain.adminorg.util;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.infrastructure.client.perm.HAOSPermUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 行政组织下级组织数：按架构方案某日有效的架构，只计当前用户有权限的下级组织
 */
public final class AdminOrgCountSubHelper {
    /** 默认权限：行政组织的查看权限项 */
    public static final String DEFAULT_AUTHOR_FORM_VIEW = "47150e89000000ac";
    private static final String ORG_ENTITY = "haos_adminorgdetail";

    /** 是否只计直接下级 */
    private final boolean onlyOneLevel;

    private AdminOrgCountSubHelper(boolean onlyOneLevel) {
        this.onlyOneLevel = onlyOneLevel;
    }

    public static AdminOrgCountSubHelper createWithOnlyOneLevel(boolean onlyOneLevel) {
        return new AdminOrgCountSubHelper(onlyOneLevel);
    }

    /** 组织 orgId 在架构方案中 date 日有效的下级组织里，当前用户有 permItem 权限的个数 */
    public int countSubWithAuth(long orgId, String permItem, Date date, Long structProjectId) {
        OrgStructRepository repository = OrgStructRepository.getInstance();
        DynamicObject[] own = repository.queryOriginalHisDateStructDys(structProjectId, date,
                new QFilter("adminorg", "=", orgId), null);
        // Without its own structure row on that day there is no long number to match on, so the
        // count is 0 and the permission service is not called.
        if (own.length == 0) {
            return 0;
        }
        // The pattern requires "!" right after the org's own long number: with own "A!B", "A!B!C"
        // matches but "A!BC" does not, and the org itself is excluded.
        QFilter subFilter = new QFilter("structlongnumber", "like", own[0].getString("structlongnumber") + "!%");
        // When onlyOneLevel was set true through createWithOnlyOneLevel, only rows whose parent is
        // orgId remain.
        if (onlyOneLevel) {
            subFilter.and(new QFilter("parentorg", "=", orgId));
        }
        AuthorizedOrgResult perm = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{RequestContext.get().getCurrUserId(),
                        "haos", ORG_ENTITY, permItem, "boid", HAOSPermUtils.getStructProjectCustomInParam("boid", structProjectId)});
        List<Long> permOrgs = perm.getHasPermOrgs();
        int count = 0;
        for (DynamicObject sub : repository.queryOriginalHisDateStructDys(structProjectId, date, subFilter, null)) {
            // With all-org permission every descendant counts and the id list is not consulted.
            if (perm.isHasAllOrgPerm() || permOrgs.contains(sub.getLong("adminorg.id"))) {
                count++;
            }
        }
        return count;
    }
}
