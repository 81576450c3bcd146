/*
 * Fills the charge-person transfer log list with a readable operation text for each row, and
 * narrows the list to the administrative organizations passed in through the show parameter
 * adminOrgIds. The filter defaults and the first list filter both read that JSON list, and they
 * share one page-cache flag so the organization restriction is applied only once per page. Before
 * each page is packaged, getLogContent batch-queries the log entries, the charge-person log
 * employees, the position-organization relations and the entity metadata. It builds one string per
 * row id and keeps it in contentMap, which packageData then reads for every cell of the operatelog
 * column.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 负责人调动日志 - 列表
 */
public final class ChargePersonLogListPlugin extends AbstractListPlugin implements HAOSChargePersonConstants {

    /**
     * Page-cache key, also stored as its own value, used as a once-only flag: after anything is
     * stored under it, neither filterContainerInit nor setFilter applies the adminOrgIds
     * restriction again.
     */
    private static final String SECOND_INIT = "secondInit";

    /**
     * Maps row id to formatted log text for the page being packaged. beforePackageData replaces it
     * only when the page data is non-empty, and packageData reads it for every cell.
     */
    private Map<Long, String> contentMap;

    /**
     * 设置过滤面板的默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The cast expects the creator.name filter column to be a CommonBaseDataFilterColumn.
        CommonBaseDataFilterColumn argsFilterColumn = (CommonBaseDataFilterColumn) args.getFilterColumn("creator.name");
        argsFilterColumn.setConstantDefaultValue("103");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adminOrgIdStr = (String) formShowParameter.getCustomParam("adminOrgIds");
        // Empty until a default or a filter has been applied from adminOrgIds on this page.
        String secondInit = this.getPageCache().get(SECOND_INIT);

        if (HRStringUtils.isNotEmpty(adminOrgIdStr) && HRStringUtils.isEmpty(secondInit)) {
            List<FilterColumn> orgFilterColumn =  args.getCommonFilterColumns();
            for (FilterColumn filterColumn : orgFilterColumn) {
                if (HRStringUtils.equals(filterColumn.getFieldName(), "adminorg.name")) {
                    // adminOrgIds is a JSON array of id strings, so ["100","200"] becomes the
                    // default values "100" and "200" on the adminorg.name column.
                    List<String> adminOrgIds = JSON.parseArray(adminOrgIdStr, String.class);
                    Object[] ids = adminOrgIds.toArray();
                    filterColumn.setDefaultValues(ids);
                    // The flag is set only when the adminorg.name column was found, so without
                    // that column setFilter still adds its own adminorg.id filter.
                    this.getPageCache().put(SECOND_INIT, SECOND_INIT);
                    break;
                }
            }
        }
    }

    /**
     * 行政组织F7选择过滤
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("adminorg.id".equals(args.getFieldName())) {
            // Both conditions are added together, so the organization picker offers only
            // current-version records whose otclassify matches.
            args.addCustomQFilter(new QFilter("iscurrentversion", QCP.equals, "1"));
            args.addCustomQFilter(new QFilter("otclassify", QCP.equals, 1010L));
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();


        // On an empty page nothing is queried and contentMap keeps its earlier value.
        if (CollectionUtils.isEmpty(pageData)) {
            return;
        }

        contentMap = getLogContent(pageData);
    }


    public void packageData(PackageDataEvent event) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)event.getSource();
        DynamicObject rowData = event.getRowData();
        Long rowId = rowData.getLong("id");
        // The lookup runs for every column, but only an operatelog cell with a non-empty text gets
        // its display value replaced.
        String content = contentMap.get(rowId);
        if ("operatelog".equals(columnDesc.getFieldKey()) && HRStringUtils.isNotEmpty(content)) {
            event.setFormatValue(content);
        }

    }

    public void setFilter(SetFilterEvent event) {
        List<String> selectOrgIds = getSelectOrgIds();
        String secondInit = this.getPageCache().get(SECOND_INIT);
        // Returns when no ids were passed, or when filterContainerInit or an earlier call has
        // already set the flag, so the filter is added at most once.
        if (CollectionUtils.isEmpty(selectOrgIds) || HRStringUtils.isNotEmpty(secondInit)) {
            return;
        }

        // The id strings become Long ids, so ["100","200"] gives {100, 200}. A non-numeric id
        // throws NumberFormatException.
        Set<Long> adminOrgIds = selectOrgIds.stream().map(Long::parseLong).collect(Collectors.toSet());

        event.getCustomQFilters().add(new QFilter("adminorg.id", QCP.in, adminOrgIds));
        this.getPageCache().put(SECOND_INIT, SECOND_INIT);
    }

    /**
     * 记录查看 - 行政组织的id
     */
    public List<String> getSelectOrgIds() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adminOrgIdStr = (String) formShowParameter.getCustomParam("adminOrgIds");

