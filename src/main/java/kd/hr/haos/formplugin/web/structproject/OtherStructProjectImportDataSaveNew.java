package kd.hr.haos.formplugin.web.structproject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 非参照管理架构方案的组织导入保存：导入插件把架构方案 id 按请求放入 haos 应用缓存。
 * 保存前校验尚不在方案中的组织都能放入方案（上级在方案中或同批导入；无上级的只能作为尚无组织的方案的根组织），
 * 保存组织后按上级在先的顺序为它们写入方案的行政组织架构（结构长编码、层级、生效日期）。
 */
public class OtherStructProjectImportDataSaveNew extends AbstractOperateWebApi {
    private static final String SEP = "!";

    @Override
    public OperationResult execute(String formId, DynamicObject[] dataEntities, OperateOption option) {
        long structProjectId = Long.parseLong(HRAppCache.get("haos")
                .get("structproject" + RequestContext.get().getRequestId(), String.class));
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        Map<Long, DynamicObject> structMap = new HashMap<>(16);
        for (DynamicObject structDy : structHelper.queryOriginalArray("adminorg.id,structlongnumber,level", new QFilter[]{
                new QFilter("structproject", "=", structProjectId), QFilterHelper.createTimeLineCurrentDataFilter()})) {
            structMap.put(structDy.getLong("adminorg.id"), structDy);
        }
        List<DynamicObject> newOrgs = Arrays.stream(dataEntities)
                .filter(org -> !structMap.containsKey(org.getLong("id"))).collect(Collectors.toList());
        String error = checkParent(newOrgs, structMap);
        if (error != null) {
            OperationResult failed = new OperationResult();
            failed.setSuccess(false);
            failed.setMessage(error);
            return failed;
        }
        OperationResult result = super.execute(formId, dataEntities, option);
        if (result.isSuccess()) {
            saveStruct(structHelper, structProjectId, newOrgs, structMap);
        }
        return result;
    }

    private static String checkParent(List<DynamicObject> newOrgs, Map<Long, DynamicObject> structMap) {
        Set<Long> batchIds = newOrgs.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        long rootCount = newOrgs.stream().filter(org -> org.getLong("parentorg.id") == 0L).count();
        for (DynamicObject org : newOrgs) {
            long parentId = org.getLong("parentorg.id");
            if (parentId == 0L && (!structMap.isEmpty() || rootCount > 1)) {
                return String.format(ResManager.loadKDString("架构方案已有根组织，请填写组织“%s”的上级组织。",
                        "OtherStructProjectImportDataSaveNew_0", "hrmp-haos-formplugin"), org.getString("name"));
            }
            if (parentId != 0L && !structMap.containsKey(parentId) && !batchIds.contains(parentId)) {
                return String.format(ResManager.loadKDString("组织“%1$s”的上级组织“%2$s”不在架构方案中。",
                        "OtherStructProjectImportDataSaveNew_1", "hrmp-haos-formplugin"),
                        org.getString("name"), org.getString("parentorg.name"));
            }
        }
        return null;
    }

    private static void saveStruct(HRBaseServiceHelper structHelper, long structProjectId, List<DynamicObject> newOrgs,
                                   Map<Long, DynamicObject> structMap) {
        List<DynamicObject> pending = new ArrayList<>(newOrgs);
        boolean placed = true;
        while (placed) {
            placed = pending.removeIf(org -> {
                long parentId = org.getLong("parentorg.id");
                if (parentId != 0L && !structMap.containsKey(parentId)) {
                    return false;
                }
                structMap.put(org.getLong("id"), saveStructDy(structHelper, structProjectId, org, structMap.get(parentId)));
                return true;
            });
        }
    }

    private static DynamicObject saveStructDy(HRBaseServiceHelper structHelper, long structProjectId, DynamicObject org,
                                              DynamicObject parentStruct) {
        String structNumber = HRStringUtils.isEmpty(org.getString("structnumber")) ? org.getString("id")
                : org.getString("structnumber");
        DynamicObject structDy = structHelper.generateEmptyDynamicObject();
        structDy.set("adminorg", org.getLong("id"));
        structDy.set("structproject", structProjectId);
        structDy.set("isroot", parentStruct == null);
        structDy.set("level", parentStruct == null ? 1 : parentStruct.getInt("level") + 1);
        structDy.set("structlongnumber", parentStruct == null ? structNumber
                : parentStruct.getString("structlongnumber") + SEP + structNumber);
        if (parentStruct != null) {
            structDy.set("parentorg", org.getLong("parentorg.id"));
        }
        structDy.set("startdate", org.getDate("bsed") == null ? HRDateTimeUtils.getNowDate() : org.getDate("bsed"));
        structDy.set("enddate", AdaptHisUtil.getDate2999(null));
        structHelper.saveOne(structDy);
        return structDy;
    }
}
