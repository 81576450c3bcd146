/*
 * Keeps administrative organisation change logs: addLog writes one log per change with an entry
 * per new version and marks it pending for messages, the lookups find entries by after-version id,
 * and updateLogsOfEntries saves the logs owning changed entries. LOG_ENTITY is package-visible so
 * AdminChangeMsgService reads the same entity.
 */
package kd.hr.haos.business.domain.org.service;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织变动日志（haos_adminorgchangelog）：每次变动一条分录（entryentity），记录变动后版本 aftervid、
 * 变动场景 changescene、变动原因 changereason、生效状态 entrydatastatus 与失败信息 errormsg
 */
public class AdminOrgChangeLogService {
    static final String LOG_ENTITY = "haos_adminorgchangelog";
    private static final String ENTRY = "entryentity";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(LOG_ENTITY);

    /** 变动后版本为 afterVid 的日志分录，没有时为 null */
    public DynamicObject getAdminOrgLogEntryByAfterVid(long afterVid) {
        return getChangeLogMapByVids(Collections.singletonList(afterVid)).get(afterVid);
    }

    /** 变动后版本在 vids 中的日志分录，按版本 id 索引；同一版本有多条时取最后一条 */
    public Map<Long, DynamicObject> getChangeLogMapByVids(List<Long> vids) {
        Map<Long, DynamicObject> entryMap = new HashMap<>(vids.size());
        // An empty id list returns the empty map before any query.
        if (vids.isEmpty()) {
            return entryMap;
        }
        DynamicObject[] logs = helper.loadDynamicObjectArray(new QFilter[]{new QFilter(ENTRY + ".aftervid", "in", vids)});
        for (DynamicObject log : logs) {
            for (DynamicObject entry : log.getDynamicObjectCollection(ENTRY)) {
                long afterVid = entry.getLong("aftervid");
                // A matched log carries all its entries, including ones for other versions, so
                // each entry is checked again; a later entry for the same version overwrites an
                // earlier one.
                if (vids.contains(afterVid)) {
                    entryMap.put(afterVid, entry);
                }
            }
        }
        return entryMap;
    }

    /** 记一次变动（消息待发送）：每个变动后版本一条分录，生效日期在今天之后的待生效，否则已生效 */
    public void addLog(DynamicObject[] versions) {
        DynamicObject log = helper.generateEmptyDynamicObject();
        // "0" is the pending status that AdminChangeMsgService selects.
        log.set("msgstatus", "0");
        DynamicObjectCollection entries = log.getDynamicObjectCollection(ENTRY);
        for (DynamicObject version : versions) {
            DynamicObject entry = entries.addNew();
            entry.set("aftervid", version.getPkValue());
            entry.set("changescene", version.get("changescene"));
            Date bsed = version.getDate("bsed");
            // A null bsed counts as in effect; only a start date after the current date gives the
            // not-yet-effective text.
            entry.set("entrydatastatus", bsed != null && HRDateTimeUtils.dayAfter(bsed, HRDateTimeUtils.getNowDate()) ? "待生效" : "已生效");
        }
        helper.saveOne(log);
    }

    /** 保存所给分录所在的变动日志 */
    public void updateLogsOfEntries(Collection<DynamicObject> entries) {
        // getParent maps each entry to its log and distinct keeps one copy, so a log with several
        // changed entries is updated once.
        helper.update(entries.stream().map(entry -> (DynamicObject) entry.getParent()).distinct().toArray(DynamicObject[]::new));
    }
}
