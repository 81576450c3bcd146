/*
 * Reads employee-position-organization relations from hrpi_empposorgrel. One query gives each
 * employee's primary relation that is valid now, keyed by employee id. The other gives one
 * current, non-deleted relation of an employee in a given administrative org.
 */
package kd.hr.haos.business.infrastructure.client.person;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人员信息查询（hrpi）
 */
public final class HRPIPersonQueryServiceHelper {
    private HRPIPersonQueryServiceHelper() {
    }

    /** 员工当前有效的主任职经历，按员工 id；无主任职的员工不在结果中 */
    public static Map<Long, DynamicObject> getEmployeeToEmpposorgrelMap(List<Long> employeeIds) {
        Date now = HRDateTimeUtils.getNowDate();
        // Keeps primary rows whose start-to-end range covers the current moment.
        DynamicObject[] relations = new HRBaseServiceHelper("hrpi_empposorgrel").query("id,employee,company",
                new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", true),
                        QFilterHelper.createTimeLineDataFilterByOnePoint(now)});
        // If an employee has more than one matching primary row, the first is kept, so no
        // duplicate-key exception is thrown.
        return Arrays.stream(relations).collect(Collectors.toMap(rel -> rel.getLong("employee.id"), Function.identity(),
                (a, b) -> a));
    }

    /** 员工在行政组织中当前有效、未删除的任职经历，没有时为 null */
    public static DynamicObject getEmpposorgrel(long employeeId, long adminOrgId) {
        DynamicObject[] relations = new HRBaseServiceHelper("hrpi_empposorgrel").query("id,employee",
                new QFilter[]{new QFilter("employee", "=", employeeId), new QFilter("adminorg", "=", adminOrgId),
                        QFilterHelper.createNoDeleteFilter(), QFilterHelper.createTimeLineCurrentDataFilter()});
        // When several rows match, only the first one returned is used; the query sets no order.
        return relations.length == 0 ? null : relations[0];
    }
}
