/*
 * During import, narrows an ambiguous match on one field to the orgs of a given structure
 * classification.
 */
package kd.hr.haos.business.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;

/**
 * 非标准架构导入时基础资料的匹配
 */
public final class OtherStructImportMatchedUtil {
    private OtherStructImportMatchedUtil() {
    }

    /** 同一编码匹配到多个组织时，只保留属于所给架构类型（otclassify）的组织 */
    public static void findMatchingOrgData(AfterF7MatchedEventArgs args, String fieldId, Long otClassifyId) {
        List<DynamicObject> matched = args.getBaseDataDys();
        // Other fields, no match, and a single match are all left untouched.
        if (!fieldId.equals(args.getFieldId()) || matched == null || matched.size() <= 1) {
            return;
        }
        // A null classification removes every match and leaves an empty list; otherwise only orgs
        // whose otclassify id equals it remain.
        args.setBaseDataDys(matched.stream().filter(org -> otClassifyId != null && org.getLong("otclassify.id") == otClassifyId)
                .collect(Collectors.toList()));
    }
}
