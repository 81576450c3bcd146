// Stand-in for the platform's HR org helper of this name: the HR root org is the stored business
// unit with no parent; the root admin org is the current admin org version with no parent.
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgServiceUtil {
    private OrgServiceUtil() {
    }

    public static long getHRRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter[]{new QFilter("parent", "is null", null)});
        return root == null ? 0L : root.getLong("id");
    }

    public static long getAdminRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("haos_adminorgdetail", "boid",
                new QFilter[]{new QFilter("parentorg", "is null", null), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        return root == null ? 0L : root.getLong("boid");
    }
}
