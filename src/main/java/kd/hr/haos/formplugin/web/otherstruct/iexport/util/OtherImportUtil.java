/*
 * Helpers for import handlers: one parses a JSON extra-parameter string into a map, the other
 * indexes a batch of import rows by primary key so later steps can fetch a row by its id.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport.util;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;

/**
 * 人员和角色关系导入工具
 */
public class OtherImportUtil {

    /**
     * 将字符串转换成Map
     */
    public static Map<String, Object> convertExtParamsMap(String extParams) {
        // An empty string is not parsed; it yields a new, mutable, empty map.
        if (HRStringUtils.isEmpty(extParams)) {
            return new HashMap<>(2);
        }
        return SerializationUtils.fromJsonString(extParams, Map.class);
    }

    /**
     * 根据单据数据构建因id为key的map
     */
    public static Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas){
        // 将导入的批量数据全部放入map，提供后续获取
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        // If two rows share a pk id, the later row replaces the earlier one, so the map holds the
        // last row for each id.
        tempBilldatas.forEach(item -> idAndbillDataMap.put(item.getPkId(), item));
        return idAndbillDataMap;
    }

}
