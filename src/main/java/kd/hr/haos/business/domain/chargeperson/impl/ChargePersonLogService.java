/*
 * Writes charge-person change logs: saveLogs groups charge-person records by organisation into one
 * log each, lists their postings as log employees and saves all logs in one call. The returned map
 * lets a caller attach per-field modification entries to a log through saveModifyEntries, which
 * stores one entry per changed field with the before and after records.
 */
package kd.hr.haos.business.domain.chargeperson.impl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 负责人调动日志（haos_chargepersonlog：adminorg 行政组织、operatetype 操作类型、employee 负责人的任职、
 * effdt 生效日期、creator 操作人）及修改明细（haos_chargelogentry：log 日志、beforecharge 修改前、
 * aftercharge 修改后、modifyfieldname 修改字段）
 */
public class ChargePersonLogService {
    /** 操作类型-添加负责人 */
    public static final String ADD = "0";
    /** 操作类型-取消负责人 */
    public static final String CANCEL = "1";
    /** 操作类型-修改负责人 */
    public static final String MODIFY = "2";

    private final HRBaseServiceHelper logHelper = new HRBaseServiceHelper("haos_chargepersonlog");

    /** 按行政组织各记一条日志，负责人为这些负责人记录的任职；返回行政组织 id 到其日志 */
    public Map<Long, DynamicObject> saveLogs(String operateType, Date effdt, List<DynamicObject> chargePersons) {
        // LinkedHashMap keeps logs in the order their organisations first appear.
        Map<Long, DynamicObject> logs = new LinkedHashMap<>();
        for (DynamicObject chargePerson : chargePersons) {
            // Header fields are set only when an organisation is first seen; records for orgs 10,
            // 10, 20 give two logs, the org-10 log holding both postings.
            DynamicObject log = logs.computeIfAbsent(chargePerson.getLong("adminorg.id"), orgId -> {
                DynamicObject newLog = logHelper.generateEmptyDynamicObject();
                newLog.set("adminorg", orgId);
                newLog.set("operatetype", operateType);
                newLog.set("effdt", effdt);
                newLog.set("creator", RequestContext.get().getCurrUserId());
                return newLog;
            });
            // A record with no posting (id 0) still gets its organisation a log but adds no
            // employee row.
            if (chargePerson.getLong("empposorgrel.id") != 0L) {
                log.getDynamicObjectCollection("employee").addNew().set("fbasedataid", chargePerson.getLong("empposorgrel.id"));
            }
        }
        logHelper.save(logs.values().toArray(new DynamicObject[0]));
        return logs;
    }

    /** 修改明细：每个修改的字段一条 */
    public void saveModifyEntries(DynamicObject log, DynamicObject before, DynamicObject after, List<String> fields) {
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("haos_chargelogentry");
        // An empty fields list gives an empty array, so no entries are created.
        DynamicObject[] entries = fields.stream().map(field -> {
            DynamicObject entry = entryHelper.generateEmptyDynamicObject();
            entry.set("log", log);
            entry.set("beforecharge", before);
            entry.set("aftercharge", after);
            entry.set("modifyfieldname", field);
            return entry;
        }).toArray(DynamicObject[]::new);
        entryHelper.save(entries);
    }
}
