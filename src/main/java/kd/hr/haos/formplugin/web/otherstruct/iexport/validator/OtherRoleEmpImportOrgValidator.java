/*
 * Runs as a BEFORE-order validator during import and writes a row error for each imported row
 * whose admin org, under this import's structure type, is disabled. The structure type comes from
 * the suffix after the last underscore of the main entity id. Org numbers from all rows are
 * gathered into one set so the orgs are loaded in a single query. A number-to-enable map then
 * decides each row. Rows with no adminorg object, or whose org is not found for this structure
 * type, are left without an error.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.service.OtherStructTypeService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * @Description 非标准人员角色导入校验其他行政组织是否停用
 */
public class OtherRoleEmpImportOrgValidator extends AbstractValidateHandler implements OthStructConstants {

    private static final Log LOG = LogFactory.getLog(OtherRoleEmpImportOrgValidator.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {

        if (list.isEmpty()) {
            return;
        }
        // The first row's main entity id is used for the whole batch. For example, an id ending in
        // "_abc" gives the suffix "abc"; with no underscore, lastIndexOf returns -1 and the whole
        // id becomes the suffix.
        String mainEntityId = list.get(0).getMainEntityId();
        String suffix = mainEntityId.substring(mainEntityId.lastIndexOf("_") + 1);

        // 获取架构类型id
        DynamicObjectCollection structTypeCol = OtherStructTypeService.queryStructTypeByMetaNumSuffix(Collections.singletonList(suffix), "id");
        // When no structure type matches, the whole batch stops with a business exception rather
        // than a row error.
        if (structTypeCol.isEmpty()) {
            LOG.error("架构类型查询失败，后缀：{}", suffix);
            throw new KDBizException(ResManager.loadKDString("架构类型后缀%s查询失败。请联系管理员", "OtherRoleEmpImportOrgValidator_1", "hrmp-haos-formplugin",
                    suffix));
        }

        // The set drops repeated org numbers, so each org is queried only once even when many rows
        // share it.
        Set<String> adminOrgNumbers = new HashSet<>(16);
        // 获取Excel导入的数据
        for (ImportBillData importBillData : list){
            JSONObject adminOrg = importBillData.getData().getJSONObject(mainEntityId).getJSONObject("adminorg");
            if (adminOrg==null){
                continue;
            }
            adminOrgNumbers.add(adminOrg.getString("number"));
        }

        // Only the first structure type returned is used.
        Long structTypeId = structTypeCol.get(0).getLong("id");
        OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();

        // 根据架构类型查询非标行政组织
        DynamicObjectCollection otherAdminOrgDataCollection = otherAdminOrgService.getOtherAdminOrgDataCollectionByNumber(structTypeId, adminOrgNumbers, "number,enable");
        // When none of the numbers match an org of this structure type, no row is flagged.
        if (otherAdminOrgDataCollection.isEmpty()) {
            return;
        }

        // 获取所有行政组织编码
        Set<String> orgNumbers = otherAdminOrgDataCollection.stream().map(t -> t.getString("number")).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if two returned records share a number.
        // Records with a null number are filtered out before the map is built.
        Map<String, String> numberEnableMap = otherAdminOrgDataCollection.stream()
                .filter(obj -> obj != null && obj.getString("number") != null) // 过滤掉 null 对象
                .collect(Collectors
                        .toMap(obj -> obj.getString("number"),   // key mapper
                                obj -> obj.getString("enable")));

        for (ImportBillData importBillData : list){
            JSONObject jsonObject = importBillData.getData();
            JSONObject adminOrg = jsonObject.getJSONObject(mainEntityId).getJSONObject("adminorg");
            if (adminOrg==null){
                continue;
            }
            String orgNumber = adminOrg.getString("number");
            // Both orgNumbers and the map keys come from the same records, so the two checks
            // agree, except for null numbers, which only the map drops.
            if (orgNumbers.contains(orgNumber)) {
                if (!numberEnableMap.isEmpty() && numberEnableMap.containsKey(orgNumber)) {
                    String enable = numberEnableMap.get(orgNumber);
                    // An enable value of "0" marks the org as disabled. The row gets a log entry
                    // covering its start and end index, and the loop goes on to the next row
                    // rather than stopping.
                    if (enable.equals("0")) {
                        WriteRowLogParam param = new WriteRowLogParam(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), importBillData.getStartIndex(), 0, ResManager.loadKDString("所属组织已停用，无法导入。", "OtherRoleEmpImportOrgValidator_0", "hrmp-haos-formplugin"));
                        importLog.writeRowLog(param);
                    }
                }
            }
        }
    }
}
