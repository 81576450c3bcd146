/*
 * Customises the import of charge-person records. It loosens the reference lookup for the adminorg
 * column and points the start page at the haos_chargeperson form. Before validation, it looks up
 * current, undeleted hrpi_employee records by employee number. The framework calls each hook on
 * its own, and the hooks share no state.
 */
package kd.hr.haos.formplugin.web.impo;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class ChargePersonHRImportPlugin implements HRImportPlugin {

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // For the adminorg reference column only, top-level "enable" filters are dropped, and so
        // are "enable" conditions nested one level inside the other filters. Deeper nesting is not
        // searched, so an "enable" condition two levels down survives.
        if("adminorg".equals(args.getFieldId())){
            List<QFilter> list = args.arrayToList(args.getFilters());
            Iterator<QFilter> iterator = list.iterator();
            while(iterator.hasNext())
            {
                QFilter next = iterator.next();
                if("enable".equals(next.getProperty())){
                    // Removing through the iterator rather than the list avoids a
                    // ConcurrentModificationException while walking it.
                    iterator.remove();
                }else{
                    List<QFilter.QFilterNest> nests = next.getNests(true);
                    Iterator<QFilter.QFilterNest> nestIterator = nests.iterator();
                    while(nestIterator.hasNext())
                    {
                        QFilter.QFilterNest filterNest = nestIterator.next();
                        QFilter filterNestFilter = filterNest.getFilter();
                        if("enable".equals(filterNestFilter.getProperty())){
                            nestIterator.remove();
                        }
                    }
                }
            }
            // This is appended after the removal loop, so it is never stripped; virtual
            // organisations stay out of the matches whatever was removed above.
            list.add(new QFilter("isvirtualorg","=","0"));
            args.setFilters(list.toArray(new QFilter[0]));
        }
    }
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args){
        args.setFormId("haos_chargeperson");
    }
    @Override

    public void beforeValidate(BeforeValidateEventArgs args){
        List<ImportBillData> billDatas = args.getBillDatas();
        // Numbers come from the "employee" object of each row's main entity data, and rows
        // without one are skipped. The Set removes duplicates, so two rows with the same number
        // cause one lookup.
        Set<String> numbers = billDatas.stream()
                .filter(i->i.getData().getJSONObject(i.getMainEntityId()).getJSONObject("employee")!=null)
                .map(i->i.getData().getJSONObject(i.getMainEntityId()).getJSONObject("employee").getString("number")).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter noDeleteFilter = QFilterHelper.createNoDeleteFilter();
        // One batch query covers every number and is restricted to undeleted rows flagged as the
        // current version, so historical versions of an employee are not returned.
        DynamicObject[] employees = serviceHelper.query("empnumber,name", new QFilter[]{noDeleteFilter, new QFilter("empnumber", "in", numbers), new QFilter("iscurrentversion","=","1")});
        // The merge function keeps the later record when two share an employee number, so toMap
        // does not throw an IllegalStateException on duplicates.
        Map<String, DynamicObject> employeeMap = Arrays.stream(employees).collect(Collectors.toMap(dy -> dy.getString("empnumber"), Function.identity(), (k1, k2) -> k2));

        args.getBillDatas().forEach(billData->{
            JSONObject jsonObject = billData.getData().getJSONObject(billData.getMainEntityId());
            if(jsonObject.containsKey("employee")){
                JSONObject employee = jsonObject.getJSONObject("employee");
                String number = employee.getString("number");
                if (HRStringUtils.isNotEmpty(number) && employeeMap.containsKey(number)) {
                    DynamicObject employeeDy = employeeMap.get(number);
                    JSONObject employeeById = new JSONObject();
                    employeeById.put("id",employeeDy.getLong("id"));
                    employeeById.put("$imptattr","id");
                    jsonObject.put("employee",employeeById);
                }
            }
        });

    }
}
