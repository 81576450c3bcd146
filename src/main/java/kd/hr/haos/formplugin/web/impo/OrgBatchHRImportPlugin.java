/*
 * Drives batch import of administrative organisations. Reference lookups for the parent
 * organisation and collaboration team are filtered, and loading is limited to one otclassify
 * value. Rows under confirmchange are split so that disabling changes go to a separate disableorg
 * operation. Before the save operation, each row gets its index marked or reset and its belonging
 * company set, and its collaboration-relation entries are merged with the stored relations matched
 * by boid. After the import, pending change messages are handled. Subclasses can change parentKey
 * and getOrgOtClassifyId.
 */
package kd.hr.haos.formplugin.web.impo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgCoopRelRepository;
import kd.hr.haos.business.domain.org.service.AdminChangeMsgService;
import kd.hr.haos.business.util.BaseDataUtils;
import kd.hr.haos.business.util.PropertyGetUtils;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class OrgBatchHRImportPlugin implements HRImportPlugin {

    protected static final Log LOGGER = LogFactory.getLog(OrgBatchHRImportPlugin.class);

    /**
     * The parent field name handed to setImportIndex at the end of setOtherOrgDyValue; subclasses
     * may point it at another field.
     */
    protected String parentKey = "parentorg";

    /**
     * Added as an otclassify filter in beforeLoadEntity, so only organisations of this
     * classification are loaded; subclasses override it for other kinds.
     */
    protected long getOrgOtClassifyId() {
        return AdminOrgDetailConstants.OTCLASSIFY_1010;
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Outside an actual import, for example when the template is filled, parentorg lookups are
        // forced to match nothing.
        if (!args.isImportInvoke()) {
            String fieldId = args.getFieldId();
            if ("parentorg".equals(fieldId)) {
                List<QFilter> list = args.arrayToList(args.getFilters());
                // The condition "1" <> 1 can never hold, so the lookup returns no rows.
                QFilter filter = new QFilter("1", "<>", 1);
                list.add(filter);
                args.setFilters(list.toArray(new QFilter[0]));
            }
        }else{
            // During import, the enable, bsed and bsled conditions are stripped at any nesting
            // depth. Virtual organisations are still excluded afterwards.
            if ("parentorg".equals(args.getFieldId())) {
                List<QFilter> list = args.arrayToList(args.getFilters());
                removeQFilterByProperty(list, "enable");
                removeQFilterByProperty(list, "bsed");
                removeQFilterByProperty(list, "bsled");
                list.add(new QFilter("isvirtualorg", "=", "0"));
                args.setFilters(list.toArray(new QFilter[0]));
            } else if ("cooporgteam".equals(args.getFieldId())) {
                List<QFilter> list = args.arrayToList(args.getFilters());
                list.add(new QFilter("isvirtualorg", "=", "0"));
                args.setFilters(list.toArray(new QFilter[0]));
            }
        }

    }

    /**
     * Drops every top-level filter on the property. For the filters kept, it searches their nested
     * filters recursively, so a match at any depth is reached.
     */
    protected void removeQFilterByProperty(List<QFilter> qFilters, String property){
        Iterator<QFilter> iterator = qFilters.iterator();
        while(iterator.hasNext())
        {
            QFilter next = iterator.next();
            if(property.equals(next.getProperty())){
                iterator.remove();
            }else{
                removeQFilterNestByProperty(next.getNests(true), property);
            }
        }
    }

    /**
     * Walks nested filters depth first. A nest whose filter is on the property is removed through
     * its own remove call; otherwise that filter's nests are searched in turn.
     */
    protected void removeQFilterNestByProperty(List<QFilter.QFilterNest> nests, String property){

        for(QFilter.QFilterNest next : nests)
        {
            QFilter filter = next.getFilter();
            if(property.equals(filter.getProperty())){
                next.remove();
            }else{
                removeQFilterNestByProperty(filter.getNests(true), property);
            }
        }
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        // The framework may hand over null, so a one-slot list is created before the
        // classification filter is appended.
        List<QFilter> commonFilters = args.getCommonFilters();
        if (commonFilters == null) {
            commonFilters = Lists.newArrayListWithExpectedSize(1);
        }
        commonFilters.add(new QFilter("otclassify", "=", getOrgOtClassifyId()));
        args.setCommonFilters(commonFilters);
    }

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        Map<String, DynamicObject[]> opToDysMap = args.getDynamicObjects();
        // 明确禁用操作-->禁用组织
        DynamicObject[] dyArray = opToDysMap.get("confirmchange");
        // When no rows use confirmchange, the map is left untouched.
        if (dyArray != null) {
            List<DynamicObject> changeDys = Lists.newArrayListWithExpectedSize(dyArray.length);
            List<DynamicObject> disableDys = Lists.newArrayListWithExpectedSize(dyArray.length);
            // All change scenes are loaded once into a map by id, so each row is resolved without
            // its own query.
            Map<Long, DynamicObject> changeSceneMap = BaseDataUtils.getBaseDataMap("haos_changescene");
            for (DynamicObject orgDy : dyArray) {

                DynamicProperty changeSceneProperty = orgDy.getDynamicObjectType().getProperty("changescene");
                // Stays 0 when the entity has no changescene property or the scene id is not in
                // the map, and such rows count as ordinary changes.
                long changeTypeId = 0;
                if (changeSceneProperty != null) {
                    long changeSceneId = orgDy.getLong("changescene.id");
                    DynamicObject changeScene = changeSceneMap.get(changeSceneId);
                    if (changeScene != null) {
                        changeTypeId = changeScene.getLong("orgchangetype.id");
                    }
                }
                // Example: a row whose scene has an orgchangetype id equal to CHANGE_TYPE_DISABLE
                // goes to disableDys; any other id, including 0, goes to changeDys.
                if (AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(changeTypeId)) {
                    disableDys.add(orgDy);
                } else {
                    changeDys.add(orgDy);
                }
            }
            // The original array is removed first and each group is put back only when non-empty,
            // so a group with no rows leaves no key in the map.
            opToDysMap.remove("confirmchange");
            if (!changeDys.isEmpty()) {
                opToDysMap.put("confirmchange",changeDys.toArray(new DynamicObject[0]));
            }
            if (!disableDys.isEmpty()) {
                opToDysMap.put("disableorg",disableDys.toArray(new DynamicObject[0]));
            }

        }

    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        LOGGER.info("OrgBatchHRImportPlugin.beforeCallOperation.importBillDataList.length:{}", args.getDynamicObjects().length);
        // Entries are paired with getImportBillDatas by position, so both must have the same
        // length and order; a shorter data list throws IndexOutOfBoundsException.
        DynamicObject[] orgDys = args.getDynamicObjects();
        List<ImportBillData> importBillData = args.getImportBillDatas();
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(orgDys.length);
        for (int index = 0; index < orgDys.length; index++) {
            DynamicObject orgDy = orgDys[index];
            ImportBillData importData = importBillData.get(index);
            String mainEntityId = importData.getMainEntityId();
            JSONObject dataJson = importData.getData().getJSONObject(mainEntityId);
            String indexStr = dataJson.getString("index");
            long boId = orgDy.getLong("boid");
            // 有传报表展示顺序
            if (HRStringUtils.isNotEmpty(indexStr)) {
                // 设置脏标记
                DataEntityState dataEntityState = orgDy.getDataEntityState();
                // Only the index field is flagged as changed when a value was supplied. If the
                // entity type has no index property, nothing is flagged.
                DynamicProperty indexProperty = orgDy.getDynamicObjectType().getProperty("index");
                if (indexProperty != null) {
                    dataEntityState.setBizChanged(indexProperty.getOrdinal(), true);
                }
            } else if (importData.getOpType().equals("new")) {
                // 若是新增，置为0
                orgDy.set("index", 0);
            }

            // Every row's boid is collected, whatever its index handling, for the single relation
            // query in setOtherOrgDyValue.
            orgIds.add(boId);
        }
        setOtherOrgDyValue(orgDys, orgIds);
        args.setDynamicObjects(orgDys);
    }


    /**
     * For each entry whose coopreltype id has a stored relation, the stored relation's id is
     * copied into cooprelid. Entries with types not stored keep their current value.
     */
    private void fillOtherCoopRelId(Map<Long, DynamicObject> dbCoopTypeMap, DynamicObjectCollection coopRelEntryEntity) {
        for (DynamicObject coopRelEntry : coopRelEntryEntity) {
            long coopTypeId = PropertyGetUtils.getDyBdPropId(coopRelEntry, "coopreltype.id");
            if (dbCoopTypeMap.containsKey(coopTypeId)) {
                DynamicObject dbCoopRelDyn = dbCoopTypeMap.get(coopTypeId);
                coopRelEntry.set("cooprelid", dbCoopRelDyn.get("id"));
            }
        }
    }

    /**
     * Loads the current stored collaboration relations of all given organisations in one call and
     * groups them by org id, then by coopreltype id. Each row then gets its belonging company and
     * the merged entries. Finally, setImportIndex runs over all rows using parentKey.
     */
    protected void setOtherOrgDyValue(DynamicObject[] orgDys, Set<Long> orgIds) {
        DynamicObject[] orgRelDys = OrgCoopRelRepository.getInstance().queryOriginalCurrentCoopRelDys(orgIds);
        Map<Long, Map<Long, DynamicObject>> dbOrgIdToRelMap = Maps.newHashMapWithExpectedSize(orgRelDys.length);
        // 数据库的协作关系 以组织为维度 以类型为键
        for (DynamicObject orgRelDy : orgRelDys) {
            long orgId = orgRelDy.getLong("org.id");
            // getOrDefault followed by put stores a new inner map on first use. A later relation
            // with the same org and type replaces the earlier one.
            Map<Long, DynamicObject> coopTypeMap = dbOrgIdToRelMap.getOrDefault(orgId, new HashMap<>());
            long coopTypeId = PropertyGetUtils.getDyBdPropId(orgRelDy, "coopreltype.id");
            coopTypeMap.put(coopTypeId, orgRelDy);
            dbOrgIdToRelMap.put(orgId, coopTypeMap);
        }
        for (DynamicObject orgDy : orgDys) {
            // This runs before the emptiness check below, so rows without stored relations still
            // get their belonging company.
            new AdminOrgDetailHelper().setBelongCompany(orgDy);
            long orgId = orgDy.getLong("boid");
            Map<Long, DynamicObject> dbCoopTypeMap = dbOrgIdToRelMap.get(orgId);
            // 数据库中无协作关系的组织不处理
            if (CollectionUtils.isEmpty(dbCoopTypeMap)) {
                continue;
            }

            // Entity types without the cooprelentryentity collection skip the merge entirely.
            DynamicProperty property = orgDy.getDynamicObjectType().getProperty("cooprelentryentity");
            if (property != null) {
                DynamicObjectCollection coopRelEntryEntity = orgDy.getDynamicObjectCollection("cooprelentryentity");
                // 补齐下级成员协作关系
                fillSubCoopRel(dbCoopTypeMap, coopRelEntryEntity);

                // This runs after fillSubCoopRel, so the entry added there also takes its
                // cooprelid from the matching stored relation.
                fillOtherCoopRelId(dbCoopTypeMap, coopRelEntryEntity);
                orgDy.set("cooprelentryentity", coopRelEntryEntity);
            }

        }
        // 设置导入时index值
        new AdminOrgDetailHelper().setImportIndex(orgDys, parentKey);
    }

    /**
     * Looks up the stored relation keyed COOPREL_TYPE_SUBORDINATION and appends one new entry
     * that copies its coopreltype, cooporgteam and id. Nothing is added when no such relation is
     * stored.
     */
    private void fillSubCoopRel(Map<Long, DynamicObject> dbCoopTypeMap, DynamicObjectCollection coopRelEntryEntity) {

        DynamicObject subCoopRel = dbCoopTypeMap.get(AdminOrgDetailConstants.COOPREL_TYPE_SUBORDINATION);
        // 不存在下级成员协作关系时不处理
        if (subCoopRel == null) {
            return;
        }
        DynamicObjectType entityDynamicObjectType = coopRelEntryEntity.getDynamicObjectType();
        DynamicObject orgRelEntry = new DynamicObject(entityDynamicObjectType);
        Object coopOrgTeam = subCoopRel.get("cooporgteam");
        orgRelEntry.set("coopreltype", subCoopRel.get("coopreltype"));
        orgRelEntry.set("cooporgteam", coopOrgTeam);
        orgRelEntry.set("cooprelid", subCoopRel.get("id"));
        coopRelEntryEntity.add(orgRelEntry);
    }

    @Override
    public void afterImportComplete(AfterImportCompleteArgs args) {

        // Runs once after the whole import completes, not once per row.
        AdminChangeMsgService service = new AdminChangeMsgService();
        service.handleChangeMsg();
    }

}
