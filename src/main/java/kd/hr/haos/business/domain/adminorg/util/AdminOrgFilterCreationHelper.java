/*
 * Builds list filters that keep administrative organisations by depth: it reads structure rows
 * matching the org-structure filter, a single day and a maximum level, and turns their adminorg
 * ids into a boid "in" filter. The overload without a date uses the current date.
 */
package kd.hr.haos.business.domain.adminorg.util;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.HRAdminOrgStructRepository;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织列表的过滤条件
 */
public final class AdminOrgFilterCreationHelper {
    private AdminOrgFilterCreationHelper() {
    }

    /** 当前在行政组织架构中层级不超过 level 的组织（按 boid） */
    public static QFilter convertLevelFilter(int level) {
        return convertLevelFilter(level, HRDateTimeUtils.getNowDate());
    }

    /** 某日在行政组织架构中层级不超过 level 的组织（按 boid） */
    public static QFilter convertLevelFilter(int level, Date date) {
        // Collecting to a Set drops repeated adminorg ids; level 2 keeps rows whose level is 2 or
        // less.
        Set<Long> boIds = Arrays.stream(HRAdminOrgStructRepository.getInstance().queryOriginal("adminorg.id", new QFilter[]{
                StructProjectConstants.ORG_STRUCT_FILTER.get(), QFilterHelper.createTimeLineDataFilterByOnePoint(date),
                new QFilter("level", "<=", level)})).map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toSet());
        return new QFilter("boid", "in", boIds);
    }
}
