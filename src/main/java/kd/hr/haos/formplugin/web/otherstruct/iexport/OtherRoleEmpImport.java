/*
 * Handles the import of people assigned to custom roles (haos_othrole) by hooking into the import
 * pipeline's events. Lookups for adminorg and otherrole are limited to the struct project passed
 * as "structproject" in the ext params, and role candidates are deduplicated by number. Once each
 * row's adminorg is known, afterF7Matched keeps the role whose org has the same number as the
 * row's org. After conversion, rows still pointing at a role of another org are switched to the
 * same-numbered role under their own org and grouped into "new" and "update". Finally, blank end
 * dates are filled and the save runs as "importsave".
 */
package kd.hr.haos.formplugin.web.otherstruct.iexport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.util.OtherStructImportMatchedUtil;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.haos.formplugin.web.otherstruct.iexport.util.OtherImportUtil;
import kd.hr.haos.formplugin.web.otherstruct.iexport.validator.OtherRoleEmpImportOrgValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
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
 * 自定义角色人员导入
 */
public class OtherRoleEmpImport extends OtherImportBase implements OthStructConstants {
    private static final Log LOGGER = LogFactory.getLog(OtherRoleEmpImport.class);

    /**
     * 处理组织团队编号
     */
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        // 获取当前导入数据对象
        ImportBillData importBillData = args.getData();
        String exParams = args.getExtParams();
        // Without the bill data, its main entity id or the ext params, the hook only logs and
        // leaves the row unchanged.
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

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // Replaces the framework's fill-in legality check with the org validator for every row of
        // this import.
        args.setValidator(ValidatorEnum.FILL_IN_LEGAL_VALIDATOR, new OtherRoleEmpImportOrgValidator());
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // The base class handles the result first, so the clearing and deduplication below work on
        // what it left.
        super.afterQueryRefBd(args);
        String baseDataName = args.getBaseDataName();
        // 非导入调用时不返回角色
        if (!args.isImportInvoke() && "haos_othrole".equals(baseDataName)) {
            // 清空查询结果
            args.setDatas(null);
            return;
        }

