/*
 * Holds two maps from organization business id to a counter map, one for duty organizations and
 * one for use organizations. The getters return the live maps, and StaffOccupyServiceImpl fills
 * them in place.
 */
package kd.hr.haos.business.domain.staff.models;

import java.util.HashMap;
import java.util.Map;

/**
 * 占编结果：按组织 boid 的编制数与占编数（staffNum、remainStaffNum、holdStaff、inTranHoldStaff、
 * inTranReleaseStaff、entryInTransit、transferInTransit、transferOutTransit、departInTransit），责任组织与使用组织各一份
 */
public class OccupyStaffResult {
    private final Map<String, Map<String, Object>> dutyOrgMap = new HashMap<>();
    private final Map<String, Map<String, Object>> useOrgMap = new HashMap<>();

    public Map<String, Map<String, Object>> getDutyOrgMap() {
        return dutyOrgMap;
    }

    public Map<String, Map<String, Object>> getUseOrgMap() {
        return useOrgMap;
    }
}
