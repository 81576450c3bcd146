/*
 * Supplies the tree-list tests with one data set and two helpers: open starts a host case as a
 * fixed user with chosen permission rows, and lastRows reads back what a list printed most
 * recently. Tests call open first, then act on the views, then read the journal through lastRows
 * or direct journal queries. lastRows looks only at journal text, so its result depends on the
 * list having printed a page header for that form.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.List;
import java.util.stream.Collectors;

import kd.hr.haos.formplugin.web.HostCase;

/**
 * The admin org tree the tree-list and mobile-list tests share: 集团 100 over 华东公司 200 (财务部 210,
 * 人事部 220 to be disabled, 旧部门 230 disabled) and 华南公司 300 in structure project 1010; 200 over 220
 * in project 2010; 新设部 240 under 200 in no structure yet; versions of 200, 210 (renamed in 2024), 220 and 300.
 */
public abstract class AdminOrgTreeFixture extends HostCase {
    /**
     * The fragment has no outer braces so open can splice it beside hrcs_dataperm; structure rows
     * give each org's place per project, while detail rows with iscurrentversion false are dated
     * versions tied to their org by boid, such as 1210, named 财务一部, which ended 2023-12-31; only
     * 210 has a full-name record, so other orgs print an empty fullname.
     */
    private static final String DATA = """
            "haos_structproject": [{"id": 1010, "name": "行政组织架构", "rootorg": 100}, {"id": 2010, "name": "业务架构", "rootorg": 200}],
            "haos_adminorgtypestd": [{"id": 1010}, {"id": 1020}, {"id": 1040}],
            "haos_adminorgtype": [{"id": 10, "adminorgtypestd": 1010}, {"id": 20, "adminorgtypestd": 1020}, {"id": 40, "adminorgtypestd": 1040}],
            "haos_adminorgdetail": [
             {"id": 100, "boid": 100, "number": "G", "name": "集团", "structnumber": "G", "structlongnumber": "G", "adminorgtype": 10, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 200, "boid": 200, "number": "E", "name": "华东公司", "structnumber": "E", "structlongnumber": "G!E", "parentorg": 100, "adminorgtype": 20, "belongcompany": 200, "index": 1, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 210, "boid": 210, "number": "E1", "name": "财务部", "structnumber": "E1", "structlongnumber": "G!E!E1", "parentorg": 200, "adminorgtype": 40, "belongcompany": 200, "belongdept": 210, "index": 1, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 220, "boid": 220, "number": "E2", "name": "人事部", "structnumber": "E2", "structlongnumber": "G!E!E2", "parentorg": 200, "adminorgtype": 40, "belongcompany": 200, "index": 2, "tobedisableflag": true, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 230, "boid": 230, "number": "E3", "name": "旧部门", "structnumber": "E3", "structlongnumber": "G!E!E3", "parentorg": 200, "adminorgtype": 40, "index": 3, "enable": "0", "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 240, "boid": 240, "number": "E4", "name": "新设部", "parentorg": 200, "adminorgtype": 40, "index": 4, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 300, "boid": 300, "number": "S", "name": "华南公司", "structnumber": "S", "structlongnumber": "G!S", "parentorg": 100, "adminorgtype": 20, "belongcompany": 300, "index": 2, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 1200, "boid": 200, "number": "E", "name": "华东公司", "parentorg": 100, "adminorgtype": 20, "belongcompany": 100, "iscurrentversion": false, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 1210, "boid": 210, "number": "E1", "name": "财务一部", "parentorg": 200, "adminorgtype": 40, "belongcompany": 200, "belongdept": 210, "iscurrentversion": false, "datastatus": "2", "bsed": "2020-01-01", "bsled": "2023-12-31"},
             {"id": 1211, "boid": 210, "number": "E1", "name": "财务部", "parentorg": 200, "adminorgtype": 40, "belongcompany": 200, "belongdept": 210, "iscurrentversion": false, "bsed": "2024-01-01", "bsled": "2999-12-31"},
             {"id": 1220, "boid": 220, "number": "E2", "name": "人事部", "parentorg": 200, "adminorgtype": 40, "belongcompany": 200, "iscurrentversion": false, "bsed": "2020-01-01", "bsled": "2999-12-31"},
             {"id": 1300, "boid": 300, "number": "S", "name": "华南公司", "parentorg": 100, "adminorgtype": 20, "belongcompany": 300, "iscurrentversion": false, "bsed": "2020-01-01", "bsled": "2999-12-31"}],
            "haos_adminorgstruct": [
             {"id": 1, "adminorg": 100, "structproject": 1010, "structlongnumber": "G", "level": 1, "startdate": "2020-01-01", "enddate": "2999-12-31"},
             {"id": 2, "adminorg": 200, "parentorg": 100, "structproject": 1010, "structlongnumber": "G!E", "level": 2, "startdate": "2020-01-01", "enddate": "2999-12-31"},
             {"id": 3, "adminorg": 210, "parentorg": 200, "structproject": 1010, "structlongnumber": "G!E!E1", "level": 3, "startdate": "2020-01-01", "enddate": "2999-12-31"},
             {"id": 4, "adminorg": 220, "parentorg": 200, "structproject": 1010, "structlongnumber": "G!E!E2", "level": 3, "startdate": "2020-01-01", "enddate": "2999-12-31"},
             {"id": 5, "adminorg": 230, "parentorg": 200, "structproject": 1010, "structlongnumber": "G!E!E3", "level": 3, "startdate": "2020-01-01", "enddate": "2999-12-31"},
             {"id": 6, "adminorg": 300, "parentorg": 100, "structproject": 1010, "structlongnumber": "G!S", "level": 2, "startdate": "2020-01-01", "enddate": "2999-12-31"},
             {"id": 7, "adminorg": 200, "structproject": 2010, "structlongnumber": "E", "level": 1, "startdate": "2020-01-01", "enddate": "2999-12-31"},
             {"id": 8, "adminorg": 220, "parentorg": 200, "structproject": 2010, "structlongnumber": "E!E2", "level": 2, "startdate": "2020-01-01", "enddate": "2999-12-31"}],
            "haos_adminorgfullname": [{"id": 1, "adminorg": 210, "fullname": "集团_华东公司_财务部", "startdate": "2020-01-01", "enddate": "2999-12-31"}]
            """;

