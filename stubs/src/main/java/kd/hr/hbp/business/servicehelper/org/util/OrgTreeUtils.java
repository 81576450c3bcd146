// Stand-in for the platform's HR class of this name: helpers of org tree lists: nodes by id, the
// structure numbers one level below a long number (segments joined by "!"), in-memory ordering
// of query rows, and the pieces the history tree query adds to its SQL-like text.
package kd.hr.hbp.business.servicehelper.org.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Filters;

public final class OrgTreeUtils {
    /** The separator of the segments of a structure long number. */
    public static final String SEPARATOR = "!";

    private OrgTreeUtils() {
    }

    public static TreeNode getNode(TreeNode root, String nodeId) {
        return kd.bos.org.utils.OrgTreeUtils.getNode(root, nodeId);
    }

    /**
     * The last segments (structure numbers) of the long numbers exactly one level below parent, and
     * parent's own when includeOwn and it is among them.
     */
    public static List<String> getSubStructNumbers(String parent, List<String> longNumbers, boolean includeOwn) {
        List<String> numbers = new ArrayList<>();
        for (String ln : longNumbers == null ? Collections.<String>emptyList() : longNumbers) {
            boolean own = ln.equals(parent) && includeOwn;
            boolean child = parent != null && ln.startsWith(parent + SEPARATOR)
                    && !ln.substring(parent.length() + 1).contains(SEPARATOR);
            String number = ln.substring(ln.lastIndexOf(SEPARATOR) + 1);
            if ((own || child) && !numbers.contains(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /** Sorts query rows in place by an order-by text such as "adminorg.sortcode,number desc". */
    public static void sortDynColsOrderBys(DynamicObjectCollection rows, String orderBys) {
        if (rows != null) {
            Filters.sort(rows, orderBys);
        }
    }

    /** The org sort columns, as the org entity has them (true) or as reached from structure rows. */
    public static String getOrgSortColumn(boolean onOrg) {
        return onOrg ? "sortcode asc,number asc" : "adminorg.sortcode asc,adminorg.number asc";
    }

    /** Appends " and column in (?,..)" for count parameters (nothing for none). */
    public static void assemblyStructNumberSql(StringBuilder sql, String column, int count) {
        appendIn(sql, " and ", column, count);
    }

    /** Appends " or column in (?,..)" for count parameters (nothing for none). */
    public static void assemblyOrSql(StringBuilder sql, String column, int count) {
        appendIn(sql, " or ", column, count);
    }

    private static void appendIn(StringBuilder sql, String op, String column, int count) {
        if (count > 0) {
            sql.append(op).append(column).append(" in (").append(String.join(",", Collections.nCopies(count, "?"))).append(')');
        }
    }
}
