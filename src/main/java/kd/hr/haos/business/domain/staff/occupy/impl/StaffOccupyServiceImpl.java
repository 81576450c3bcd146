/*
 * Builds headcount and occupancy figures per organization for a staff plan on one day of its year.
 * Each staff-org detail row adds its staffnum to the duty map or the use map. Then each occupying
 * person-staff row of the plan's organization is counted once under its duty organization and once
 * under its use organization, by transit state. remainStaffNum is derived only after all counting,
 * so that step must stay last.
 */
package kd.hr.haos.business.domain.staff.occupy.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.staff.models.OccupyStaffResult;
import kd.hr.haos.business.domain.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.domain.staff.service.impl.StaffRepository;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 占编服务：编制数取编制组织明细，占编数取编制信息所属组织在当日占编的员工占编信息（在岗为占用，
 * 入职、调入在途为在途占用，调出、离职在途为在途释放）
 */
public final class StaffOccupyServiceImpl implements IStaffOccupyService, OrgStaffConstants {
    /**
     * Indexed by the person's transit value: 0 holding, 1 entering, 2 transferring in, 3
     * transferring out, 4 leaving. A transit outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TRANSIT_KEYS = {"holdStaff", "entryInTransit", "transferInTransit",
            "transferOutTransit", "departInTransit"};
    /**
     * Adds two counters. Both values must be Integer, which holds because count seeds every
     * counter key with 0.
     */
    private static final BiFunction<Object, Object, Object> SUM = (a, b) -> (int) a + (int) b;

    @Override
    public OccupyStaffResult queryUseAndDutyStaffInfo(Date date, long staffId, Date year) {
        Date first = OrgDateTimeUtil.getFirstDateOfYear(year);
        Date last = OrgDateTimeUtil.getLastDateOfYear(year);
        // A date before the year becomes its first day, and a date after the year becomes its last
        // day.
        Date day = date.before(first) ? first : date.after(last) ? last : date;
        OccupyStaffResult result = new OccupyStaffResult();
        for (DynamicObject row : new HRBaseServiceHelper(STAFF_ORG_ENTITY).query("adminorg,stafftype,staffnum",
                new QFilter[]{new QFilter("staff", "=", staffId), QFilterHelper.createTimeLineDataFilterByOnePoint(day)})) {
            count(result, row.getString("stafftype"), row.getString("adminorg.boid")).merge("staffNum",
                    row.getInt("staffnum"), SUM);
        }
        // The plan's organization, not the detail rows, decides which person-staff rows are
        // counted.
        DynamicObject staff = StaffRepository.getInstance().queryStaffById("org", staffId);
        for (DynamicObject person : new HRBaseServiceHelper(PERSON_STAFF_ENTITY).query("adminorg,useorg,transit",
                new QFilter[]{new QFilter("org", "=", staff.getLong("org.id")), new QFilter("occupy", "=", true),
                        QFilterHelper.createTimeLineDataFilterByOnePoint(day)})) {
            String key = TRANSIT_KEYS[(int) person.getLong("transit")];
            occupy(count(result, STAFF_TYPE_DUTY, person.getString("adminorg.boid")), key);
            occupy(count(result, STAFF_TYPE_USE, person.getString("useorg.boid")), key);
        }
        result.getDutyOrgMap().values().forEach(StaffOccupyServiceImpl::remain);
        result.getUseOrgMap().values().forEach(StaffOccupyServiceImpl::remain);
        return result;
    }

    private static Map<String, Object> count(OccupyStaffResult result, String staffType, String orgBo) {
        // Any staff type other than the duty type goes to the use map.
        Map<String, Map<String, Object>> byOrg = STAFF_TYPE_DUTY.equals(staffType) ? result.getDutyOrgMap()
                : result.getUseOrgMap();
        // The first use of an organization seeds staffNum, the five transit keys and the two
        // in-transit totals with 0. remainStaffNum is left for remain.
        return byOrg.computeIfAbsent(orgBo, k -> {
            Map<String, Object> counts = new HashMap<>(16);
            counts.put("staffNum", 0);
            for (String transit : TRANSIT_KEYS) {
                counts.put(transit, 0);
            }
            counts.put("inTranHoldStaff", 0);
            counts.put("inTranReleaseStaff", 0);
            return counts;
        });
    }

    private static void occupy(Map<String, Object> counts, String key) {
        counts.merge(key, 1, SUM);
        // Entering or transferring in also adds to inTranHoldStaff, transferring out or leaving
        // adds to inTranReleaseStaff, and holding adds to neither.
        if (key.startsWith("entry") || key.startsWith("transferIn")) {
            counts.merge("inTranHoldStaff", 1, SUM);
        } else if (!"holdStaff".equals(key)) {
            counts.merge("inTranReleaseStaff", 1, SUM);
        }
    }

    private static void remain(Map<String, Object> counts) {
        // Example: staffNum 10 with 3 holding, 1 entering and 1 leaving gives 10 - 3 - 1 - 1 = 5.
        // An organization that has occupants but no detail row has staffNum 0, so the result is
        // negative.
        counts.put("remainStaffNum", (int) counts.get("staffNum") - (int) counts.get("holdStaff")
                - (int) counts.get("inTranHoldStaff") - (int) counts.get("inTranReleaseStaff"));
    }
}
