/*
 * Counts roles and staffed employees per organisation and expands an organisation set with its
 * subordinates. Both counts feed rows from OtherRoleEmpService into countByOrg, which keeps
 * enabled organisations and rows ending after now, then counts distinct key values per
 * organisation. getAllChildOrg walks haos_othadminorg one level at a time.
 */
package kd.hr.haos.business.domain.otherstruct.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 其他组织的统计与层级数据
 */
public final class OtherOrgDataHelper {
    private OtherOrgDataHelper() {
    }

    /** 各组织（启用）下结束日期晚于今天的有效角色数 */
    public static Map<Long, Integer> countByOrgForRoleIds(List<Long> orgIds) {
        return countByOrg(new OtherRoleEmpService().queryRoleData(orgIds, "id,adminorg.id,adminorg.enable,enddate"), "id");
    }

    /** 各组织（启用）下结束日期晚于今天的有效任职的人数（同一员工只计一次） */
    public static Map<Long, Integer> countByOrgForPersonIds(List<Long> orgIds) {
        // Only rows with businessstatus "1" go on to be counted.
        List<DynamicObject> rows = new OtherRoleEmpService().queryRoleEmpData(orgIds,
                "employee.id,adminorg.id,adminorg.enable,businessstatus,enddate").stream()
                .filter(row -> "1".equals(row.getString("businessstatus"))).collect(Collectors.toList());
        return countByOrg(rows, "employee.id");
    }

    private static Map<Long, Integer> countByOrg(Collection<DynamicObject> rows, String distinctKey) {
        // Rows without enddate are dropped, and organisations with no remaining rows are absent
        // from the map rather than mapped to 0; counting a Set means one employee with two
        // postings in an org counts once.
        return rows.stream().filter(row -> "1".equals(row.getString("adminorg.enable")))
                .filter(row -> row.getDate("enddate") != null && row.getDate("enddate").after(HRDateTimeUtils.getNowDate()))
                .collect(Collectors.groupingBy(row -> row.getLong("adminorg.id"),
                        Collectors.collectingAndThen(Collectors.mapping(row -> row.getLong(distinctKey), Collectors.toSet()), Set::size)));
    }

    /** 把所给组织在架构类型下的全部下级组织（业务id）加入 orgIds */
    public static void getAllChildOrg(Set<Long> otClassifyIds, Set<Long> orgIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_othadminorg");
        Set<Long> parents = new HashSet<>(orgIds);
        while (!parents.isEmpty()) {
            // orgIds::add passes only ids not yet in orgIds, so each org is expanded once and a
            // cycle cannot loop forever; with {1}, children {2,3}, then {4}, orgIds ends as
            // {1,2,3,4}, changed in place.
            Set<Long> children = helper.queryOriginalCollection("boid", new QFilter[]{new QFilter("otclassify", "in", otClassifyIds),
                    new QFilter("parentorg", "in", parents), QFilterHelper.createIsCurrentDataFilter()}).stream()
                    .map(row -> row.getLong("boid")).filter(orgIds::add).collect(Collectors.toSet());
            parents = children;
        }
    }
}