        // An absent or empty parameter gives a new empty list instead of null.
        if (HRStringUtils.isNotEmpty(adminOrgIdStr)) {
            return JSON.parseArray(adminOrgIdStr, String.class);
        }

        return new ArrayList<>();

    }

    /**
     * 批量获取负责人调动日志 - 调动修改明细 & 负责人entry
     *
     * @param pageData 负责人调动日志 - 页面数据
     * @return 拼接而成的字符串
     */
    @SuppressWarnings("unchecked")
    private Map<Long, String> getLogContent(DynamicObjectCollection pageData) {
        // 调动日志的修改明细只有修改记录才有
        Set<Long> modifyDataIdSet = Sets.newHashSetWithExpectedSize(16);
        // Collects every row id on the page for the employee lookup. modifyDataIdSet above keeps
        // only the rows whose operatetype is 2.
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        Date date2999 = AdaptHisUtil.getDate2999(null);
        for (DynamicObject pageDatum : pageData) {
            // 操作类型为修改，才更新日志详情
            if (HRStringUtils.equals(pageDatum.getString("operatetype"), "2")) {
                modifyDataIdSet.add(pageDatum.getLong("id"));
            }

            // Applies only when the row type has effdt. A date equal to the one from
            // AdaptHisUtil.getDate2999 is set to null in the page data itself, so the cell shows
            // blank, and any other date is kept.
            if (pageDatum.getDynamicObjectType().getProperty("effdt") != null) {
                pageDatum.set("effdt", date2999.equals(pageDatum.getDate("effdt")) ? null : pageDatum.getDate("effdt"));
            }

            ids.add(pageDatum.getLong("id"));
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_chargelogentry");
        HRBaseServiceHelper cpServiceHelper = new HRBaseServiceHelper("haos_chargepersonlog");

        QFilter qfilter = new QFilter("id", QCP.in, ids);
        // Reads the employee multi-select collection of every log on the page, keyed by log id,
        // for use in the non-modify branch.
        DynamicObject[] chargeLogInfoArr = cpServiceHelper.query("id, employee", new QFilter[] {qfilter});
        Map<Long, DynamicObjectCollection> chargeLogPersonMap = Arrays.stream(chargeLogInfoArr)
                .collect(Collectors.toMap(chargeLog -> chargeLog.getLong("id"), chargeLog -> chargeLog.getDynamicObjectCollection("employee")));

        QFilter filter = new QFilter("log", QCP.in, modifyDataIdSet);
        // Loads the full haos_chargelogentry objects of the modify rows, so that beforecharge and
        // aftercharge can later be read as nested objects.
        DynamicObject[] modifyDataEntities = helper.loadDynamicObjectArray(filter.toArray());
        Map<Long, List<DynamicObject>> modifyDataMap = Maps.newHashMapWithExpectedSize(modifyDataEntities.length);
        // 行政组织人员关系id的集合
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        // 获取负责人调动 - 调动修改明细
        for (DynamicObject modifyData : modifyDataEntities) {
            long chargePersonLogId = modifyData.getLong("log.id");
            // Both the before and the after relation ids are gathered, so one query can resolve
            // the people on either side.
            long depEmpId = modifyData.getLong("beforecharge.empposorgrel.id");
            long depAfterEmpId = modifyData.getLong("aftercharge.empposorgrel.id");
            depEmpIds.add(depEmpId);
            depEmpIds.add(depAfterEmpId);

            // 获取到字段人员修改详情对应的调动日志 id,用于判断修改被对应调动日志更改过哪些
            // 字段，并和调动修改明细建立连续
            List<DynamicObject> logEntryGroup = modifyDataMap.getOrDefault(chargePersonLogId, new ArrayList<>());
            logEntryGroup.add(modifyData);
            modifyDataMap.put(chargePersonLogId, logEntryGroup);
        }

        // 获取行政组织人员关系ids查询的
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        // Runs one batched hrpi_empposorgrel query for all collected relation ids and indexes the
        // result by id. getModifyLog then looks up each person without issuing further queries.
        DynamicObject[] depEmpInfoArr =
                serviceHelper.query("id, employee,employee.name,employee.empnumber",
                        new QFilter[] {new QFilter("id", QCP.in, depEmpIds)});
        Map<Long, DynamicObject> depEmpInfoMap = Arrays.stream(depEmpInfoArr)
                .collect(Collectors.toMap(depEmp -> depEmp.getLong("id"), depEmp -> depEmp));

        // 获取操作类型枚举值
        MainEntityType logMainEntityType = MetadataServiceHelper.getDataEntityType("haos_chargepersonlog");
        // This operatetype combo property turns the stored operation type into its display text in
        // the non-modify branch.
        IDataEntityProperty property = logMainEntityType.getProperties().stream()
                .filter(prop -> HRStringUtils.equals(prop.getName(), "operatetype"))
                .findFirst().get();
        ComboProp comboProp = (ComboProp)property;
        Map<Long, String> contentMap = new HashMap<>(pageData.size());

        // 获取负责人的属性
        MainEntityType chargeMainEntityType = MetadataServiceHelper.getDataEntityType("haos_chargeperson");
        // Maps property name to property for haos_chargeperson, skipping properties that have no
        // name or no display name. On a duplicate name the later property wins.
        Map<String, IDataEntityProperty> chargePropMap = chargeMainEntityType.getProperties()
                .stream().filter(prop -> HRStringUtils.isNotEmpty(prop.getName())
                        && prop.getDisplayName() != null)
                .collect(Collectors.toMap(IMetadata::getName, prop -> prop, (v1, v2) -> v2));

        // Every row gets an entry, which may be an empty string, for example when a modify row has
        // no matching entries.
        for (DynamicObject data : pageData) {
            StringBuilder logContent = getLogContent(modifyDataMap, depEmpInfoMap, comboProp, chargePropMap, data, chargeLogPersonMap);
            contentMap.put(data.getLong("id"), logContent.toString());
        }

        return contentMap;

    }

    /**
     * Branches on operatetype. Type 2 builds per-field change text. Any other type builds the
     * type's display text, a full-width colon, and the charge persons joined by "、".
     */
    private StringBuilder getLogContent(Map<Long, List<DynamicObject>> modifyDataMap, Map<Long, DynamicObject> depEmpInfoMap, ComboProp comboProp, Map<String, IDataEntityProperty> chargePropMap, DynamicObject data, Map<Long, DynamicObjectCollection> chargeLogPersonMap) {
        String operateType = data.getString("operatetype");

        StringBuilder logContent = new StringBuilder();
        if (HRStringUtils.equals(operateType, "2")) {
            getModifyLog(modifyDataMap, chargePropMap, depEmpInfoMap, data, logContent);
        } else {
            // Each fbasedataid_id in the log's employee collection is used as an hrpi_empposorgrel
            // id. Unlike the batch above, this branch queries once per row.
            DynamicObjectCollection persons = chargeLogPersonMap.get(data.getLong("id"));
            // 负责人在行政组织内的任职
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");

            Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
            depEmpIds.addAll(persons.stream().map(person -> person.getLong("fbasedataid_id")).collect(Collectors.toSet()));

            // The no-delete condition from QFilterHelper is combined with the id filter, so the
            // lookup returns only relations matching both.
            QFilter noDeleteFilter = QFilterHelper.createNoDeleteFilter();
            DynamicObject[] employeesDyns =
                    serviceHelper.query("adminorg.id,employee.id,employee.name,employee.empnumber,startdate,position.id,number",
                            new QFilter[] {new QFilter("id", QCP.in, depEmpIds), noDeleteFilter});
            // 拼接负责人姓名（工号）
            String personInfo = Arrays.stream(employeesDyns)
                    .map(person -> person.getString("employee.name") + "（" + person.getString("employee.empnumber") + "）")
                    .collect(Collectors.joining("、"));

            logContent.append(comboProp.getItemByName(operateType));
            logContent.append("：");
            logContent.append(personInfo);
        }
        return logContent;
    }

    private void getModifyLog(Map<Long, List<DynamicObject>> modifyDataMap, Map<String, IDataEntityProperty> chargePropMap, Map<Long, DynamicObject> depEmpInfoMap, DynamicObject data, StringBuilder logContent) {
        // A row whose id has no modification entries leaves logContent empty.
        List<DynamicObject> modifyDataList = modifyDataMap.get(data.getLong("id"));
        if (modifyDataList == null) {
            return;
        }

        for (DynamicObject modifyData : modifyDataList) {
            DynamicObject beforeCharge = modifyData.getDynamicObject("beforecharge");
            String modifyFieldName = modifyData.getString("modifyfieldname");
            DynamicObject afterCharge = modifyData.getDynamicObject("aftercharge");

            IDataEntityProperty prop = null;
            // The entry stores the relation id path, so the charge-person property empposorgrel is
            // looked up instead.
            if (HRStringUtils.equalsIgnoreCase(modifyFieldName, "empposorgrel.id")) {
                prop = chargePropMap.get("empposorgrel");
            } else {
                prop = chargePropMap.get(modifyFieldName);
            }
            String displayName = prop.getDisplayName().getLocaleValue();
            // beforevalue,aftervalue 两个字段，如果字段是下拉类型，数据库存的内码，而变更前后的值是文本(String)
            // 如果字段是日期类型，数据库存的是Date, 而文本格式是: yyyy-MM-dd
            String beforeValue = "";

            String afterValue = "";

            // Dates are formatted by HRDateTimeUtils and combo values are shown by their item
            // text. Any other property type leaves both values empty.
            if (prop instanceof DateProp) {
                beforeValue = HRDateTimeUtils.formatDate(beforeCharge.getDate(modifyFieldName));
                afterValue = HRDateTimeUtils.formatDate(afterCharge.getDate(modifyFieldName));
            } else if (prop instanceof ComboProp) {
                beforeValue = ((ComboProp)prop).getItemByName(beforeCharge.getString(modifyFieldName));
                afterValue = ((ComboProp)prop).getItemByName(afterCharge.getString(modifyFieldName));
            }

            // The person always comes from the before relation, looked up in the batch map.
            // Entries whose relation is not in the map add nothing.
            long depEmpId = beforeCharge.getLong("empposorgrel.id");
            DynamicObject depEmpInfo = depEmpInfoMap.get(depEmpId);
            if (depEmpInfo != null) {
                // 修改字段为任职id时，不再拼接后续日志
                if (HRStringUtils.equalsIgnoreCase(modifyFieldName, "empposorgrel.id")) {
                    // Returning here ends the whole loop, so entries listed after a relation
                    // change add nothing to this row.
                    return;
                }

                logContent.append(depEmpInfo.getString("employee.name"));
                logContent.append("（").append(depEmpInfo.getString("employee.empnumber")).append("）：");
                logContent.append(displayName).append("（“").append(beforeValue).append("”");
                // Each entry appends name（number）：field（“before” and then the localized
                // 修改为“after”）； text, for example A（001）：field（“x”修改为“y”）；.
                logContent.append(String.format(ResManager.loadKDString("修改为“%s”）；",
                        "ChargePersonLogListPlugin_0", "hrmp-haos-formplugin", new Object[0]), afterValue));
            }
        }
    }

}
