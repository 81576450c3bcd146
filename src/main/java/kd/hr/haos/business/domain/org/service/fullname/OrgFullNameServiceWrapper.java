/*
 * Maps organisation ids to their full names on a day, using OrgFullNameRepository after copying
 * the id set into a list.
 */
package kd.hr.haos.business.domain.org.service.fullname;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.haos.business.domain.adminorg.service.impl.OrgFullNameRepository;

/**
 * 组织完整名称服务
 */
public final class OrgFullNameServiceWrapper {
    /** 行政组织在某日的完整名称，无记录的组织不在结果中 */
    public Map<Long, String> getBatchOrgFullName(Set<Long> orgIds, Date date) {
        // The merge function keeps the first name when an org has several rows; without it toMap
        // would throw on the duplicate key.
        return Arrays.stream(OrgFullNameRepository.getInstance().loadHisDateFullNameDys(new ArrayList<>(orgIds), date))
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy.getString("fullname"), (a, b) -> a));
    }
}
