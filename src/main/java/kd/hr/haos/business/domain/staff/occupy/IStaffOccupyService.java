package kd.hr.haos.business.domain.staff.occupy;

import java.util.Date;

import kd.hr.haos.business.domain.staff.models.OccupyStaffResult;

/**
 * 占编服务
 */
public interface IStaffOccupyService {
    /** 编制信息在某日（限于其年度内：早于年度取首日，晚于年度取末日）各责任组织、使用组织的编制数与占编数 */
    OccupyStaffResult queryUseAndDutyStaffInfo(Date date, long staffId, Date year);
}
