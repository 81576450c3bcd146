/*
 * Offers static queries for admin orgs. It checks whether a field's list-scene desensitize
 * strategy is click-to-view, collects the boids of current orgs that match a filter, and builds
 * charge-person records for one org. getPersonInfo runs two queries: first the charge-person rows
 * with their position data, then the current employment relations of those employees. The second
 * result is merged into each record by employee id.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织查询服务：组织清单、组织负责人及人员字段的点击查看
 */
public final class AdminOrgQueryServiceHelper {
    /** 负责人的人员信息（任职经历） */
    private static final String CHARGE_PERSON_FIELDS = "id,ismain,effdt,leffdt,datastatus,empposorgrel.employee.id,"
            + "empposorgrel.employee.name,empposorgrel.employee.empnumber,empposorgrel.postype.name,"
            + "empposorgrel.position.name,empposorgrel.job.name,empposorgrel.isprimary";

    /**
     * Static utility; no instances.
     */
    private AdminOrgQueryServiceHelper() {
    }

    /**
     * 字段在列表场景下的脱敏策略是否为点击查看（按实体的空数据包判断）
     */
    public static boolean checkClickView(String entityNumber, String fieldName) {
        // The empty data package of the entity type is what the strategy is evaluated against, so
        // the answer does not depend on any stored row.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterField filterField = FilterField.create(entityType, fieldName);
        // Putting the constant first makes a null strategy give false.
        return "CLICKVIEW".equals(PrivacyCenterUtils.getDesensitizeStrategy(filterField.getFieldProp(), "LIST",
                new DynamicObject(entityType)));
    }

    /**
     * 满足条件的全部行政组织（当前版本）的 boid
     *
     * @param onlyEnable 是否只取可用的组织
     */
    public static List<Long> getAllAdminOrgsByQFilter(QFilter filter, boolean onlyEnable) {
        // When onlyEnable is false, null takes the place of the enable condition.
        QFilter[] filters = QFilterHelper.convert2Array(Arrays.asList(QFilterHelper.createIsCurrentDataFilter(), filter,
                onlyEnable ? new QFilter("enable", "=", "1") : null));
        List<Long> boIds = new ArrayList<>();
        for (DynamicObject org : new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey())
                .queryOriginalCollection("boid", filters)) {
            // Adds one boid per matching current version, in the order the query returns them.
            boIds.add(org.getLong("boid"));
        }
        return boIds;
    }

    /**
     * 组织的负责人（haos_chargeperson 中数据状态为 1 生效、2 已解除的记录），每人每条任职一项：
     * id、employee（员工 id）、name、number（工号）、postype、position、job、isprimary、ismain、
     * effdt 与 leffdt（毫秒数字符串）、datastatus，以及员工当前的 laborrelstatus、laborreltype（名称）
     */
    public static List<Map<String, Object>> getPersonInfo(String orgId) {
        List<Map<String, Object>> persons = new ArrayList<>();
        // A null or blank id returns an empty list without querying; a non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        if (orgId == null || orgId.trim().isEmpty()) {
            return persons;
        }
        Set<Long> employeeIds = new HashSet<>();
        // Sorting by effective date and then id keeps the order fixed for records with the same
        // date.
        for (DynamicObject row : QueryServiceHelper.query("haos_chargeperson", CHARGE_PERSON_FIELDS,
                new QFilter[]{new QFilter("adminorg", "=", Long.parseLong(orgId.trim())),
                        new QFilter("datastatus", "in", Arrays.asList("1", "2"))}, "effdt asc,id asc")) {
            // LinkedHashMap keeps the keys in the order they are put.
            Map<String, Object> person = new LinkedHashMap<>();
            long employeeId = row.getLong("empposorgrel.employee.id");
            // The set collapses employees who have several charge records, so the second query
            // lists each only once.
            employeeIds.add(employeeId);
            person.put("id", row.getLong("id"));
            person.put("employee", employeeId);
            person.put("name", row.getString("empposorgrel.employee.name"));
            person.put("number", row.getString("empposorgrel.employee.empnumber"));
            person.put("postype", row.getString("empposorgrel.postype.name"));
            person.put("position", row.getString("empposorgrel.position.name"));
            person.put("job", row.getString("empposorgrel.job.name"));
            person.put("isprimary", row.getBoolean("empposorgrel.isprimary"));
            person.put("ismain", row.getBoolean("ismain"));
            person.put("effdt", millis(row.getDate("effdt")));
            person.put("leffdt", millis(row.getDate("leffdt")));
            person.put("datastatus", row.getString("datastatus"));
            persons.add(person);
        }
        // With no records, the employment-relation query is skipped.
        if (persons.isEmpty()) {
            return persons;
        }
        Map<Long, DynamicObject> laborRelMap = new HashMap<>(employeeIds.size());
        for (DynamicObject laborRel : QueryServiceHelper.query("hrpi_empentrel",
                "employee.id,laborrelstatus.name,laborreltype.name", new QFilter[]{new QFilter("employee", "in", employeeIds),
                        QFilterHelper.createIsCurrentDataFilter()})) {
            // If an employee has several current relation rows, the last one read wins.
            laborRelMap.put(laborRel.getLong("employee.id"), laborRel);
        }
        for (Map<String, Object> person : persons) {
            // The stored value is a boxed Long, so the cast gives the same key type as
            // laborRelMap.
            DynamicObject laborRel = laborRelMap.get((Long) person.get("employee"));
            // Employees with no current relation get null in both fields.
            person.put("laborrelstatus", laborRel == null ? null : laborRel.getString("laborrelstatus.name"));
            person.put("laborreltype", laborRel == null ? null : laborRel.getString("laborreltype.name"));
        }
        return persons;
    }

    private static String millis(Date date) {
        // Epoch milliseconds as a string; a null date stays null.
        return date == null ? null : String.valueOf(date.getTime());
    }
}
