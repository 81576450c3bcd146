package kd.hr.haos.business.domain.org.service;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
        if (vids.isEmpty()) {
            return entryMap;
        }
        DynamicObject[] logs = helper.loadDynamicObjectArray(new QFilter[]{new QFilter(ENTRY + ".aftervid", "in", vids)});
        for (DynamicObject log : logs) {
            for (DynamicObject entry : log.getDynamicObjectCollection(ENTRY)) {
                long afterVid = entry.getLong("aftervid");
                if (vids.contains(afterVid)) {
                    entryMap.put(afterVid, entry);
                }
            }
        }
        return entryMap;
    }

    /** 保存所给分录所在的变动日志 */
    public void updateLogsOfEntries(Collection<DynamicObject> entries) {
        helper.update(entries.stream().map(entry -> (DynamicObject) entry.getParent()).distinct().toArray(DynamicObject[]::new));
    }
}
