/*
 * Resolves the structure type and structure project for a non-standard structure page. Values come
 * first from the page's custom parameters; getOthStructProjectId falls back to the type derived
 * from the entity key suffix and then to the haos_structure row of that type.
 */
package kd.hr.haos.business.domain.otherstruct.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherStructTypeService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 非标准架构页面的架构类型（struct_project_classify_id）与架构（struct_project_ids，形如 [id]）参数
 */
public final class CustomStructHelper {
    private CustomStructHelper() {
    }

    /** 页面参数中的架构类型，没有时为 0 */
    public static long getOtClassifyId(FormShowParameter showParameter) {
        Object classifyId = showParameter.getCustomParam("struct_project_classify_id");
        // A non-numeric parameter makes Long.parseLong throw NumberFormatException.
        return classifyId == null ? 0L : Long.parseLong(String.valueOf(classifyId));
    }

    /** 页面实体（列表为其单据）标识后缀对应的架构类型，没有时为 0 */
    public static long getOthOtClassifyId(IFormView view) {
        String entityId = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        // With no "_" lastIndexOf returns -1 and the whole key is used; "a_b_c" gives "c".
        String suffix = entityId.substring(entityId.lastIndexOf('_') + 1);
        DynamicObjectCollection types = OtherStructTypeService.queryStructTypeByMetaNumSuffix(Collections.singletonList(suffix), "id");
        return types.isEmpty() ? 0L : types.get(0).getLong("id");
    }

    /** 页面参数中的第一个架构，没有时为 null */
    public static Long getStructProjectId(FormShowParameter showParameter) {
        // String.valueOf turns a missing parameter into "null", checked below; brackets, quotes
        // and whitespace are removed, so ["12", "34"] becomes 12,34 and 12 is returned.
        String ids = String.valueOf((Object) showParameter.getCustomParam("struct_project_ids")).replaceAll("[\\[\\]\"\\s]", "");
        return HRStringUtils.isEmpty(ids) || "null".equals(ids) ? null : Long.valueOf(ids.split(",")[0]);
    }

    /** 页面参数中的架构，没有时为页面架构类型的架构，都没有时为 null */
    public static Long getOthStructProjectId(IFormView view) {
        Long structProjectId = getStructProjectId(view.getFormShowParameter());
        if (structProjectId != null) {
            return structProjectId;
        }
        // When no type is found, 0 is passed on and getStructureId looks up otclassify = 0.
        return getStructureId(getOthOtClassifyId(view));
    }

    /** 架构类型的架构，没有时为 null */
    public static Long getStructureId(long otClassifyId) {
        DynamicObject structure = QueryServiceHelper.queryOne("haos_structure", "id",
                new QFilter[]{new QFilter("otclassify", "=", otClassifyId)});
        return structure == null ? null : structure.getLong("id");
    }
}
