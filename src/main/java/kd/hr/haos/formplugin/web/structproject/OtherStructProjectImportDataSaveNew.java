/*
 * Runs as the save step of an import. It reads the project id cached under the current request id
 * and loads the project's current rows. It keeps only incoming organisations not yet in the
 * project and validates their parents. Only after a successful save does it write their structure
 * rows. A failed check returns a failed result and nothing is saved.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.hr.haos.business.domain.structproject.service.impl.OrgStructWriter;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * 非参照管理架构方案的组织导入保存：导入插件把架构方案 id 按请求放入 haos 应用缓存。
 * 保存前校验尚不在方案中的组织都能放入方案（上级在方案中或同批导入；无上级的只能作为尚无组织的方案的根组织），
 * 保存组织后由 OrgStructWriter 按上级在先的顺序为它们写入方案的行政组织架构。
 */
public class OtherStructProjectImportDataSaveNew extends AbstractOperateWebApi {
    @Override
    public OperationResult execute(String formId, DynamicObject[] dataEntities, OperateOption option) {
        // Long.parseLong throws when no project id was cached for this request.
        long structProjectId = Long.parseLong(HRAppCache.get("haos")
                .get("structproject" + RequestContext.get().getRequestId(), String.class));
        OrgStructWriter structWriter = new OrgStructWriter(structProjectId);
        Map<Long, DynamicObject> structMap = structWriter.getCurrentRows();
        // Organisations already placed in the project are still saved, but they are not placed
        // again.
        List<DynamicObject> newOrgs = Arrays.stream(dataEntities)
                .filter(org -> !structMap.containsKey(org.getLong("id"))).collect(Collectors.toList());
        String error = checkParent(newOrgs, structMap);
        if (error != null) {
            OperationResult failed = new OperationResult();
            failed.setSuccess(false);
            failed.setMessage(error);
            return failed;
        }
        // Structure rows are written only when the organisation save succeeded, so a failed save
        // writes none.
        OperationResult result = super.execute(formId, dataEntities, option);
        if (result.isSuccess()) {
            saveStruct(structWriter, newOrgs);
        }
        return result;
    }

    private static String checkParent(List<DynamicObject> newOrgs, Map<Long, DynamicObject> structMap) {
        Set<Long> batchIds = newOrgs.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        // Counts the parentless organisations in the batch, because a single root is allowed only
        // while the project is empty; for example, two parentless organisations imported into an
        // empty project fail on the first of them.
        long rootCount = newOrgs.stream().filter(org -> org.getLong("parentorg.id") == 0L).count();
        for (DynamicObject org : newOrgs) {
            long parentId = org.getLong("parentorg.id");
            if (parentId == 0L && (!structMap.isEmpty() || rootCount > 1)) {
                return String.format(ResManager.loadKDString("架构方案已有根组织，请填写组织“%s”的上级组织。",
                        "OtherStructProjectImportDataSaveNew_0", "hrmp-haos-formplugin"), org.getString("name"));
            }
            // A parent counts as present when it is already in the project or anywhere in the
            // batch, in any order, because placeAll orders parents before children.
            if (parentId != 0L && !structMap.containsKey(parentId) && !batchIds.contains(parentId)) {
                return String.format(ResManager.loadKDString("组织“%1$s”的上级组织“%2$s”不在架构方案中。",
                        "OtherStructProjectImportDataSaveNew_1", "hrmp-haos-formplugin"),
                        org.getString("name"), org.getString("parentorg.name"));
            }
        }
        return null;
    }

    private static void saveStruct(OrgStructWriter structWriter, List<DynamicObject> newOrgs) {
        // LinkedHashMap keeps the batch order of child-to-parent pairs; a parentless organisation
        // maps to 0.
        Map<Long, Long> parents = new LinkedHashMap<>(newOrgs.size());
        Map<Long, Date> startDates = new HashMap<>(newOrgs.size());
        for (DynamicObject org : newOrgs) {
            parents.put(org.getLong("id"), org.getLong("parentorg.id"));
            startDates.put(org.getLong("id"), OrgStructWriter.startDate(org));
        }
        structWriter.placeAll(parents, startDates);
    }
}
