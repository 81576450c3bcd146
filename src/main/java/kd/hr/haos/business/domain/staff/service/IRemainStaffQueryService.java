package kd.hr.haos.business.domain.staff.service;

import kd.bos.algo.DataSet;

/**
 * 编制使用情况查询：一页编制组织明细，及其总数
 */
public interface IRemainStaffQueryService {
    /** 当前页的行：id、stafftype 与 adminorg 的 id、boid、name、number、adminorglayer.name、adminorgtype.name */
    DataSet query();

    int count();
}
