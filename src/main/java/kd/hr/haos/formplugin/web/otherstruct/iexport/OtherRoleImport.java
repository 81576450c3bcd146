/*
 * Handles the import of custom roles, where each role must belong to an org team from the struct
 * project passed in the ext params. Org lookups are limited to that project and to versions valid
 * today, and when several orgs share a number the project decides which one is kept. After
 * conversion every row gets today as its start date and is grouped as "new" or "update".
 * beforeCallOperation reads those group names to run "importsave" for new rows and "changeimport"
 * for updates.
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.OtherStructImportMatchedUtil;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.formplugin.web.otherstruct.iexport.util.OtherImportUtil;
import kd.hr.haos.formplugin.web.otherstruct.iexport.validator.OtherRoleEmpImportOrgValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;

/**
 * 自定义角色导入
 */
public class OtherRoleImport extends OtherImportBase implements OthStructConstants {
    private static final Log LOGGER = LogFactory.getLog(OtherRoleImport.class);

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        super.afterQueryRefBd(args);
        // 非导入调用时不返回组织团队
        if ("haos_cusadminorgteam".equals(args.getBaseDataName()) && !args.isImportInvoke()) {
            // 清空查询结果
            args.setDatas(null);
        }
    }
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // Uses the same org validator as the role-member import for the fill-in legality check.
        args.setValidator(ValidatorEnum.FILL_IN_LEGAL_VALIDATOR, new OtherRoleEmpImportOrgValidator());
    }

    /**
     * 处理组织团队编号
     */
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        // 获取当前导入数据对象
        ImportBillData importBillData = args.getData();
        String exParams = args.getExtParams();
        // Without the bill data, its main entity id or the ext params, the hook only logs and
        // skips the row.
        if (importBillData == null || importBillData.getData() == null || importBillData.getMainEntityId() == null || HRStringUtils.isEmpty(exParams)) {
            LOGGER.error("afterParseBillData");
            return;
        }
        // 当前实体的数据
        final JSONObject jsonObject = importBillData.getData().getJSONObject(importBillData.getMainEntityId());
        if (jsonObject == null) {
            return;
        }
        JSONObject orgTeam = jsonObject.getJSONObject("adminorg");
        if (orgTeam != null){
            String number = orgTeam.getString("number");
            if (HRStringUtils.isNotEmpty(number)) {
                orgTeam.put("number", number);
            }
        }
    }

    /**
     * 按选中的结构项目控制组织团队的查询范围
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        if (args.getFieldId().equals("adminorg")){
            // 按选中的结构项目过滤
            args.getSelectFields().add("otclassify.id");
            Date nowDate = HRDateTimeUtils.getNowDate();
            Map<String, Object> extParamsMap = OtherImportUtil.convertExtParamsMap(args.getExtParams());
            Object structProjectId = extParamsMap.get("structproject");
            // If structproject is absent from the ext params, the filter compares otclassify with
            // null.
            QFilter orgFilter = new QFilter("otclassify", "=", structProjectId);
            // 组织是否是启用的
            orgFilter.and(new QFilter("datastatus", "=", "1"));
            // 组织版本是否生效
            orgFilter.and(new QFilter("bsed", "<=", nowDate));
            // 组织版本是否生效
            orgFilter.and(new QFilter("bsled", ">=", nowDate));
            List<QFilter> qFilters = args.arrayToList(args.getFilters());
            qFilters.add(orgFilter);
            args.setFilters(qFilters.toArray(new QFilter[0]));
        }
    }

    /**
     * 若有多个组织，按结构项目匹配
     */
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        if (args.getFieldId().equals("adminorg")) {
            String extParams = args.getExtParams();
            JSONObject extParam = JSONObject.parseObject(extParams);
            // When the ext params have no structproject, getLong returns null and the matcher
            // receives null.
            Long otClassifyId = extParam.getLong("structproject");
            OtherStructImportMatchedUtil.findMatchingOrgData(args, "adminorg", otClassifyId);
        }
    }

    /**
     * 更新导入时设置组织为关联唯一字段
     */
    public void beforeValidate(BeforeValidateEventArgs args) {
        // 判断当前导入的类型
        String opType = args.getBillDatas().get(0).getOpType();
        String mainEntityId = args.getBillDatas().get(0).getMainEntityId();
        // Only the first bill's op type is checked. For updates, adminorg becomes an extra
        // uniqueness key on the main entity, so that role rows are matched within their org. This
        // is the opposite case to the role-member import, which adds its key when the op type is
        // not "update".
        if (StringUtils.equals(opType, "update")) {
            // 设置关联性唯一的字段
            Map<String, String> entityUniqueValMap = Maps.newHashMapWithExpectedSize(3);
            entityUniqueValMap.put(mainEntityId, "adminorg");
            args.setEntityExtUniqueValMap(entityUniqueValMap);
        }
    }

    /**
     * 按新建和更新对数据分组
     */
    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        // 业务主键与业务数据实体对象的映射
        Map<Object, ImportBillData> map = OtherImportUtil.initIdAndbillDataMap(args.getImportBillDatas());
        // 分组后的数据
        Map<String, DynamicObject[]> newMap = new HashMap<>();
        // 分拣新建和更新数据
        Map<String, List<DynamicObject>> tempMap = new HashMap<>();
        Map<String, DynamicObject[]> dynamicObjects = args.getDynamicObjects();
        // 设定整理业务数据对象和新建/更新数据实体映射
        for (final Map.Entry<String, DynamicObject[]> entry : dynamicObjects.entrySet()) {
            DynamicObject[] dys = entry.getValue();
            for (DynamicObject dy : dys) {
                // 根据业务主键获取业务数据对象
                final ImportBillData billData = map.get(dy.getPkValue());
                // 默认设置当前时间
                dy.set("startdate", HRDateTimeUtils.getNowDate());

                // Rows with any other op type are left out of both groups and are not submitted.
                if ("new".equalsIgnoreCase(billData.getOpType())) {
                    List<DynamicObject> newdys = tempMap.computeIfAbsent("new", val -> new LinkedList<>());
                    newdys.add(dy);
                } else if ("update".equalsIgnoreCase(billData.getOpType())) {
                    List<DynamicObject> updatedys = tempMap.computeIfAbsent("update", val -> new LinkedList<>());
                    updatedys.add(dy);
                }
            }
        }
        // 转换为map映射
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = tempMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            // Lists exist only once a row has been added, so this check only guards against empty
            // entries.
            if (next == null || next.getValue() == null || next.getValue().size() <= 0) {
                continue;
            }
            List<DynamicObject> values = next.getValue();
            newMap.put(next.getKey(), values.toArray(new DynamicObject[0]));
        }
        // 设置新建分组和更新分组
        args.setDynamicObjects(newMap);
    }

    /**
     * 根据分组选择对应的操作
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // 提交操作代码
        Map<String, String> submitOPs = args.getSubmitOPs();
        // The group names are the "new" and "update" keys built in afterConvertDynamicObjects. Any
        // other group keeps its default operation, and an empty submit map would make
        // findFirst().get() throw.
        switch (args.getGroupName()) {
            case "new":
                // 新增走导入保存
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "importsave");
                break;
            case "update":
                // 更新走变更导入
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "changeimport");
                break;
            default:
                break;
        }
    }

}
