// Stand-in for the platform class of this name: function permissions from the rows kept in the
// store (table host_userperm: user, app (empty for every app), entity, permitem, org (0 for every
// org)). A user with no row may do nothing.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    static final String PERMS = "host_userperm";

    private PermissionServiceHelper() {
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId)
                .and(new QFilter("app", "=", appId).or(QFilter.isNull("app")));
        return Store.current().load(PERMS, new QFilter[]{filter}, null, -1);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !grants(userId, appId, entityNum, permItemId).isEmpty();
    }

    /**
     * The orgs where the user holds the permission item; all orgs when a row grants org 0. With
     * includeSub, the orgs below them (bos_org parent) too.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                                  String permItemId, boolean includeSub) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : grants(userId, appId, entityNum, permItemId)) {
            if (grant.getLong("org") == 0L) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            orgs.add(grant.getLong("org"));
        }
        List<Long> frontier = new ArrayList<>(orgs);
        while (includeSub && !frontier.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject child : Store.current().load("bos_org", new QFilter[]{new QFilter("parent", "in", frontier)}, null, -1)) {
                if (orgs.add(child.getLong("id"))) {
                    next.add(child.getLong("id"));
                }
            }
            frontier = next;
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }
}
