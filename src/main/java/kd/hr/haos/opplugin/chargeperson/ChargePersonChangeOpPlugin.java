/*
 * For each document, compares the four editable fields of every selected charge person with the
 * page. Persons with no difference are skipped. For the rest, a discarded snapshot of the old
 * values is built before only the differing fields are overwritten. Snapshots are inserted and
 * changed persons updated. Modify logs are then saved, and each person gets detail entries built
 * from its snapshot, its updated record and its list of changed fields.
 */
package kd.hr.haos.opplugin.chargeperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonDomainServiceImpl;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

/**
 * 修改负责人：页面上的新值存到操作参数 selectIds 所列的负责人上（未传时为页面的负责人本身）。修改前的数据
 * 另存一条作废的负责人记录，调动日志“修改负责人”的明细逐个修改的字段记下修改前后。
 */
public class ChargePersonChangeOpPlugin extends AbstractOperationServicePlugIn {
    /** 页面可修改的字段 */
    private static final String[] FIELDS = {"effdt", "leffdt", "ismain", "explain"};
    /** 作废的修改前数据从负责人记录带过去的字段 */
    private static final String[] BEFORE_FIELDS = {"adminorg", "employee", "empposorgrel", "effdt", "leffdt", "ismain", "explain"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_chargeperson");
        ChargePersonLogService logService = new ChargePersonLogService();
        for (DynamicObject data : e.getDataEntities()) {
            List<DynamicObject> changed = new ArrayList<>();
            List<DynamicObject> befores = new ArrayList<>();
            List<List<String>> changedFields = new ArrayList<>();
            for (DynamicObject chargePerson : new ChargePersonDomainServiceImpl().loadSelected(
                    getOption().getVariableValue("selectIds", null), data)) {
                List<String> fields = Arrays.stream(FIELDS)
                        .filter(field -> !Objects.equals(chargePerson.get(field), data.get(field))).collect(Collectors.toList());
                // Unchanged persons are not snapshotted, updated or logged.
                if (fields.isEmpty()) {
                    continue;
                }
                // The snapshot is filled before the fields are overwritten, so it holds the old
                // values.
                DynamicObject before = helper.generateEmptyDynamicObject();
                for (String field : BEFORE_FIELDS) {
                    before.set(field, chargePerson.get(field));
                }
                before.set("datastatus", HisModelDataStatusEnum.DISCARDED.getStatus());
                fields.forEach(field -> chargePerson.set(field, data.get(field)));
                changed.add(chargePerson);
                befores.add(before);
                changedFields.add(fields);
            }
            // The three lists grow in step, so index i in changed, befores and changedFields
            // always refers to the same person.
            helper.save(befores.toArray(new DynamicObject[0]));
            helper.update(changed.toArray(new DynamicObject[0]));
            // Logs come back keyed by admin organisation id, and each person's entries go to the
            // log of its own organisation.
            Map<Long, DynamicObject> logs = logService.saveLogs(ChargePersonLogService.MODIFY, data.getDate("effdt"), changed);
            for (int i = 0; i < changed.size(); i++) {
                logService.saveModifyEntries(logs.get(changed.get(i).getLong("adminorg.id")), befores.get(i), changed.get(i),
                        changedFields.get(i));
            }
        }
    }
}
