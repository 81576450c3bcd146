package kd.hr.haos.formplugin.web.otherstruct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

/**
 * An other structure to work in: the type 项目团队 (3000000001, entities ending in _xm) with its
 * structure 5001; orgs 7001 项目部 (XM01) over 7002 研发组 (XM0101) and the disabled 7003 测试组
 * (XM0102); roles 6101 PM and 6102 DEV in 7002 and 6104 DEV in 7001; employees 9001 E001 and
 * 9002 E002, the three orgs in the structure's tree. The user is 1, with all orgs unless a test gives its own
 * permission rows; today is 2025-03-01.
 */
public abstract class OthStructCase extends HostCase {
    protected static final String PARAMS = "{\"struct_project_classify_id\": 3000000001, \"struct_project_ids\": [5001], \"isshowdisabled\": true}";
    private static final String BASE = """
            "haos_structtype": [{"id": 3000000001, "number": "XM", "name": "项目团队", "metanumsuffix": "xm"}],
            "haos_structure": [{"id": 5001, "number": "XMJG", "name": "项目团队架构", "otclassify": 3000000001}],
            "haos_othadminorg": [
              {"id": 7001, "boid": 7001, "number": "XM01", "name": "项目部", "otclassify": 3000000001, "bsed": "2020-01-01", "bsled": "2999-12-31", "firstbsed": "2020-01-01", "status": "C"},
              {"id": 7002, "boid": 7002, "number": "XM0101", "name": "研发组", "parentorg": 7001, "otclassify": 3000000001, "bsed": "2020-01-01", "bsled": "2999-12-31", "status": "C"},
              {"id": 7003, "boid": 7003, "number": "XM0102", "name": "测试组", "parentorg": 7001, "otclassify": 3000000001, "bsed": "2020-01-01", "bsled": "2999-12-31", "enable": "0", "status": "C"}],
            "haos_othrole": [
              {"id": 6101, "number": "PM", "name": "项目经理", "adminorg": 7002, "index": 1, "startdate": "2024-01-01", "enddate": "2999-12-31"},
              {"id": 6102, "number": "DEV", "name": "开发工程师", "adminorg": 7002, "index": 2, "startdate": "2024-01-01", "enddate": "2999-12-31"},
              {"id": 6104, "number": "DEV", "name": "开发工程师", "adminorg": 7001, "index": 1, "startdate": "2024-01-01", "enddate": "2999-12-31"}],
            "haos_adminorgstruct": [
              {"id": 8001, "adminorg": 7001, "structproject": 5001, "structlongnumber": "XM01", "isroot": true, "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 8002, "adminorg": 7002, "parentorg": 7001, "structproject": 5001, "structlongnumber": "XM01!XM0101", "startdate": "2020-01-01", "enddate": "2999-12-31"},
              {"id": 8003, "adminorg": 7003, "parentorg": 7001, "structproject": 5001, "structlongnumber": "XM01!XM0102", "startdate": "2020-01-01", "enddate": "2999-12-31"}],
            "hrcs_dataperm": [{"id": 1, "user": 1, "allorg": true}],
            "hrpi_employee": [{"id": 9001, "number": "E001", "name": "张三", "empnumber": "E001"},
              {"id": 9002, "number": "E002", "name": "李四", "empnumber": "E002"}]""";

    /** Opens the form (a list when its metadata says so) with the structure's parameters over the rows and more. */
    protected static FormView open(String form, String moreData) {
        return openOf(form, null, moreData);
    }

    /** Opens a list form of the bill given (e.g. haos_othadminorg_xm, the type's own entity), as open does. */
    protected static FormView openOf(String form, String bill, String moreData) {
        return openWith("{\"form\": \"" + form + "\", " + (bill == null ? "" : "\"billFormId\": \"" + bill + "\", ")
                + "\"params\": " + PARAMS + "}", moreData);
    }

    /** Opens what the scenario's "open" part (JSON) names over the rows and more. */
    protected static FormView openWith(String open, String moreData) {
        return start("{\"user\": {\"id\": 1}, \"now\": \"2025-03-01\", \"data\": {" + BASE
                + (moreData.isEmpty() ? "" : ", " + moreData) + "}, \"open\": " + open + "}");
    }

    /** Plays an import or export act of the plug-in class on the entity; the rest of the act is given as JSON members. */
    protected static void io(String act, Class<?> plugin, String entity, String rest) {
        act("{\"act\": \"" + act + "\", \"plugin\": \"" + plugin.getName() + "\", \"entity\": \"" + entity + "\", " + rest + "}");
    }

    /** The user sets a field of the newest form (a text value or a number, or null). */
    protected static void set(String field, Object value) {
        act("{\"act\": \"set\", \"field\": \"" + field + "\", \"value\": " + (value instanceof String ? "\"" + value + "\"" : value) + "}");
    }

    protected static DynamicObject stored(String entity, long id) {
        return Store.current().find(entity, id);
    }

    protected static List<DynamicObject> all(String entity) {
        return Store.current().all(entity);
    }
}
