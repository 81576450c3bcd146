/*
 * Import plugin for other-structure organization teams, scoped to the structure type stored under
 * "structproject" in extParams. Parent lookups and the loading of existing records are limited to
 * active, current-version records of that type. Update imports gain a validator that rejects
 * giving the root organization a parent. Before saving, each row with a parent gets that parent's
 * org, the parentothorg reference and the structure project.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.otherstruct.helper.QFilterHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.formplugin.web.otherstruct.iexport.util.OtherImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class OtherOrgTeamImport extends OtherImportBase {
    /**
     * One shared helper over haos_structtype, used to load the structure project assigned to rows.
     */
    private static final HRBaseServiceHelper STRUCT_PROJECT = new HRBaseServiceHelper("haos_structtype");

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Only the parent-org column is rescoped; other reference columns keep the default
        // filters.
        if ("parentorg".equals(args.getFieldId())) {
            Map<String, Object> extParamsMap = OtherImportUtil.convertExtParamsMap(args.getExtParams());
            //获取架构项目id
            Object structProjectId = extParamsMap.get("structproject");
            //1-获取到系统默认的过滤条件列表，包含“是否当前版本”、“是否删除”
            List<QFilter> list = args.arrayToList(args.getFilters());
            //2-遍历默认的过滤条件，并进行删除
            Iterator<QFilter> iterator = list.iterator();
            // The default "isdeleted" and "iscurrentversion" filters are dropped, and the
            // current-version condition is added back below together with the type and active
            // status; no deleted-flag condition is added back.
            while (iterator.hasNext()) {
                QFilter next = iterator.next();
                if (next.getProperty().equals("isdeleted")) {
                    iterator.remove();
                } else if (next.getProperty().equals("iscurrentversion")) {
                    iterator.remove();
                }
            }

            QFilter orgFilter = new QFilter("otclassify", "=", structProjectId);
            orgFilter.and(new QFilter("iscurrentversion", "=", "1"));
            orgFilter.and(new QFilter("datastatus", "=", "1"));//已激活
            //3-将保留的条件加入到列表中
            list.add(orgFilter);
            args.setFilters(list.toArray(new QFilter[0]));
        }
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        // 解析出数据状态过滤
        List<QFilter> commonFilters = args.getCommonFilters();
        // Replaces the base class's businessstatus filter, since super is not called. Existing
        // records must be active and belong to the structure type.
        if (commonFilters != null) {
            commonFilters.add(new QFilter("datastatus", "=", "1"));
            Map<String, Object> extParamsMap = OtherImportUtil.convertExtParamsMap(args.getExtParams());
            Object structProjectId = extParamsMap.get("structproject");
            commonFilters.add(new QFilter("otclassify", "=", structProjectId));   //添加架构项目参数
        }
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        super.beforeInitValidator(args);
        String importType = args.getContext().getImporttype();
        // The root check is installed only for update imports; new-record imports skip it.
        if ("update".equals(importType)) {
            Map<String, Object> extParamsMap = OtherImportUtil.convertExtParamsMap(args.getExtParams());
            Object structProjectId = extParamsMap.get("structproject");
            // 校验根组织不允许调整上级组织
            OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
            // 根组织
            DynamicObject orgRoot = otherAdminOrgService.getAdminOrgRootNumber(Long.valueOf(String.valueOf(structProjectId)), "adminorg.number");

            args.setValidator(ValidatorEnum.EXISTS_VALIDATOR, new AbstractValidateHandler() {
                @Override
                public ValidatorOrderEnum setValidatorRole() {
                    // BEFORE fixes where this handler runs relative to the EXISTS_VALIDATOR slot
                    // it is registered under.
                    return ValidatorOrderEnum.BEFORE;
                }

                @Override
                public void validate(List<ImportBillData> importBillDataList, ImportLog importLog) {
                    // 不存在根
                    if (Objects.isNull(orgRoot)) {
                        // With no root found for the structure type, every row passes.
                        return;
                    }
                    String rootNumber = orgRoot.getString("adminorg.number");

                    for (ImportBillData importData : importBillDataList) {
                        String mainEntityId = importData.getMainEntityId();
                        JSONObject dataJson = importData.getData().getJSONObject(mainEntityId);
                        String number = dataJson.getString("number");
                        if (number.equals(rootNumber)) {
                            // 根组织不允许有上级组织
                            Object parentOrg = dataJson.get(parentKey);
                            if (parentOrg != null) {
                                importLog.writeRowLog(importData.getSheetName(), importData.getStartIndex(),
                                        importData.getEndIndex(),
                                        ResManager.loadKDString("根组织不允许调整上级组织。","OtherOrgTeamImport_0","hrmp-haos-formplugin",new Object[0]));
                            }
                        }

                    }

                }

            });
        }
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // The superclass's preparation of the operation runs before the parent and project
        // references are set on the rows.
        super.beforeCallOperation(args);

        DynamicObject[] orgDys = args.getDynamicObjects();



        /**
         * 解析需要的自定义数据
         */
        List<ImportBillData> importBillData = args.getImportBillDatas();
        //获取组织上级组织编码
        Set<Object> parentNums = new HashSet<>();
        // Parent numbers go into a set, so a parent shared by many rows is queried once.
        for (DynamicObject data : orgDys) {
            DynamicObject parentOrg = data.getDynamicObject("parentorg");
            if (parentOrg != null) {
                String parentNumber = parentOrg.getString("number");
                parentNums.add(parentNumber);
            }
        }

        //获取架构项目
        DynamicObject structProjectDy = null;
        Map<String, Object> extParamsMap = OtherImportUtil.convertExtParamsMap(args.getExtParams());
        Object structProjectId = extParamsMap.get("structproject");
        // Without "structproject", structProjectDy stays null, and rows with a parent are given a
        // null otclassify.
        if (structProjectId != null) {
             structProjectDy = STRUCT_PROJECT.queryOne(structProjectId);
        }


        // 按编码缓存上级组织
        Map<String, DynamicObject> orgNumberMap = new HashMap<>(16);
        //只读取第一个sheet的主实体
        String entityId = importBillData.get(0).getMainEntityId();
        // Parents must be valid current-history records of the same structure type and must match
        // one of the collected numbers.
        QFilter orgFilter = QFilterHelper.createValidHisCurrentDataFilter();
        orgFilter.and(new QFilter("otclassify", "=", structProjectId));
        orgFilter.and(new QFilter("number", "in", parentNums));
        DynamicObject[] orgObjects = BusinessDataServiceHelper.load(entityId, "org,number", new QFilter[] {orgFilter});
        for (DynamicObject org : orgObjects) {
            orgNumberMap.put(org.getString("number"), org);
        }
        // 遍历行，从orgNumberMap中获取上级组织单据，设置入上级组织
        for (DynamicObject orgDy : orgDys) {
            DynamicObject parentOrg = orgDy.getDynamicObject("parentorg");
            if (parentOrg != null) {
                String parentNumber = parentOrg.getString("number");
                // A row's org is taken from the loaded parent with the same number; for example,
                // parent "P01" gives the org of the loaded P01 record. A parent not found leaves
                // org unchanged.
                if (!orgNumberMap.isEmpty() && orgNumberMap.containsKey(parentNumber)) {
                    DynamicObject orgObject = orgNumberMap.get(parentNumber);
                    orgDy.set("org", orgObject.getDynamicObject("org"));
                }
                // 设置上级其他组织
                orgDy.set("parentothorg", orgDy.getDynamicObject("parentorg"));
                // 所属架构项目
                orgDy.set("otclassify", structProjectDy);
            }
        }
        // The same array, now changed in place, is handed back to the operation.
        args.setDynamicObjects(orgDys);
    }
}