        // For import calls the role candidates are kept in their original order and only the first
        // object per number stays. For example, numbers [R1, R1, R2] become [R1, R2]. The HashSet
        // also accepts one null number, so only the first role without a number survives.
        if("haos_othrole".equals(baseDataName)){
            final DynamicObject[] datas = args.getDatas();
            if (datas != null && datas.length > 0) {
                // 按编码去重，同一编码只保留第一个
                List<DynamicObject> newDatas = new ArrayList<>(datas.length);
                Set<String> numbers = new HashSet<>(datas.length);
                for (DynamicObject data : datas) {
                    String number = data.getString("number");
                    if (numbers.add(number)) {
                        newDatas.add(data);
                    }
                }
                args.setDatas(newDatas.toArray(new DynamicObject[0]));
            }
        }
    }

    public void beforeValidate(BeforeValidateEventArgs args) {
        // 判断当前导入的类型
        String opType = args.getBillDatas().get(0).getOpType();
        // Only the first bill's op type is read, so every row is treated the way the first one is.
        // For anything other than "update", the adminorg and otherrole pair becomes an extra
        // uniqueness key on the main entity.
        if (!StringUtils.equals(opType, "update")) {
            // 设置关联性唯一的字段
            String mainEntityId = args.getBillDatas().get(0).getMainEntityId();
            Map<String, String> entityUniqueValMap = Maps.newHashMapWithExpectedSize(3);
            entityUniqueValMap.put(mainEntityId, "adminorg,otherrole");
            args.setEntityExtUniqueValMap(entityUniqueValMap);
        }
    }

    /**
     * 按选中的结构项目控制组织团队和自定义角色的查询范围
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Org candidates must belong to the chosen struct project, have datastatus 1 and have a
        // version valid today (bsed ≤ now ≤ bsled). If structproject is absent, the filter
        // compares otclassify with null. The added otclassify.id field makes the project id
        // available on the loaded orgs.
        if (args.getFieldId().equals("adminorg")){
            // 按选中的结构项目过滤
            args.getSelectFields().add("otclassify.id");
            Date nowDate = HRDateTimeUtils.getNowDate();
            Map<String, Object> extParamsMap = OtherImportUtil.convertExtParamsMap(args.getExtParams());
            Object structProjectId = extParamsMap.get("structproject");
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
        }else if (args.getFieldId().equals("otherrole")){
            // 按选中的结构项目过滤
            Map<String, Object> extParamsMap = OtherImportUtil.convertExtParamsMap(args.getExtParams());
            Object structProjectId = extParamsMap.get("structproject");
            // Roles are filtered through their own org's project, because a role has no project
            // field of its own in this query.
            QFilter orgFilter = new QFilter("adminorg.otclassify", "=", structProjectId);
            List<QFilter> qFilters = args.arrayToList(args.getFilters());
            qFilters.add(orgFilter);
            args.setFilters(qFilters.toArray(new QFilter[0]));
        }

    }

    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        if (args.getFieldId().equals("adminorg")) {
            // 若有多个组织，按结构项目匹配
            String extParams = args.getExtParams();
            JSONObject extParam = JSONObject.parseObject(extParams);
            // getLong yields null when the ext params have no structproject, and that null is
            // passed on to the matcher.
            Long otClassifyId = extParam.getLong("structproject");
            OtherStructImportMatchedUtil.findMatchingOrgData(args, "adminorg", otClassifyId);
        } else if (args.getFieldId().equals("otherrole")) {
            // The parsed row must carry adminorg.number. The first candidate whose org has that
            // number becomes the only match, and if none matches the candidate list stays as it
            // was.
            if (args.getBaseDataDys() == null) {
                return;
            }
            JSONObject data = args.getData();
            JSONObject adminOrg = data.getJSONObject("adminorg");
            String orgNumber = adminOrg.getString("number");
            for (DynamicObject baseData : args.getBaseDataDys()) {
                DynamicObject org = baseData.getDynamicObject("adminorg");
                if (orgNumber.equals(org.getString("number"))) {
                    // 设置成当前的查询数据
                    args.setBaseDataDys(Collections.singletonList(baseData));
                    return;
                }
            }
        }
    }

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        // 业务主键与业务数据实体对象的映射
        Map<Object, ImportBillData> map = OtherImportUtil.initIdAndbillDataMap(args.getImportBillDatas());
        // 分组后的数据
        Map<String, DynamicObject[]> newMap = new HashMap<>();
        // 分拣新建和更新数据
        Map<String, List<DynamicObject>> tempMap = new HashMap<>();
        Map<String, DynamicObject[]> dynamicObjects = args.getDynamicObjects();
        // 自定义角色调整到所填组织下的自定义角色
        Set<String> roleNumbers = new HashSet<>(map.size());
        // The first pass only collects the numbers of roles whose org id differs from the row's
        // org, so that a single query can fetch every role with those numbers.
        for (final Map.Entry<String, DynamicObject[]> entry : dynamicObjects.entrySet()) {
            DynamicObject[] dys = entry.getValue();
            for (DynamicObject dy : dys) {
                final DynamicObject othRole = dy.getDynamicObject("otherrole");
                final DynamicObject orgteam = dy.getDynamicObject("adminorg");
                if (!HRObjectUtils.isEmpty(othRole) && !HRObjectUtils.isEmpty(orgteam)
                        && othRole.getLong("adminorg.id") != orgteam.getLong("id")) {
                    roleNumbers.add(othRole.getString("number"));
                }
            }
        }

        // Returns null when no row needed a different role or when none was found, and the
        // remapping step is then skipped.
        final Map<String, DynamicObject> orgRoleMap = this.getRealOrgRoleMap(roleNumbers);

        // 设定整理业务数据对象和新建/更新数据实体映射
        for (final Map.Entry<String, DynamicObject[]> entry : dynamicObjects.entrySet()) {
            DynamicObject[] dys = entry.getValue();
            for (DynamicObject dy : dys) {
                // 根据业务主键获取业务数据对象
                final ImportBillData billData = map.get(dy.getPkValue());
                if (orgRoleMap != null) {
                    final DynamicObject othRole = dy.getDynamicObject("otherrole");
                    final DynamicObject orgteam = dy.getDynamicObject("adminorg");
                    if (!HRObjectUtils.isEmpty(othRole) && !HRObjectUtils.isEmpty(orgteam)
                        && othRole.getLong("adminorg.id") != orgteam.getLong("id")) {
                        // The key is built the same way as in getRealOrgRoleMap. For example, org
                        // 100 with role R01 looks up "100_R01". If that org has no active role
                        // with this number, the originally matched role is kept.
                        final DynamicObject roleDy = orgRoleMap.get(orgteam.getLong("id") + "_" + othRole.getString("number"));
                        if (roleDy != null) {
                            dy.set("otherrole", roleDy);
                        }
                    }
                }

                // Rows whose op type is neither "new" nor "update" go into neither list, so they
                // are dropped from the result.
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
            // Lists are created only when a row is added, so this guard only protects against
            // empty entries.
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
	 * Loads active roles (businessstatus 1) that have any of the given numbers and indexes them by
	 * "orgId_number". Returns null rather than an empty map when there are no numbers or no roles,
	 * and if two roles share the same org and number, the later one wins.
	 */
	private Map<String, DynamicObject> getRealOrgRoleMap(Set<String> roleNumbers) {
		Map<String, DynamicObject> orgRoleMap = null;
		if (roleNumbers.size() > 0) {
		    final QFilter filter = new QFilter("number", "in", roleNumbers).and(new QFilter("businessstatus", "=", "1"));
		    DynamicObject[] roleDys = BusinessDataServiceHelper.load("haos_othrole", "number,name,adminorg", new QFilter[] { filter } );
		    if (roleDys != null && roleDys.length > 0) {
		        orgRoleMap = new HashMap<>(roleDys.length);
		        for (final DynamicObject role : roleDys) {
		            // getLong returns a primitive long here, which is boxed before being joined
		            // into the key.
		            final Long orgId = role.getLong("adminorg.id");
		            orgRoleMap.put(orgId + "_" + role.getString("number"), role);
                }
            }
        }
		return orgRoleMap;
	}

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // 提交的单据
        DynamicObject[] orgDys = args.getDynamicObjects();
        // 获取2999-12-31
        final Date date = AdaptHisUtil.getDate2999(null);
        // Only a missing end date is filled, and a value taken from the file is kept.
        for (DynamicObject orgDy : orgDys) {
            final Date endDate = orgDy.getDate("enddate");
            if (endDate == null){
                orgDy.set("enddate", date);
            }
        }
        Map<String, String> submitOPs = args.getSubmitOPs();
        // Whatever the group, the operation under the submit map's first key becomes "importsave".
        // If the map is empty, findFirst().get() throws NoSuchElementException.
        submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "importsave");
    }

}
