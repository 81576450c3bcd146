// Part of the stand-in: the hrpi app's employee-superior service (IHRPIEmpSupRelService). The
// charge persons of an admin org on a day are its haos_chargeperson rows in effect that day (effdt
// on or before it, leffdt empty or on or after it, not discarded: datastatus -1); each is described
// by its employee and its position relation (hrpi_empposorgrel); values a row lacks are left out of
// its map.
package kd.hr.hbp.business.servicehelper.hrm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Filters;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HRPIEmpSupRelService {
    /** Per asked org (business id), the maps of its charge persons on the day; orgs without any are left out. */
    public Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIds, Date date) {
        Map<Long, List<Map<String, Object>>> byOrg = new LinkedHashMap<>();
        if (!Meta.exists("haos_chargeperson") || orgIds == null || orgIds.isEmpty()) {
            return byOrg;
        }
        Date day = HRDateTimeUtils.truncateDate(date == null ? HRDateTimeUtils.getNowDate() : date);
        for (DynamicObject row : Store.current().load("haos_chargeperson",
                new QFilter[]{new QFilter("adminorg", "in", orgIds)}, "id", -1)) {
            Date start = Values.toDate(read(row, "effdt"));
            Date end = Values.toDate(read(row, "leffdt"));
            if ((start != null && start.after(day)) || (end != null && end.before(day)) || "-1".equals(read(row, "datastatus"))) {
                continue;
            }
            Map<String, Object> person = new LinkedHashMap<>();
            person.put("employee", Values.toLong(read(row, "empposorgrel.employee")));
            person.put("adminorg", Values.toLong(read(row, "adminorg")));
            put(person, "adminorg.name", row, "adminorg.name");
            put(person, "name", row, "empposorgrel.employee.name");
            put(person, "number", row, "empposorgrel.employee.empnumber", "empposorgrel.employee.number");
            put(person, "headsculpture", row, "empposorgrel.employee.headsculpture");
            put(person, "position", row, "empposorgrel.position.name", "empposorgrel.position");
            put(person, "postype", row, "empposorgrel.postype.name", "empposorgrel.postype");
            put(person, "job", row, "empposorgrel.job.name", "empposorgrel.job");
            put(person, "datastatus", row, "datastatus");
            byOrg.computeIfAbsent((Long) person.get("adminorg"), k -> new ArrayList<>()).add(person);
        }
        return byOrg;
    }

    /** Puts the first non-empty value at these paths as text; paths the row's entity lacks are passed over. */
    private static void put(Map<String, Object> map, String key, DynamicObject row, String... paths) {
        for (String path : paths) {
            Object v = read(row, path);
            if (v instanceof DynamicObject) {
                v = read((DynamicObject) v, "name");
            }
            if (!Values.isEmpty(v)) {
                map.put(key, Values.text(v));
                return;
            }
        }
    }

    static Object read(DynamicObject row, String path) {
        try {
            List<Object> values = Filters.values(row, path);
            return values.isEmpty() ? null : values.get(0);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
