/*
 * Queries roles, role templates and employee-role records through three fixed entity helpers. Role
 * queries by template or by organization go through activeRoles, which adds the businessstatus = 1
 * condition. Employee-role queries, template queries and the single-role lookup by id have no
 * status filter. Organization queries come in two forms: a collection from queryOriginalCollection
 * for a list of ids, and a DynamicObject array from query for one id.
 */
package kd.hr.haos.business.domain.otherstruct.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 其他角色（haos_othrole，businessstatus 1 为有效）、角色模板（haos_othroletpl）与人员角色关系
 * （haos_othemproleorgrel）服务
 */
public class OtherRoleEmpService {
    private static final HRBaseServiceHelper ROLE = new HRBaseServiceHelper("haos_othrole");
    private static final HRBaseServiceHelper ROLE_TPL = new HRBaseServiceHelper("haos_othroletpl");
    private static final HRBaseServiceHelper EMP_ROLE = new HRBaseServiceHelper("haos_othemproleorgrel");

    /**
     * The returned array holds the caller's filter together with the active-status condition, and
     * every role query except the lookup by id uses it.
     */
    private static QFilter[] activeRoles(QFilter filter) {
        return new QFilter[]{filter, new QFilter("businessstatus", "=", "1")};
    }

    public DynamicObjectCollection queryEmpRoleByIds(String selectFields, List<Long> ids) {
        return EMP_ROLE.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 员工在架构类型下的任职记录，不含所给记录 */
    public DynamicObjectCollection queryEmpRoleByEmpNumber(String selectFields, String empNumber, Long structTypeId,
                                                           Long excludeId) {
        // The id != excludeId condition drops the given record, so only the employee's other
        // records in that structure type are returned. The type is matched through the record's
        // adminorg.
        return EMP_ROLE.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("employee.empnumber", "=", empNumber),
                new QFilter("adminorg.otclassify", "=", structTypeId), new QFilter("id", "!=", excludeId)});
    }

    public DynamicObject queryRoleSingleById(String selectFields, Long id) {
        // Unlike the other role queries, this lookup returns the role whatever its businessstatus.
        return ROLE.queryOriginalOne(selectFields, new QFilter("id", "=", id));
    }

    /** 引用所给角色模板的有效角色 */
    public DynamicObjectCollection queryRoleByTplIds(String selectFields, List<Long> tplIds) {
        return ROLE.queryOriginalCollection(selectFields, activeRoles(new QFilter("sourcetpl", "in", tplIds)));
    }

    /** 组织下的有效角色 */
    public DynamicObjectCollection queryRoleByAdminOrg(String selectFields, List<Long> orgIds) {
        // Delegates to queryRoleData with the arguments in the other order, so both names return
        // the same active roles.
        return queryRoleData(orgIds, selectFields);
    }

    public DynamicObjectCollection queryRoleData(List<Long> orgIds, String selectFields) {
        return ROLE.queryOriginalCollection(selectFields, activeRoles(new QFilter("adminorg", "in", orgIds)));
    }

    public DynamicObject[] queryRoleData(Long orgId, String selectFields) {
        return ROLE.query(selectFields, activeRoles(new QFilter("adminorg", "=", orgId)));
    }

    /** 组织下的人员角色关系 */
    public DynamicObjectCollection queryRoleEmpData(List<Long> orgIds, String selectFields) {
        return EMP_ROLE.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("adminorg", "in", orgIds)});
    }

    public DynamicObject[] queryRoleEmpData(Long orgId, String selectFields) {
        return EMP_ROLE.query(selectFields, new QFilter[]{new QFilter("adminorg", "=", orgId)});
    }

    /** 架构类型的角色模板 */
    public DynamicObjectCollection queryRoleTplByStructType(String selectFields, long structTypeId) {
        return ROLE_TPL.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("structtype", "=", structTypeId)});
    }

    public DynamicObject[] loadRoleTplByIds(String selectFields, List<Long> ids) {
        return ROLE_TPL.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
