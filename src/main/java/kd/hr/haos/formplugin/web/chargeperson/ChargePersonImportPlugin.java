/*
 * Customizes the batch import of charge persons: it hides two radio fields on the import form and
 * resolves employees given by employee number into ids before saving. setContext reaches the view
 * held by ImportContext through reflection, hides radiofield1 and radiofield2, and turns any
 * reflection failure into a KDBizException carrying the trace id. beforeSave collects the batch's
 * empnumbers and loads the current, non-deleted hrpi_employee versions in one query. It then
 * rewrites each matched employee reference to import by id before handing the batch to the default
 * save.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 负责人的导入插件：
 * 导入负责人时按工号查询主数据中当前版本的员工信息，匹配后以员工id导入
 */
public class ChargePersonImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(ChargePersonImportPlugin.class);
    /**
     * Key inside the employee JSON that names which property identifies the referenced record.
     */
    private static final String IMPORT_PROP = "importprop";

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            // 使用反射，拿到ImportContext中的view
            Field viewField = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(viewField);
            try {
                IFormView formView = (FormView) viewField.get(ctx);
                // The radio fields are hidden before the default setContext runs.
                formView.setVisible(false, "radiofield1","radiofield2");
            } catch (IllegalAccessException e) {
                LOG.error(e);
                String message = String.format(ResManager.loadKDString("当前系统出现异常；异常traceId：%1$s。",
                        "ChargePersonImportPlugin_0", "hrmp-haos-formplugin", new Object[0]), TraceIdUtil.getCurrentTraceIdString());
                throw new KDBizException(new ErrorCode("setContext", message));
            }
        } catch (NoSuchFieldException e) {
            LOG.error(e);
            String message = String.format(ResManager.loadKDString("当前系统出现异常；异常traceId：%1$s。",
                    "ChargePersonImportPlugin_0", "hrmp-haos-formplugin", new Object[0]), TraceIdUtil.getCurrentTraceIdString());
            throw new KDBizException(new ErrorCode("setContext", message));
        }
        // The default context setup runs only when the view was adjusted without error.
        return super.setContext(rc, ctx, startArgs);
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // Rows without an employee object are skipped, and duplicate numbers collapse in the set.
        Set<String> numbers = billDatas.stream().filter(i -> i.getData().getJSONObject("employee") != null)
                .map(i -> i.getData().getJSONObject("employee").getString("empnumber"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter noDeleteFilter = QFilterHelper.createNoDeleteFilter();
        // A single query covers the whole batch, with current versions only.
        DynamicObject[] employees = serviceHelper.query("empnumber,name",
                new QFilter[]{noDeleteFilter, new QFilter("empnumber", "in", numbers),
                        new QFilter("iscurrentversion", "=", "1")});
        Map<String, DynamicObject> employeeMap = Arrays.stream(employees)
                .collect(Collectors.toMap(dy -> dy.getString("empnumber"), Function.identity(), (k1, k2) -> k2));
        billDatas.forEach(importBillData -> {
            JSONObject data = importBillData.getData();
            JSONObject personJsonObject = data.getJSONObject("employee");
            if (personJsonObject != null) {
                String importProp = personJsonObject.getString(IMPORT_PROP);
                // Only rows identified by empnumber are rewritten. An unmatched number is left as
                // it is, so the default import handles it.
                if ("empnumber".equals(importProp)) {
                    String number = personJsonObject.getString("empnumber");
                    DynamicObject employee = employeeMap.get(number);
                    if (employee != null) {
                        // Switches the reference to import by id and keeps the number next to it.
                        personJsonObject.put(IMPORT_PROP, "id");
                        personJsonObject.put("id", employee.getLong("id"));
                        personJsonObject.put("number", number);
                    }
                }
            }
        });
        // The default save runs after the rewrite, so it sees the id-based references.
        super.beforeSave(billDatas, logger);
    }
}
