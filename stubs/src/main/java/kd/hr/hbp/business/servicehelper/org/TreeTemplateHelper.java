// Stand-in for the platform's HR class of this name: helpers of the org tree list templates over
// structure rows (adminorg, parentorg, structlongnumber with segments joined by "!"): permission
// filters from permitted orgs and their subordinates, the common parent of several orgs, the orgs
// under a tree node, the cached root, and the history tree's SQL-like query.
package kd.hr.hbp.business.servicehelper.org;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public final class TreeTemplateHelper {
    /** Page-cache key of the tree's root (its org id); empty or absent: computed again. */
    public static final String ROOT_CACHE = "org_root_node";
    /** Page-cache key of the root's structure long number. */
    public static final String LONG_NUMBER_CACHE = "org_root_structlongnumber";
    private static final Pattern SQL = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+(\\S+)(?:\\s+\\w+)?\\s+where\\s+(.+)");
    private static final Pattern CONDITION = Pattern.compile("(?i)^\\s*(\\S+)\\s+(in|=|!=|<>|>=|<=|>|<|like)\\s+(\\(\\s*\\?(?:\\s*,\\s*\\?)*\\s*\\)|\\?)\\s*$");

    private TreeTemplateHelper() {
    }

    public static LocalDate date2LocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        pageCache.remove(ROOT_CACHE);
        pageCache.remove(LONG_NUMBER_CACHE);
    }

    /**
     * The rows whose prop is a permitted org or an org whose admin structure long number lies under
     * a permitted org that comes with its subordinates: one condition, so that further and/or joins
     * apply to it as a whole; null when every org is permitted.
     */
    public static QFilter getPermStructLongNumberFilter(AuthorizedOrgResultWithSub result, String prop) {
        if (result == null || result.isHasAllOrgPerm()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (OrgSubInfo info : result.getHasPermOrgsWithSub()) {
            ids.add(info.getOrgId());
            if (info.isContainsSub() && info.getLongStructNumber() != null) {
                Store.current().query(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), "adminorg.id", new QFilter[]{
                    new QFilter("structlongnumber", "like", info.getLongStructNumber() + OrgTreeUtils.SEPARATOR + "%")},
                        null, -1).forEach(r -> ids.add(r.getLong("adminorg.id")));
            }
        }
        return new QFilter(prop, "in", new ArrayList<>(ids));
    }

    /** The long numbers of the structure rows of entityName that the permission and filters let through. */
    public static List<String> getPermissionStructLongNumbersWithSub(AuthorizedOrgResultWithSub result, String entityName,
                                                                     QFilter filter, String prop, QFilter extra) {
        DynamicObjectCollection rows = Store.current().query(entityName, "structlongnumber",
                new QFilter[]{filter, getPermStructLongNumberFilter(result, prop), extra}, "structlongnumber", -1);
        List<String> numbers = new ArrayList<>();
        rows.forEach(r -> numbers.add(r.getString("structlongnumber")));
        return numbers;
    }

    /** The longest long number (whole segments) that every row's structlongnumber starts with. */
    public static String getParentOrgStructLongNumberByOrgArray(DynamicObject[] rows) {
        List<String> common = null;
        for (DynamicObject row : rows) {
            List<String> segments = Arrays.asList(Values.text(row.get("structlongnumber")).split(OrgTreeUtils.SEPARATOR));
            if (common == null) {
                common = new ArrayList<>(segments);
            } else {
                int n = 0;
                while (n < common.size() && n < segments.size() && common.get(n).equals(segments.get(n))) {
                    n++;
                }
                common = new ArrayList<>(common.subList(0, n));
            }
        }
        return common == null ? null : String.join(OrgTreeUtils.SEPARATOR, common);
    }

    /**
     * The root row of a tree: of the rows that pass all filters (the permission one included), the
     * one at their common parent long number, read with the tree filter and the business filter but
     * without the permission filter; null when no row passes.
     */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String entityName, String selectFields, QFilter permFilter,
                                                             QFilter orgTreeFilter, QFilter bizFilter) {
        DynamicObjectCollection rows = Store.current().query(entityName, "structlongnumber",
                new QFilter[]{permFilter, copy(orgTreeFilter), copy(bizFilter)}, null, -1);
        if (rows.isEmpty()) {
            return null;
        }
        String common = getParentOrgStructLongNumberByOrgArray(rows.toArray(new DynamicObject[0]));
        DynamicObjectCollection root = Store.current().query(entityName, selectFields,
                new QFilter[]{new QFilter("structlongnumber", "=", common), copy(orgTreeFilter), copy(bizFilter)}, null, 1);
        return root.isEmpty() ? null : root.get(0);
    }

    private static QFilter copy(QFilter f) {
        return f == null ? null : f.copy();
    }

    /**
     * The orgs the list shows for the tree's current node: with includeChild every structure row
     * under the node's long number, else the node's org and (when directlySub) the orgs whose
     * parentProp is it; limited to the tree filter, the classifications and the permitted orgs.
     */
    public static List<Long> getAllOrgTeamBoId(ITreeModel treeModel, OrgTreeModel orgTreeModel,
                                               AuthorizedOrgTeamResult permResult, List<Long> permIds, QFilter orgTreeFilter,
                                               boolean directlySub, String parentProp, List<Long> classify) {
        TreeNode node = kd.bos.org.utils.OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());
        if (node == null) {
            return new ArrayList<>();
        }
        QFilter scope;
        if (orgTreeModel.isIncludeChild() && node.getLongNumber() != null && !node.getLongNumber().isEmpty()) {
            scope = new QFilter("structlongnumber", "like", node.getLongNumber() + "%");
        } else {
            scope = new QFilter("adminorg.id", "=", Values.toLong(node.getId()));
            if (directlySub) {
                scope.or(new QFilter(parentProp + ".id", "=", Values.toLong(node.getId())));
            }
        }
        List<QFilter> filters = new ArrayList<>(Arrays.asList(scope, copy(orgTreeFilter)));
        if (classify != null && !classify.isEmpty()) {
            filters.add(new QFilter("adminorg.otclassify.id", "in", classify));
        }
        if (permResult != null && !permResult.isHasAllOrgPerm()) {
            filters.add(new QFilter("adminorg.id", "in", permIds == null ? new ArrayList<>() : permIds));
        }
        Set<Long> ids = new LinkedHashSet<>();
        Store.current().query(orgTreeModel.getEntityName(), "adminorg.id", filters.toArray(new QFilter[0]), null, -1)
                .forEach(r -> ids.add(r.getLong("adminorg.id")));
        return new ArrayList<>(ids);
    }

    /**
     * Runs the history tree's query text: "select <paths with aliases> from <entity> <alias> where
     * <column> <op> ? and ... or <column> in (?,..)", where a column "A.f<path>" is the field path
     * and "and" binds tighter than "or"; each "?" takes the next parameter.
     */
    public static DynamicObjectCollection getHisAdminOrgDynCol(StringBuilder sql, List<Object> params, String name) {
        Matcher m = SQL.matcher(sql.toString().trim());
        if (!m.matches()) {
            throw new IllegalArgumentException(name + ": cannot read query " + sql);
        }
        List<String> select = new ArrayList<>();
        for (String f : m.group(1).split(",")) {
            String[] parts = f.trim().split("\\s+");
            select.add(column(parts[0]) + (parts.length > 1 ? " as " + parts[parts.length - 1] : ""));
        }
        String[] tokens = m.group(3).split("(?i)\\s+(?=(and|or)\\s)");
        QFilter filter = null;
        int next = 0;
        for (String token : tokens) {
            String op = token.trim().toLowerCase().startsWith("or ") ? "or" : "and";
            String text = token.trim().replaceFirst("(?i)^(and|or)\\s+", "");
            Matcher c = CONDITION.matcher(text);
            if (!c.matches()) {
                throw new IllegalArgumentException(name + ": cannot read condition " + text);
            }
            int count = c.group(3).length() - c.group(3).replace("?", "").length();
            Object value = "in".equalsIgnoreCase(c.group(2)) ? new ArrayList<>(params.subList(next, next + count)) : params.get(next);
            next += count;
            QFilter one = new QFilter(column(c.group(1)), c.group(2), value);
            filter = filter == null ? one : ("or".equals(op) ? filter.or(one) : filter.and(one));
        }
        return Store.current().query(m.group(2), String.join(",", select), new QFilter[]{filter}, null, -1);
    }

    private static String column(String column) {
        String c = column.contains(".") ? column.substring(column.indexOf('.') + 1) : column;
        return c.startsWith("f") ? c.substring(1) : c;
    }
}