    /** Opens a form as user 2 on the shared tree, with these hrcs_dataperm rows (JSON objects without ids). */
    protected static void open(String open, String... perms) {
        // Each perm string must start with an opening brace: it is dropped and replaced by a
        // 1-based id and user 2, so {"org": 200} as the first perm becomes {"id": 1, "user": 2,
        // "org": 200}, with commas between later rows.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < perms.length; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"id\": ").append(i + 1).append(", \"user\": 2, ").append(perms[i], 1, perms[i].length());
        }
        // With no perms the array is empty, which the tests use for a user without any grant.
        start("{\"user\": {\"id\": 2}, \"data\": {" + DATA + ", \"hrcs_dataperm\": [" + rows + "]}, \"open\": " + open + "}");
    }

    /** The rows the list showed last, as the journal printed them. */
    protected static List<String> lastRows(String formId) {
        // Keeps only journal lines tagged with this form's id in brackets.
        List<String> lines = journal("[" + formId + "] ");
        // Finds the index of the last page header, so rows from earlier pages or earlier refreshes
        // are skipped.
        int page = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains("] page ")) {
                page = i;
            }
        }
        // Row lines after that header are cut to the text after "] row ", six characters, which is
        // the JSON row the tests compare.
        return lines.subList(page + 1, lines.size()).stream().filter(l -> l.contains("] row "))
                .map(l -> l.substring(l.indexOf("] row ") + 6)).collect(Collectors.toList());
    }
}
