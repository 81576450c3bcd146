/*
 * Lists the fields of an entity, named by the paramEntityName custom parameter, so one can be
 * chosen, without querying any table. The data provider reads the onlyDate, mustDB and
 * fieldEntityType parameters into fields on each getData call. It joins the list's QFilters into
 * one expression, and parsePropertySub turns the entity's properties into number, name and entity
 * maps. filterProp applies the search expression in memory through an Algo DataSet. getData then
 * pages the result into haos_staff_choosefield rows whose id is "number|entity".
 */
package kd.hr.haos.formplugin.web.staff.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public final class StaffChooseFieldList extends AbstractListPlugin {

    private static final String RETURNDATA_FIELD_NUMBER = "field_number";
    private static final String RETURNDATA_FIELD_NAME = "field_name";
    private static final String RETURNDATA_FIELD_ENTITY = "field_entity";
    /**
     * The four settings below are set by ChooseFieldProviderImpl.getData before parsing and read
     * by listResultSub, so they hold the values of the latest call.
     */
    private boolean onlyDate;
    private String paramEntityName;
    private boolean mustDB;
    private String fieldEntityType;

    @Override
    public void initialize() {
        super.initialize();
        BillList bList = (BillList) this.getControl("billlistap");
        // Binds the list control to the haos_staff_choosefield form so that rows built by the
        // provider match its columns.
        bList.setBillFormId("haos_staff_choosefield");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ChooseFieldProviderImpl());
    }
    
    /**
     * 解析实体属性，并按过滤条件过滤
     */
    private List<Map<String,String>> parsePropertySub(IDataEntityType entityType, String filter) {
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        // An entity with no properties yields an empty list, and getData then returns an empty
        // page.
        if ((propertyCollection == null) || (propertyCollection.isEmpty())) {
            return Collections.emptyList();
        }
        List<Map<String,String>> resultList = listResultSub(propertyCollection);

        // 前端过滤条件 添加页面检索过滤，通过内存加filter
        if (null != filter && !"1=1".equals(filter)) {
            filterProp(resultList, filter);
        }

        return resultList;
    }

    private List<Map<String, String>> listResultSub(DataEntityPropertyCollection propertyCollection) {
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(propertyCollection.size());
        for (IDataEntityProperty property : propertyCollection) {
            // 过滤非DB属性
            if (this.mustDB && HRStringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            String propNumber = property.getName();
            String propName;
            // 字段显示名称为空时用属性名称代替
            if ((property.getDisplayName() != null) &&
                HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue())) {
                propName = property.getDisplayName().getLocaleValue();
            } else {
                propName = propNumber;
            }

            // In date mode only DateTimeProp fields outside the fixed name list are kept, each
            // with entity "Date". Other property kinds and the nested step are skipped.
            if (this.onlyDate) {
                if ((property instanceof DateTimeProp) && (!Arrays
                    .asList("firstbsed", "bred", "brled", "brfd", "bsed", "bsled", "changebsed").contains(propNumber))) {
                    Map<String, String> propertyMap = Maps.newHashMapWithExpectedSize(2);
                    propertyMap.put(RETURNDATA_FIELD_NUMBER, propNumber);
                    propertyMap.put(RETURNDATA_FIELD_NAME, propName);
                    propertyMap.put(RETURNDATA_FIELD_ENTITY, "Date");
                    resultList.add(propertyMap);
                }
            } else if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                // 获取基础资料属性对应实体类型
                String baseEntityId = basedataProp.getBaseEntityId();
                DataEntityPropertyCollection props =
                    (basedataProp.getDynamicComplexPropertyType()).getProperties();
                Map<String, String> propertyMap = Maps.newHashMapWithExpectedSize(2);
                // The property itself is listed when no entity type is requested or its referenced
                // entity matches the requested one.
                if (HRStringUtils.isEmpty(fieldEntityType) || (HRStringUtils.equals(baseEntityId, fieldEntityType))) {
                    propertyMap.put(RETURNDATA_FIELD_NUMBER, propNumber);
                    propertyMap.put(RETURNDATA_FIELD_NAME, propName);
                    propertyMap.put(RETURNDATA_FIELD_ENTITY, baseEntityId);
                    resultList.add(propertyMap);
                }

                // Goes one level into the referenced entity and lists only its own base-data
                // properties.
                List<IDataEntityProperty> properties = props.stream()
                    .filter(it -> it instanceof BasedataProp)
                    .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(properties)) {
                    List<Map<String, String>> subResult = new ArrayList<>(properties.size());
                    for (IDataEntityProperty iDataEntityProperty : properties) {
                        String subProp = iDataEntityProperty.getName();
                        // As above, a nested property without a display name shows its name.
                        String subPropName = iDataEntityProperty.getDisplayName() != null
                            && HRStringUtils.isNotEmpty(iDataEntityProperty.getDisplayName().getLocaleValue())
                            ? iDataEntityProperty.getDisplayName().getLocaleValue() : subProp;
                        String subBaseEntityId = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
                        
                        // When an entity type is requested, nested entries must match it. This
                        // holds even when the parent was not listed.
                        if (HRStringUtils.isNotEmpty(fieldEntityType)) {
                            if (!HRStringUtils.equals(subBaseEntityId, fieldEntityType)) {
                                continue;
                            }
                        }
                        propertyMap = Maps.newHashMapWithExpectedSize(2);
                        // For example, property "org" named "Org" whose entity has base-data
                        // "parent" named "Parent" gives number "org.parent" and name "Org.Parent".
                        propertyMap.put(RETURNDATA_FIELD_NUMBER, propNumber + "." + subProp);
                        propertyMap.put(RETURNDATA_FIELD_NAME, propName + "." + subPropName);
                        propertyMap.put(RETURNDATA_FIELD_ENTITY, subBaseEntityId);
                        subResult.add(propertyMap);
                    }
                    resultList.addAll(subResult);
                }
            }
        }
        return resultList;
    }
    
    

    /**
     * Loads the list into a three-column DataSet, evaluates the filter text on it, and replaces
     * the caller's list contents in place with the matching rows.
     */
    private void filterProp(List<Map<String, String>> result, String filter) {
        Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
        // 数据集schema
        List<Field> schemaFields = new ArrayList<Field>(2);
        schemaFields.add(new Field("number", DataType.StringType));
        schemaFields.add(new Field("name", DataType.StringType));
        schemaFields.add(new Field("entity", DataType.StringType));
        // 数据元数据记录
        RowMeta rowMeta = new RowMeta(schemaFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        // 封装数据
        for (Map<String, String> map : result) {
            builder.append(new Object[] {map.get(RETURNDATA_FIELD_NUMBER), map.get(RETURNDATA_FIELD_NAME), map.get(RETURNDATA_FIELD_ENTITY)});
        }
        // The expression comes from QFilter.toString. Its ftlike operators are rewritten to like
        // before DataSet.filter evaluates it.
        filter = filter.replace("ftlike", "like");
        // try-with-resources closes the filtered DataSet even if reading a row fails.
        try (DataSet dataset = builder.build().filter(filter);) {
            // The list is cleared only after the filtered DataSet has been built from its
            // contents.
            result.clear();
            for (Row row : dataset) {
                String number = row.getString("number");
                String name = row.getString("name");
                String entity = row.getString("entity");
                Map<String, String> map = new HashMap<>(3);
                map.put(RETURNDATA_FIELD_ENTITY, entity);
                map.put(RETURNDATA_FIELD_NUMBER, number);
                map.put(RETURNDATA_FIELD_NAME, name);
                result.add(map);
            }
        }
    }

    class ChooseFieldProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Parameters are read fresh on every page request, before parsePropertySub uses the
            // fields.
            StaffChooseFieldList.this.paramEntityName = (String) StaffChooseFieldList.this.getView()
                .getFormShowParameter()
                .getCustomParam("paramEntityName");
            StaffChooseFieldList.this.onlyDate =
                HRStringUtils
                    .equals((String) StaffChooseFieldList.this.getView().getFormShowParameter().getCustomParam("onlyDate"),
                            "1");
            StaffChooseFieldList.this.mustDB = HRStringUtils
                .equals((String) StaffChooseFieldList.this.getView().getFormShowParameter().getCustomParam("mustDB"), "1");
            StaffChooseFieldList.this.fieldEntityType = (String) StaffChooseFieldList.this.getView().getFormShowParameter()
                .getCustomParam("fieldEntityType");

            DynamicObjectCollection col =
                new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("haos_staff_choosefield"), null);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(paramEntityName);

            List<QFilter> filters = this.getQFilters();
            StringBuilder filterStr = new StringBuilder("1=1");
            // Each QFilter is appended with " and ". For example, one filter gives "1=1 and
            // <filter text>".
            if (filters.size() > 0) {
                filters.forEach(it -> filterStr.append(" and ").append(it.toString()));
            }
            List<Map<String, String>> propertyMapInEntity =
                StaffChooseFieldList.this.parsePropertySub(mainEntityType, filterStr.toString());
            // With no matching fields, an empty collection is returned and the query result is
            // left unset.
            if (propertyMapInEntity.size() <= 0) {
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("haos_staff_choosefield"), null);
            }
            int index = 0;
            for (Map<String, String> propMap : propertyMapInEntity) {

                String fieldEntity = propMap.get(StaffChooseFieldList.RETURNDATA_FIELD_ENTITY);
                String fieldNumber = propMap.get(StaffChooseFieldList.RETURNDATA_FIELD_NUMBER);
                String fieldName = propMap.get(StaffChooseFieldList.RETURNDATA_FIELD_NAME);

                DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("haos_staff_choosefield");
                // The id joins number and entity with "|" so that the same field number under
                // different entities stays distinct.
                dObj.set("id", fieldNumber + "|" + fieldEntity);
                dObj.set("number", fieldNumber);
                dObj.set("name", fieldName);

                // 分页过滤
                if (index >= start && index < (start + limit)) {
                    col.add(dObj);
                }
                index++;
            }
            this.getQueryResult().setDataCount(propertyMapInEntity.size());
            this.getQueryResult().setCollection(col);
            return col;
        }
    }
}
