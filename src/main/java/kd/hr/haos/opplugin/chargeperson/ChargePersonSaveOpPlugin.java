/*
 * The page record is the first charge person, and each further selected assignment gets a new
 * record copying the page fields. Assignments are paired with records by position. After any empty
 * assignment, employee or end date is filled in, only new records get a status and an add log. The
 * explicit save covers the records from index 1 on, since index 0 is the operation's own data
 * entity.
 */
package kd.hr.haos.opplugin.chargeperson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonLogService;
import kd.hr.haos.business.infrastructure.client.person.HRPIPersonQueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 负责人保存：添加页面所选的每个负责人（mulemployee 的一条任职）成为一条负责人记录，引入的记录按员工和
 * 行政组织取任职；员工取自任职，失效日期为空的取 2999-12-31。新添加的负责人数据状态按生效日期与今天比较，
 * 每条保存的数据为新添加的负责人记一条“添加负责人”的调动日志。
 */
public class ChargePersonSaveOpPlugin extends AbstractOperationServicePlugIn {
    /** 每个所选负责人各成一条记录时，从页面数据带过去的字段 */
    private static final String[] PAGE_FIELDS = {"adminorg", "effdt", "leffdt", "ismain", "explain"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_chargeperson");
        ChargePersonLogService logService = new ChargePersonLogService();
        Date today = HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate());
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObjectCollection persons = data.getDynamicObjectCollection("mulemployee");
            List<DynamicObject> chargePersons = new ArrayList<>();
            chargePersons.add(data);
            // Starts at 1 because index 0 is the page record; for example, three selected
            // assignments give the page record plus two generated records.
            for (int i = 1; i < persons.size(); i++) {
                DynamicObject chargePerson = helper.generateEmptyDynamicObject();
                for (String field : PAGE_FIELDS) {
                    chargePerson.set(field, data.get(field));
                }
                chargePersons.add(chargePerson);
            }
            for (int i = 0; i < persons.size(); i++) {
                // With an empty mulemployee, the page record keeps whatever empposorgrel it
                // already had.
                chargePersons.get(i).set("empposorgrel", persons.get(i).get("fbasedataid"));
            }
            // 负责人记录以 empposorgrel 为准，打开已有记录时页面再从它填出 mulemployee
            persons.clear();
            // Computed before the fill-in loop; records not loaded from the database are the
            // generated ones plus the page record when it is new.
            List<DynamicObject> added = chargePersons.stream()
                    .filter(chargePerson -> !chargePerson.getDataEntityState().getFromDatabase()).collect(Collectors.toList());
            for (DynamicObject chargePerson : chargePersons) {
                // A record with an employee but no assignment gets the assignment looked up from
                // that employee and its admin organisation.
                if (chargePerson.getDynamicObject("empposorgrel") == null && chargePerson.getDynamicObject("employee") != null) {
                    chargePerson.set("empposorgrel", HRPIPersonQueryServiceHelper.getEmpposorgrel(
                            chargePerson.getLong("employee.id"), chargePerson.getLong("adminorg.id")));
                }
                if (chargePerson.getDynamicObject("empposorgrel") != null) {
                    // The assignment's employee replaces any employee already set, so the two
                    // always agree.
                    chargePerson.set("employee", chargePerson.getLong("empposorgrel.employee.id"));
                }
                if (chargePerson.getDate("leffdt") == null) {
                    chargePerson.set("leffdt", HRBaseUtils.getMaxEndDate());
                }
            }
            for (DynamicObject chargePerson : added) {
                Date effdt = chargePerson.getDate("effdt");
                // Compared with today truncated to midnight: an effdt after that is pending, while
                // an empty effdt or one at or before it is effecting.
                chargePerson.set("datastatus", effdt != null && effdt.after(today)
                        ? HisModelDataStatusEnum.TO_BE_EFFECT.getStatus() : HisModelDataStatusEnum.EFFECTING.getStatus());
            }
            // subList(1, size) leaves out the page record at index 0; with a single assignment the
            // array is empty.
            helper.save(chargePersons.subList(1, chargePersons.size()).toArray(new DynamicObject[0]));
            // Only added records are logged, so an existing page record gets no add log.
            logService.saveLogs(ChargePersonLogService.ADD, data.getDate("effdt"), added);
        }
    }
}
