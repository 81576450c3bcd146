/*
 * Customises batch import of organisations into a structure project that is not reference-managed.
 * Overwrite-style import is the default, keyed and overridable only by number and name. setContext
 * reads the structure project id from the parent form through reflection and stores it in the
 * "haos" app cache under a per-request key before the base context is set. Saves go through
 * OtherStructProjectImportDataSaveNew. Before saving, virtual-organisation rows without a number
 * get one from the code rule, and any row still lacking a number gets the "NULL" marker that
 * StructOrgDetailPlugin later turns back into null.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.impt.HisModelBatchImportPlugin;

/**
 *
 * Description:非参照管理组织架构导入插件
 *
 */
public class OtherStructProjectOrgImportPlugin extends HisModelBatchImportPlugin {
    private static final Log logger = LogFactory.getLog(OtherStructProjectOrgImportPlugin.class);

    public String getDefaultImportType() {
        return "overridenew";
    }

    /**
     * Starts from the base plugin's overridable fields and keeps only the items whose value is
     * "number" or "name"; every other field drops out of the override choices.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
        // 只保留编码与名称
        return overrideFieldsConfig.stream()
                .filter(fieldsConfig -> Lists.newArrayList("number", "name").contains(fieldsConfig.getValue()))
                .collect(Collectors.toList());
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // 获取结构方案
        try {
            // ImportContext exposes no getter for its form view, so its declared field "view" is
            // read reflectively; a missing field or a denied access is logged and turned into a
            // KDBizException whose message carries the current trace id.
            Field viewField = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(viewField);
            try {
                FormView formView = (FormView) viewField.get(ctx);
                IFormView parentView = formView.getParentView();
                // When a parent view exists, it is flagged with "isimport" in its page cache and
                // the project id comes from its data entity's structproject.id; without a parent
                // view, or when that chain yields null, the id falls back to "1010".
                String structProjectId = Optional.ofNullable(parentView).map(pView -> {
                    pView.getPageCache().put("isimport", Boolean.TRUE.toString());
                    return pView.getModel().getDataEntity();
                }).map(dataEntity -> dataEntity.getString("structproject.id")).orElse("1010");
                IHRAppCache appCache = HRAppCache.get("haos");
                // The key is "structproject" plus the current request id, so concurrent imports in
                // different requests keep separate project ids.
                appCache.put(makeKey(), structProjectId);
                formView.setVisible(Boolean.FALSE, "radiofield","radiofield1");
            } catch (IllegalAccessException exception) {
                logger.error(exception.getMessage());
                String message = String.format(ResManager.loadKDString("当前系统出现异常；异常traceId：%1$s。", "OtherStructProjectOrgImportPlugin_0", "hrmp-haos-formplugin", new Object[0]),
                        TraceIdUtil.getCurrentTraceIdString());
                throw new KDBizException(new ErrorCode("setContext", message));
            }
        } catch (NoSuchFieldException exception) {
            logger.error(exception.getMessage());
            String message = String.format(ResManager.loadKDString("当前系统出现异常；异常traceId：%1$s。", "OtherStructProjectOrgImportPlugin_0", "hrmp-haos-formplugin", new Object[0]),
                    TraceIdUtil.getCurrentTraceIdString());
            throw new KDBizException(new ErrorCode("setContext", message));
        }
        // The base setContext runs only after the cache entry is written and the radio fields are
        // hidden.
        return super.setContext(rc, ctx, startArgs);
    }

    public String getImportSaveOpNum() {
        return "import_save";
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        // The base API is built only to copy its operation number onto the replacement, so the
        // operation number is unchanged while the save logic differs.
        AbstractOperateWebApi superSaveWebApi = super.getSaveWebApi();
        AbstractOperateWebApi thisSaveWebApi = new OtherStructProjectImportDataSaveNew();
        thisSaveWebApi.setOperationNumber(superSaveWebApi.getOperationNumber());
        return thisSaveWebApi;
    }

    private String makeKey() {
        return "structproject" + RequestContext.get().getRequestId();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // isvirtualorg arrives as display text, so it is compared with the localized "yes" string
        // rather than a boolean.
        for (ImportBillData billData : billdatas) {
            // 虚拟组织且编码为空时自动生成编码，仍为空则置为特殊值
            JSONObject sourceData = billData.getData();
            String isVirtual = ResManager.loadKDString("是", "OtherStructProjectOrgImportPlugin_1", "hrmp-haos-formplugin", new Object[0]);
            if (HRStringUtils.equals(sourceData.getString("isvirtualorg"), isVirtual) && HRStringUtils.isEmpty(sourceData.getString("number"))) {
                genNumber().ifPresent(genNumber -> sourceData.put("number", genNumber));
            }
            String number = sourceData.getString("number");
            // Example: a non-virtual row with an empty number, or a virtual row for which no code
            // rule exists, ends up with number "NULL" before the base beforeSave runs.
            if (HRStringUtils.isEmpty(number)) {
                sourceData.put("number", "NULL");
            }
        }
        super.beforeSave(billdatas, logger);
    }

    /**
     * Builds an empty haos_adminorgdetail object only to evaluate the code rule, using its org.id
     * as the rule's organisation key; empty is returned when no rule exists.
     */
    private Optional<String> genNumber() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject dataEntity = serviceHelper.generateEmptyDynamicObject();
        if (CodeRuleServiceHelper.isExist("haos_adminorgdetail", dataEntity, String.valueOf(dataEntity.getLong("org.id")))) {
            //编号
            String number = CodeRuleServiceHelper.getNumber("haos_adminorgdetail", dataEntity, String.valueOf(dataEntity.getLong("org.id")));
            // A generated number already used by a stored haos_adminorgdetail record is discarded,
            // and a new one is drawn recursively until an unused number comes back.
            if (serviceHelper.isExists(new QFilter[]{new QFilter("number", "=", number)})) {
                return genNumber();
            }
            return Optional.of(number);
        }
        return Optional.empty();
    }
}
