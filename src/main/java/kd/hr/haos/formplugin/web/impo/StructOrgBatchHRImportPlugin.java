/*
 * Extends the organization batch import for a custom structure. afterLoadStartPage takes the first
 * id from the start page's "struct_project_ids" parameter and stores it in extParams as
 * structProjectId. beforeCallOperation reads it back and passes it to each entity's "savebtn"
 * operation. It also fills in a missing start date and a missing org on every row. The two hooks
 * must run in that order, because beforeCallOperation throws when extParams carries no
 * structProjectId. Parent-org reference lookups are limited to the inherited classify id.
 */
package kd.hr.haos.formplugin.web.impo;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;

/**
 * 自定义架构的组织导入插件
 */
public class StructOrgBatchHRImportPlugin extends OrgBatchHRImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(StructOrgBatchHRImportPlugin.class);

    /**
     * The inherited parentKey is pointed at this form's parent column, so the parent's lookups and
     * this class's filter both use "struct_org_parent_org".
     */
    public StructOrgBatchHRImportPlugin(){
        parentKey = "struct_org_parent_org";
    }
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs beforeQueryRefBdEventArgs) {
        super.beforeQueryRefBd(beforeQueryRefBdEventArgs);
        // Only the parent-org column is narrowed; every other reference column keeps the filters
        // built by the superclass.
        if(parentKey.equals(beforeQueryRefBdEventArgs.getFieldId())){
            List<QFilter> list = beforeQueryRefBdEventArgs.arrayToList(beforeQueryRefBdEventArgs.getFilters());
            list.add(new QFilter("otclassify", "=", Long.valueOf(getOrgOtClassifyId())));
            beforeQueryRefBdEventArgs.setFilters(list.toArray(new QFilter[0]));
        }

    }

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        super.afterLoadStartPage(args);
        String pageId = args.getPageId();
        // The view is fetched without plugins only to read the custom parameters it was opened
        // with.
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        //获取自定义参数
        String customParam = (String) formShowParameter.getCustomParam("struct_project_ids");
        // With no "struct_project_ids" parameter, extParams is left as the parent set it, and
        // beforeCallOperation will later throw.
        if(HRStringUtils.isNotEmpty(customParam)){
            //入参是列表
            List<Long> ids = SerializationUtils.fromJsonStringToList(customParam,Long.class);
            if (CollectionUtils.isEmpty(ids)) {
                throw new KDBizException("struct_projectId_is_null");
            }
            // Only the first id is used, so "[101,202]" stores 101.
            Long structProjectId = ids.get(0);
            //装入extParams
            String extParams = args.getExtParams();
            JSONObject params = new JSONObject();
            // Existing extParams are parsed and kept, so keys written by the superclass survive
            // and only structProjectId is added or replaced.
            if (HRStringUtils.isNotEmpty(extParams)) {
                params = JSONObject.parseObject(extParams);
            }
            params.put("structProjectId",structProjectId);
            args.setExtParams(params.toJSONString());
        }
    }

    @Override
    public void afterImportComplete(AfterImportCompleteArgs args) {
        // Does nothing, so the inherited afterImportComplete behaviour is not run for this import.
        return;
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        super.beforeCallOperation(args);
        //设置多版本对象的提交操作
        ImptPluginContext context = args.getContext();
        Set<String> allEntityIds = context.getAllEntityId();
        args.setGroupName("savebtn");

        // 提交操作的传参key值
        String OP_STRUCT_PROJECT_ID_KEY = "OP_STRUCT_PROJECT_ID_KEY";
        //从extparams解析架构项目id
        String extParams = args.getExtParams();
        String structProjectId = null;
        if (HRStringUtils.isNotEmpty(extParams)) {
            JSONObject params = JSONObject.parseObject(extParams);
            structProjectId = params.getString("structProjectId");
        }
        // The id comes from extParams written in afterLoadStartPage; a missing or empty value
        // stops the whole operation.
        if (HRStringUtils.isEmpty(structProjectId)) {
            throw new KDBizException("struct_projectId_is_null");
        }
        // Each entity is submitted through "savebtn" and receives the project id as a string under
        // OP_STRUCT_PROJECT_ID_KEY on its operate option.
        for (String entityId : allEntityIds) {
            args.getSubmitOPs().put(entityId,"savebtn");
            // 传参key值：OP_STRUCT_PROJECT_ID_KEY，value:structProject,存入获取的自定义项目id
            Map<String, OperateOption> operateOptions = args.getOperateOptions();
            OperateOption operateOption = operateOptions.get(entityId);
            operateOption.setVariableValue(OP_STRUCT_PROJECT_ID_KEY, structProjectId);
        }
        DynamicObject[] orgDys = args.getDynamicObjects();
        Date nowDate = HRDateTimeUtils.getNowDate();
        // The current request's org is loaded from bos_org once, before the loop, and serves as
        // the default org for every row that has none.
        long orgId = RequestContext.get().getOrgId();
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("bos_org");
        DynamicObject orgBuDy = buHelper.loadOne(orgId);
        for(DynamicObject orgDy:orgDys){
            Date startDate = orgDy.getDate("bsed");
            // A start date stays only if bsed is among the row's business-changed properties; an
            // unchanged date, or no date at all, becomes today's date.
            if( startDate != null ){
                Iterable<IDataEntityProperty> bizChangedProperties = orgDy.getDataEntityState().getBizChangedProperties();
                boolean findChange = false;
                for(IDataEntityProperty bizChangedProperty:bizChangedProperties){
                    if("bsed".equals(bizChangedProperty.getName())){
                        findChange = true;
                        break;
                    }
                }
                if(!findChange){
                    orgDy.set("bsed",nowDate);
                }
            }else{
                orgDy.set("bsed",nowDate);
            }
            DynamicObject org = orgDy.getDynamicObject("org");
            if(org == null){
                orgDy.set("org",orgBuDy);
            }
        }
    }
}
