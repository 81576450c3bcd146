/*
 * After the transaction of a detail save, the single detail record supplies the project and one
 * start date, and the operation variable supplies the wanted tree. An OrgStructWriter for that
 * project first places every tree node. It then reads its current rows and removes the orgs that
 * the tree no longer holds. Enabling the project is a separate load and save of
 * haos_structproject, done last.
 */
package kd.hr.haos.opplugin.structproject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.business.domain.structproject.service.impl.OrgStructWriter;
import kd.hr.haos.business.domain.structproject.service.impl.VirtualOrgHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 调整架构（haos_otherstructdetail）的保存与启用：按页面的右树（操作参数 other_struct_op_params，
 * 各组织及其上级）自页面生效日期起调整架构方案：树中新增的组织放入方案，上级变了的调整上级（见 OrgStructWriter）；
 * 方案中不在树中、当前用户有权变更（见于其树中）的组织连同下级移出。有全部权限的：方案待启用（10）、
 * 创建人按参数有权或数据权限为全部组织。启用（btnenable）时方案由待启用改为启用。
 */
public class OtherStructDetailSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the first data entity is used; any further entities are ignored.
        DynamicObject detail = e.getDataEntities()[0];
        DynamicObject structProject = detail.getDynamicObject("structproject");
        // This one start date applies to every placement and every removal below.
        Date startDate = OrgStructWriter.startDate(detail);
        List<OtherStructVO> structVos = SerializationUtils.fromJsonStringToList(
                getOption().getVariableValue("other_struct_op_params"), OtherStructVO.class);
        Map<Long, Long> parents = new LinkedHashMap<>(structVos.size());
        Map<Long, Date> startDates = new HashMap<>(structVos.size());
        for (OtherStructVO vo : structVos) {
            // A missing parent becomes 0, marking a root. A repeated org id keeps the later parent
            // but holds its first position in the linked map.
            parents.put(vo.getOrgId(), vo.getParentId() == null ? 0L : vo.getParentId());
            startDates.put(vo.getOrgId(), startDate);
        }
        OrgStructWriter structWriter = new OrgStructWriter(structProject.getLong("id"));
        structWriter.placeAll(parents, startDates);
        // null means unrestricted, and every org missing from the tree is removed. Otherwise the
        // permitted org ids come from the project and from the app that owns this form.
        Set<Long> permOrgIds = hasAllPerm(structProject) ? null : VirtualOrgHelper.getPermOrgIds(structProject.getLong("id"),
                BizAppServiceHelp.getAppIdByFormNum(detail.getDataEntityType().getName()));
        // A copy of the keys is iterated, so the loop does not depend on remove leaving the
        // writer's row map unchanged.
        for (Long orgId : new ArrayList<>(structWriter.getCurrentRows().keySet())) {
            // Example: tree {1,2}, current rows {1,2,3,4}, permitted {3}. Only 3 is removed; 4
            // stays because the user may not change it.
            if (!parents.containsKey(orgId) && (permOrgIds == null || permOrgIds.contains(orgId))) {
                structWriter.remove(orgId, startDate);
            }
        }
        // Runs after the structure writes, so the project is enabled only if they finished without
        // throwing.
        if ("btnenable".equals(e.getOperationKey())) {
            HRBaseServiceHelper projectHelper = new HRBaseServiceHelper("haos_structproject");
            DynamicObject project = projectHelper.loadOne(structProject.getLong("id"));
            // The project is reloaded by id, so the save works on its own loaded record rather
            // than on the detail's reference.
            project.set("enable", "1");
            projectHelper.saveOne(project);
        }
    }

    /**
     * && binds tighter than ||, so permission is full when the status is 10, or when the current
     * user created the project and the parameter for the project's org grants creators permission.
     */
    private static boolean hasAllPerm(DynamicObject structProject) {
        return "10".equals(structProject.getString("enable"))
                || RequestContext.get().getCurrUserId() == structProject.getLong("creator.id")
                && SystemParamHelper.getCreatorHasPermission(structProject.getLong("org.id"));
    }
}
