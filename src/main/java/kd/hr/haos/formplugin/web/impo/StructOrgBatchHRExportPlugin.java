/*
 * Exports organisations as laid out in a chosen structure project. Before the confirm message, the
 * first id in the page's struct_project_ids parameter is stored as structProjectId in the extra
 * parameters. After the data is queried, that id is read back and used to load the current
 * structure records of the exported organisations. Their parentorg, sortcode, structlongnumber,
 * index and level then overwrite the exported values. The hooks must run in this order, since the
 * second one throws without the stored id.
 */
package kd.hr.haos.formplugin.web.impo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.hbp.common.util.HRStringUtils;

public class StructOrgBatchHRExportPlugin implements HRExportPlugin {
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        String pageId = args.getPageId();
        // The view is fetched without plugins only to reach its show parameters.
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String customParam = (String) formShowParameter.getCustomParam("struct_project_ids");
        // Without the custom parameter, the extra parameters are left as they were.
        if (HRStringUtils.isNotEmpty(customParam)) {
            List<Long> ids = SerializationUtils.fromJsonStringToList(customParam, Long.class);
            if (CollectionUtils.isEmpty(ids)) {
                throw new KDBizException("struct_projectId_is_null");
            }
            // Only the first id is used; for example, "[101,102]" yields 101.
            Long structProjectId = ids.get(0);
            String extParams = args.getExtParams();
            JSONObject params = new JSONObject();
            // Existing extra parameters are kept, and the id is added, replacing any earlier
            // structProjectId.
            if (HRStringUtils.isNotEmpty(extParams)) {
                params = JSONObject.parseObject(extParams);
            }
            params.put("structProjectId", structProjectId);
            args.setExtParams(params.toJSONString());
        }
    }

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        String extParams = args.getExtParams();
        String structProjectId = null;
        if (HRStringUtils.isNotEmpty(extParams)) {
            structProjectId = JSONObject.parseObject(extParams).getString("structProjectId");
        }
        // Throws both when the extra parameters are empty and when they lack structProjectId.
        if (HRStringUtils.isEmpty(structProjectId)) {
            throw new KDBizException("structProjectId is empty");
        }
        List<DynamicObject> dataList = args.getDataList();
        // Ids of all exported rows are gathered so their structure records load in a single query.
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(dataList.size());
        for (DynamicObject orgDy : dataList) {
            long orgId = orgDy.getLong("id");
            orgIds.add(orgId);
        }
        DynamicObject[] structDys = OrgStructRepository.getInstance().loadCurrentStructDys(Long.parseLong(structProjectId), new QFilter("adminorg", "in", orgIds));
        // Keyed by adminorg id; if an organisation has two structure records, the later one wins.
        Map<Long, DynamicObject> structDyMap = Arrays.stream(structDys).collect(Collectors.toMap(structDy -> structDy.getLong("adminorg.id"), structDy -> structDy, (o1, o2) -> o2));
        // 用结构方案中的结构信息覆盖导出组织的对应字段
        DynamicObject firstOrgDy = dataList.get(0);

        // Property checks are made once on the first row's type and applied to every row, so
        // fields absent from the export entity are never set.
        MainEntityType dataEntityType = (MainEntityType) firstOrgDy.getDataEntityType();
        boolean parentExist = dataEntityType.getProperty("parentorg") != null;
        boolean sortCodeExist = dataEntityType.getProperty("sortcode") != null;
        boolean longNumberExist = dataEntityType.getProperty("structlongnumber") != null;
        boolean indexExist = dataEntityType.getProperty("index") != null;
        boolean levelExist = dataEntityType.getProperty("level") != null;
        for (DynamicObject orgDy : dataList) {
            long orgId = orgDy.getLong("id");
            DynamicObject structDy = structDyMap.get(orgId);
            if (structDy == null) { continue; }
            if (parentExist) {
                orgDy.set("parentorg", structDy.get("parentorg"));
            }
            if (sortCodeExist) {
                orgDy.set("sortcode", structDy.get("sortcode"));
            }
            if (longNumberExist) {
                orgDy.set("structlongnumber", structDy.get("structlongnumber"));
            }
            if (indexExist) {
                orgDy.set("index", structDy.get("index"));

            }
            if (levelExist) {
                orgDy.set("level", structDy.get("level"));

            }

        }
    }
}
