/*
 * Adjusts the exported template for batch-adding organisations. For each header entity that has a
 * code rule for the current request's organisation, the number column is marked as not mandatory.
 * Reference-column filtering is inherited unchanged from OrgBatchImportTplPlugin.
 */
package kd.hr.haos.formplugin.web.impo;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;

/**
 * 批量添加模板导出时调用
 */
public class OrgBatchAddImportTplPlugin extends OrgBatchImportTplPlugin {
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        // The code-rule check is made against the organisation of the current request, passed as a
        // string.
        long orgId = RequestContext.get().getOrgId();
        for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
            String entityName = headerWriterFormat.getEnityName();
            Map<String, Map<String, Object>> properties = headerWriterFormat.getProperties();
            // 判断是否配置了编码规则 若配置了,则无需录入编码
            if (CodeRuleServiceHelper.isExist(entityName, OrgRepository.getInstance().genEmptyDy(), String.valueOf(orgId)) && properties != null) {
                Map<String, Object> fieldPropMap = properties.get("number");
                // Header entities without a number column are skipped, so no entry is created for
                // them.
                if (fieldPropMap != null) {
                    fieldPropMap.put("MustInput", false);
                }
            }


        }
    }
}
