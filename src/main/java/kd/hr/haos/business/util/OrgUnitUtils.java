/*
 * Lists the ids of enabled platform admin orgs that have no parent, in ascending id order.
 */
package kd.hr.haos.business.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 平台组织工具
 */
public final class OrgUnitUtils {
    private OrgUnitUtils() {
    }

    /**
     * 平台行政组织中的根组织：没有上级组织的可用组织
     */
    public static List<Long> getRootOrgIds() {
        // Only orgs with no parent and enable "1" are kept; the query sorts by id.
        QFilter rootFilter = new QFilter("parent", "is null", null).and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query("bos_adminorg", "id", new QFilter[]{rootFilter}, "id").stream()
                .map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
