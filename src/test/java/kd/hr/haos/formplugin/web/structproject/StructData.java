/*
 * Builds the JSON scenarios that the structure tests start from. scenario fills the DATA template
 * with six admin orgs from a spec table plus virtual org 9, the two projects from project, and
 * structure rows for project 1010 (all six orgs) and 2001 (orgs 1, 2 and 4). It then overlays the
 * caller's extra entities and wraps the data with the user, a fixed now of 2024-06-01 and the form
 * to open.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Scenarios on one set of rows: admin orgs 1 集团 > 2 华东公司 > (4 销售部 > 5 销售一组), 1 > 3 华南公司 >
 * 6 旧部门 (disabled), a temporary virtual org 9; the admin structure 1010 holds them all, the
 * project 2001 holds 1 > 2 > 4.
 */
final class StructData {
    /**
     * User 1 gets the allorg permission. The three %s slots take the org rows, the projects and
     * the structure rows.
     */
    private static final String DATA = """
            {"bos_org": [{"id": 100000, "number": "ROOT", "name": "集团本部"}],
             "bos_user": [{"id": 1, "number": "admin", "name": "管理员"}, {"id": 2, "number": "zhang", "name": "张三"}],
             "hrcs_dataperm": [{"id": 1, "user": 1, "allorg": true}],
             "haos_adminorgdetail": [%s],
             "haos_structproject": %s,
             "haos_adminorgstruct": [%s]}""";

    private StructData() {
    }

    /**
     * Project 1010 is always enabled; enable and creator vary only project 2001.
     */
    static String project(String enable, long creator) {
        return """
                [{"id": 1010, "number": "ADMIN", "name": "行政组织架构", "rootorg": 1, "enable": "1"},
                 {"id": 2001, "number": "SP01", "name": "项目架构", "rootorg": 1, "org": 100000, "enable": "%s",
                  "creator": %d, "isincludevirtualorg": true, "effdt": "2024-07-01"}]""".formatted(enable, creator);
    }

    /** A scenario for the user: the standard rows, then the extra rows (replacing their entity's), and the form to open. */
    static String scenario(long user, String extraData, String open) {
        StringBuilder orgs = new StringBuilder();
        StringBuilder structs = new StringBuilder();
        // Each spec holds id, name, parent id ("0" for none) and the structure long number.
        String[][] specs = {{"1", "集团", "0", "01"}, {"2", "华东公司", "1", "01!02"}, {"3", "华南公司", "1", "01!03"},
                {"4", "销售部", "2", "01!02!04"}, {"5", "销售一组", "4", "01!02!04!05"}, {"6", "旧部门", "3", "01!03!06"}};
        for (String[] s : specs) {
            // Org 6 is the one seeded with enable "0".
            orgs.append(org(s[0], s[1], s[2], s[0].equals("6") ? "0" : "1", false)).append(',');
            structs.append(struct(1010, s[0], s[2], s[3])).append(',');
            // Ids 1, 2 and 4 match here. The test works because every id is a single character.
            if ("124".contains(s[0])) {
                structs.append(struct(2001, s[0], s[2], s[3])).append(',');
            }
        }
        // Org 9 goes last and takes no trailing comma. The structure rows do, so that comma is cut
        // next.
        orgs.append(org("9", "项目虚拟组", "0", "1", true));
        structs.setLength(structs.length() - 1);
        // OrderedField keeps each object's key order as written.
        JSONObject data = JSON.parseObject(DATA.formatted(orgs, project("1", 1), structs), Feature.OrderedField);
        // putAll replaces a whole entity list by its key; for example, "haos_adminorgstruct": []
        // empties the structure.
        data.putAll(JSON.parseObject(extraData, Feature.OrderedField));
        JSONObject scenario = new JSONObject(true);
        scenario.put("user", JSON.parseObject("{\"id\": " + user + "}"));
        scenario.put("now", "2024-06-01");
        scenario.put("data", data);
        scenario.put("open", JSON.parseObject(open, Feature.OrderedField));
        return scenario.toJSONString();
    }

    private static String org(String id, String name, String parent, String enable, boolean virtual) {
        // A number is "G0" plus the id and the structnumber is "0" plus the id, and parentorg 0
        // marks the root.
        return """
                {"id": %s, "boid": %s, "number": "G0%s", "name": "%s", "parentorg": %s, "structnumber": "0%s", "enable": "%s",
                 "isvirtualorg": %s, "bsed": "2020-01-01", "bsled": "2999-12-31"}""".formatted(id, id, id, name, parent, id, enable, virtual);
    }

    private static String struct(long project, String org, String parent, String longNumber) {
        // The id is project * 10 + org, so org 4 in project 2001 gets 20014. level counts the "!"
        // segments, so "01!02!04" gives 3, and isroot holds when the parent is "0".
        return """
                {"id": %d, "adminorg": %s, "parentorg": %s, "structproject": %d, "structlongnumber": "%s", "level": %d,
                 "isroot": %s, "startdate": "2020-01-01", "enddate": "2999-12-31"}"""
                .formatted(project * 10 + Long.parseLong(org), org, parent, project, longNumber,
                        longNumber.split("!").length, "0".equals(parent));
    }
}
