/*
 * Base import plugin for other-structure organizations. When the start page loads, it reads the
 * structure type and structure id from the view's custom parameters and writes them into
 * extParams, where subclasses read them back. It also limits loading of existing entities to
 * active business status, and replaces the inherited after-completion step with a log line.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.formplugin.web.impo.OrgBatchHRImportPlugin;
import kd.hr.haos.formplugin.web.otherstruct.iexport.util.OtherImportUtil;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class OtherImportBase extends OrgBatchHRImportPlugin implements HRImportPlugin {
    private static Log LOGGER = LogFactory.getLog(OtherImportBase.class);
    
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs afterLoadStartPageEventArgs) {
        super.afterLoadStartPage(afterLoadStartPageEventArgs);

        IFormView view = SessionManager.getCurrent().getViewNoPlugin(afterLoadStartPageEventArgs.getPageId());
        if (view != null) {
            // "struct_project_classify_id" is read as the structure type; it is later stored under
            // "structproject", which subclasses use as the otclassify value.
            Long structType = (Long)view.getFormShowParameter().getCustomParam("struct_project_classify_id");
            // 参数形如 [id]，去掉首尾括号后取id
            String customIdsStr = String.valueOf(view.getFormShowParameter().getCustomParams().get("struct_project_ids"));
            // The brackets are stripped, so "[5001]" gives 5001; a list holding more than one id
            // makes Long.parseLong fail.
            Long structureId = Long.parseLong(customIdsStr.substring(1, customIdsStr.length() - 1));

            LOGGER.info("structType:{}", structType);
            LOGGER.info("structureId:{}", structureId);

            // Only a positive structure type changes extParams; otherwise the values are logged
            // and the parent's extParams stay as they were.
            if (structType > 0) {
                Map<String, Object> exParamsMap = OtherImportUtil.convertExtParamsMap(afterLoadStartPageEventArgs.getExtParams());
                // 获取架构项目配置信息
                DynamicObject customStructProject = BusinessDataServiceHelper.loadSingle(structType, "haos_structtype");
                if (customStructProject != null) {
                    // 获取架构项目的代码后缀
                    String metaNumSuffix =  customStructProject.getString("metanumsuffix");
                    exParamsMap.put("numberprefix", metaNumSuffix);
                }
                exParamsMap.put("structproject", structType);
                exParamsMap.put("structure", structureId);
                // The same structure id is written under both "structure" and "structProjectId",
                // while "structproject" holds the type.
                exParamsMap.put("structProjectId", structureId);

                afterLoadStartPageEventArgs.setExtParams(SerializationUtils.toJsonString(exParamsMap));
                LOGGER.info("setExtParams:{}", afterLoadStartPageEventArgs.getExtParams());
            }
        }
    }

    @Override
    public void afterImportComplete(AfterImportCompleteArgs args) {
        LOGGER.info("OtherImportBase 已执行afterImportComplete方法");
    }


    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs beforeLoadEntityEventArgs) {
        // Existing records are loaded only when businessstatus is "1"; a null filter list is left
        // untouched.
        List<QFilter> commonFilters = beforeLoadEntityEventArgs.getCommonFilters();
        if (commonFilters != null) {
            commonFilters.add(new QFilter("businessstatus", "=", "1"));
        }
    }
}
