/*
 * Before the staff-case list opens, it rewrites every staff case record with the employee's
 * current position relation and that relation's company, then saves them all. The list is sorted
 * newest first by creation time.
 */
package kd.hr.haos.formplugin.web.staff.list;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.haos.business.domain.staff.service.impl.StaffCaseRepository;
import kd.hr.haos.business.infrastructure.client.person.HRPIPersonQueryServiceHelper;
import kd.hr.haos.common.constants.staff.StaffCaseConstants;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 编制用工情况
 */
public final class StaffCaseListPlugin extends HRDataBaseList implements StaffCaseConstants {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Sets only the sort order, newest created first, and adds no filter.
        e.setOrderBy("createtime desc");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Every record is refreshed on each open, so the list shows the values just saved.
        updateDepEmpAndCompany();
    }

    private void updateDepEmpAndCompany() {
        DynamicObject[] allStaffCaseDyns = StaffCaseRepository.getInstance().queryAllDyns();
        // Employee ids are gathered so that one batch call returns every position relation.
        List<Long> personIdList = Arrays.stream(allStaffCaseDyns)
                .map(dyn -> dyn.getLong("employee.id"))
                .collect(Collectors.toList());

        Map<Long, DynamicObject> employeeToEmpposorgrelMap =
            HRPIPersonQueryServiceHelper.getEmployeeToEmpposorgrelMap(personIdList);
        for (DynamicObject staffCaseDyn : allStaffCaseDyns) {
            long personId = staffCaseDyn.getLong("employee.id");
            DynamicObject empposorgrel = employeeToEmpposorgrelMap.get(personId);
            // Records with no matching relation keep their old values but are still saved with the
            // rest.
            if (empposorgrel != null) {
                staffCaseDyn.set("empposorgrel", empposorgrel.getLong("id"));
                long companyId = empposorgrel.getLong("company.id");
                // The company id of the relation is stored in the adminorg field.
                staffCaseDyn.set("adminorg", companyId);
            }
        }
        StaffCaseRepository.getInstance().updateDyns(allStaffCaseDyns);
    }
}
