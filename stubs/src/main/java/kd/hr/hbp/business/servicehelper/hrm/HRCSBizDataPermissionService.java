// Part of the stand-in: the hrcs app's data permission service (IHRCSBizDataPermissionService),
// computed from the permission rows of hrcs_dataperm. A row gives one user, for an entity and a
// permission item (blank: any), either all orgs or one admin org (by business id), with or without
// its subordinates, in one structure project (1010, the admin org structure, when not given). A
// user with no row may see no org; the app asked about does not narrow the rows. Entities listed
// in hrcs_ignoredatarule (for any app, or the one asked about) are under no data rule.
package kd.hr.hbp.business.servicehelper.hrm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Filters;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;

public class HRCSBizDataPermissionService {
    /** The structure project of the admin org structure. */
    public static final long ADMIN_STRUCT_PROJECT = 1010L;
    private static final String STRUCT_PARAM = "hr_dataperm_structprojectid_prop_";

    public AuthorizedOrgResult getUserAdminOrgs(Object userId, String appId, String entity, String permItem,
                                                String propKey, Object customParams) {
        return orgs(rows(userId, entity, permItem), structProjects(propKey, customParams));
    }

    public AuthorizedOrgResult getUserAdminOrgsF7(Object userId, String appId, String entity, String permItem,
                                                  String propKey, Object customParams) {
        return getUserAdminOrgs(userId, appId, entity, permItem, propKey, customParams);
    }

    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Object userId, String appId, String entity, String permItem,
                                                        String propKey) {
        return getUserAdminOrgs(userId, appId, entity, permItem, propKey, null);
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Object userId, String appId, String entity,
                                                              String permItem, String propKey, Object customParams) {
        List<DynamicObject> rows = rows(userId, entity, permItem);
        List<Long> projects = structProjects(propKey, customParams);
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub(allOrg(rows));
        Map<Long, OrgSubInfo> byOrg = new LinkedHashMap<>();
        for (DynamicObject r : rows) {
            long project = project(r);
            if (!result.isHasAllOrgPerm() && projects.contains(project)) {
                OrgSubInfo info = byOrg.computeIfAbsent(r.getLong("org"),
                        org -> new OrgSubInfo(org, false, longNumber(org, project)));
                info.setContainsSub(info.isContainsSub() || r.getBoolean("containssub"));
            }
        }
        result.getHasPermOrgsWithSub().addAll(byOrg.values());
        return result;
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Object userId, String appId, String entity,
                                                                String permItem, String propKey, Object customParams) {
        return getUserAdminOrgsWithSub(userId, appId, entity, permItem, propKey, customParams);
    }

    /** Per structure project of the user's rows, the permitted orgs with their subordinates. */
    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Object userId, String appId, String entity, String permItem,
                                                         String propKey) {
        List<DynamicObject> rows = rows(userId, entity, permItem);
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
        result.setHasAllOrgPerm(allOrg(rows));
        if (!result.isHasAllOrgPerm()) {
            Map<Long, Set<Long>> byProject = new LinkedHashMap<>();
            for (DynamicObject r : rows) {
                byProject.computeIfAbsent(project(r), k -> new LinkedHashSet<>()).addAll(orgAndSubs(r, project(r)));
            }
            byProject.forEach((project, orgs) -> result.getHasPermOrgTeamMap().put(project, new ArrayList<>(orgs)));
        }
        return result;
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Object userId, String appId, String entity, String permItem,
                                                           String propKey) {
        return getAuthorizedOrgTeams(userId, appId, entity, permItem, propKey);
    }

    /** The structure projects the user holds rows in, or all of them with an all-orgs row. */
    public AuthorizedStructResult getUserStructProjectsF7(Object userId, String appId, String entity, String permItem,
                                                          String propKey, Object customParams) {
        List<DynamicObject> rows = rows(userId, entity, permItem);
        AuthorizedStructResult result = new AuthorizedStructResult();
        result.setHasAllStructPerm(allOrg(rows));
        if (!result.isHasAllStructPerm()) {
            rows.stream().map(HRCSBizDataPermissionService::project).distinct().forEach(result.getHasPermStructs()::add);
        }
        return result;
    }

    public Boolean isIgnoreEntityDataRule(String appId, String entity) {
        return Store.current().exists("hrcs_ignoredatarule", new QFilter[]{new QFilter("entity", "=", entity),
                new QFilter("app", "in", Arrays.asList("", appId == null ? "" : appId))});
    }

    private static List<DynamicObject> rows(Object userId, String entity, String permItem) {
        return Store.current().load("hrcs_dataperm", new QFilter[]{
                new QFilter("user", "=", Values.toLong(userId)),
                new QFilter("entity", "in", Arrays.asList("", entity == null ? "" : entity)),
                new QFilter("permitem", "in", Arrays.asList("", permItem == null ? "" : permItem))}, "id", -1);
    }

    private static AuthorizedOrgResult orgs(List<DynamicObject> rows, List<Long> projects) {
        if (allOrg(rows)) {
            return AuthorizedOrgResult.allOrg();
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject r : rows) {
            if (projects.contains(project(r))) {
                orgs.addAll(orgAndSubs(r, project(r)));
            }
        }
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.getHasPermOrgs().addAll(orgs);
        return result;
    }

    private static boolean allOrg(List<DynamicObject> rows) {
        return rows.stream().anyMatch(r -> r.getBoolean("allorg"));
    }

    private static long project(DynamicObject row) {
        return row.getLong("structproject") == 0L ? ADMIN_STRUCT_PROJECT : row.getLong("structproject");
    }

    /** The structure projects the caller asks about, under "hr_dataperm_structprojectid_prop_<key>". */
    private static List<Long> structProjects(String propKey, Object customParams) {
        List<Long> projects = new ArrayList<>();
        Object asked = customParams instanceof Map ? ((Map<?, ?>) customParams).get(STRUCT_PARAM + propKey) : null;
        for (Object p : Filters.asCollection(asked)) {
            projects.add(Values.toLong(p));
        }
        if (projects.isEmpty()) {
            projects.add(ADMIN_STRUCT_PROJECT);
        }
        return projects;
    }

    private static Collection<Long> orgAndSubs(DynamicObject row, long project) {
        Set<Long> orgs = new LinkedHashSet<>();
        long org = row.getLong("org");
        orgs.add(org);
        if (!row.getBoolean("containssub")) {
            return orgs;
        }
        String number = longNumber(org, project);
        if (number != null) {
            for (DynamicObject s : structRows("adminorg", project, new QFilter("structlongnumber", "like", number + "!%"))) {
                orgs.add(s.getLong("adminorg"));
            }
            return orgs;
        }
        // no structure rows: the parent links of the current admin org versions
        DynamicObjectCollection all = Store.current().query("haos_adminorgdetail", "boid,parentorg",
                new QFilter[]{new QFilter("iscurrentversion", "=", Boolean.TRUE)}, null, -1);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (DynamicObject o : all) {
                if (orgs.contains(Values.toLong(o.get("parentorg"))) && orgs.add(o.getLong("boid"))) {
                    grew = true;
                }
            }
        }
        return orgs;
    }

    /** The org's long number in the structure project, from haos_adminorgstruct; null without one. */
    private static String longNumber(long org, long project) {
        for (DynamicObject s : structRows("structlongnumber", project, new QFilter("adminorg", "=", org))) {
            if (!s.getString("structlongnumber").isEmpty()) {
                return s.getString("structlongnumber");
            }
        }
        return null;
    }

    private static DynamicObjectCollection structRows(String select, long project, QFilter filter) {
        if (!Meta.exists("haos_adminorgstruct")) {
            return new DynamicObjectCollection();
        }
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("structproject", "=", project), filter));
        if (Meta.entityType("haos_adminorgstruct").getProperty("iscurrentdata") != null) {
            filters.add(new QFilter("iscurrentdata", "=", Boolean.TRUE));
        }
        return Store.current().query("haos_adminorgstruct", select, filters.toArray(new QFilter[0]), null, -1);
    }
}
