/*
 * Keeps the timeline rows of one structure scheme consistent as orgs are placed, moved or removed.
 * The constructor loads every row not yet ended into currentRows. Each write or end saves at once
 * and updates that map, so later calls on the same instance build on earlier ones. Descendants are
 * found by long-number prefix, so callers must place parents before children, which placeAll
 * enforces.
 */
package kd.hr.haos.business.domain.structproject.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.AdOrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 一个架构方案中组织的架构数据（haos_adminorgstruct，时间轴）维护：组织放入方案写一条当前数据
 * （结构长编码为上级的加 "!" 与其结构编码，层级为上级的加一，根组织为其结构编码与 1）；
 * 调整上级时结束原数据（新数据的生效日前一天）、写新数据，连同下级改结构长编码与层级；
 * 原数据不早于生效日开始时就地修改。移出组织时结束其与下级的数据。
 */
public final class OrgStructWriter {
    private static final String SEP = "!";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
    private final long structProjectId;
    /** 组织 → 其在方案中最新的（未结束的，开始日期不论早晚）架构数据，随写入更新 */
    private final Map<Long, DynamicObject> currentRows = new HashMap<>(16);

    public OrgStructWriter(long structProjectId) {
        this.structProjectId = structProjectId;
        // Rows with an end date before today are excluded, so an org that left the scheme counts
        // as absent.
        for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("structproject", "=", structProjectId),
                new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate()))})) {
            // When an org has several open rows, such as a current one and a future one, the row
            // with the later start date is kept; on equal dates the first one loaded stays.
            currentRows.merge(row.getLong("adminorg.id"), row,
                    (old, cur) -> cur.getDate("startdate").after(old.getDate("startdate")) ? cur : old);
        }
    }

    /** 组织在架构中的生效日期：其生效日期（bsed），没有时为今天 */
    public static Date startDate(DynamicObject org) {
        // The property check lets an org object loaded without bsed fall back to today instead of
        // failing; the result is truncated to the day.
        Date bsed = org.containsProperty("bsed") ? org.getDate("bsed") : null;
        return HRDateTimeUtils.truncateDate(bsed == null ? HRDateTimeUtils.getNowDate() : bsed);
    }

    public Map<Long, DynamicObject> getCurrentRows() {
        // Returns the live map, so a caller's changes affect later placements.
        return currentRows;
    }

    /**
     * 按上级在先的顺序放入各组织（组织 → 上级，0 为根组织；组织 → 生效日期）；
     * 上级既不在方案中也不在本批中的组织不放入
     */
    public void placeAll(Map<Long, Long> parents, Map<Long, Date> startDates) {
        // Makes repeated passes; an entry is placed once its parent is root (0), or is already in
        // the scheme and no longer pending. Example: {A→B, B→0} places B and then A. Entries that
        // never qualify stay pending and are dropped when a pass removes nothing.
        Map<Long, Long> pending = new LinkedHashMap<>(parents);
        boolean placed = true;
        while (placed) {
            placed = pending.entrySet().removeIf(entry -> {
                long parentId = entry.getValue();
                if (parentId != 0L && (!currentRows.containsKey(parentId) || pending.containsKey(parentId))) {
                    return false;
                }
                place(entry.getKey(), parentId, startDates.get(entry.getKey()));
                return true;
            });
        }
    }

    private void place(long orgId, long parentId, Date date) {
        DynamicObject parent = currentRows.get(parentId);
        DynamicObject row = currentRows.get(orgId);
        String oldLongNumber = row == null ? null : row.getString("structlongnumber");
        // An existing org keeps its own code, the segment after the last "!", so "R!A!C" keeps
        // "C"; a new org reads its structure number.
        String number = row == null ? structNumber(orgId) : oldLongNumber.substring(oldLongNumber.lastIndexOf(SEP) + 1);
        // Example: parent "R!B" with code "C" gives "R!B!C"; for root, currentRows has no key 0,
        // so the long number is just "C".
        String longNumber = parent == null ? number : parent.getString("structlongnumber") + SEP + number;
        // Same parent and same long number means nothing changed, so no row is written.
        if (row != null && row.getLong("parentorg.id") == parentId && longNumber.equals(oldLongNumber)) {
            return;
        }
        int level = parent == null ? 1 : parent.getInt("level") + 1;
        // Example: C at level 3 moved under a level-1 parent becomes level 2, so levelChange is -1
        // and its level-4 child becomes level 3.
        int levelChange = row == null ? 0 : level - row.getInt("level");
        write(orgId, row, parentId, longNumber, level, date);
        if (row != null) {
            // Iterates a snapshot, because write replaces map values while the loop runs.
            for (DynamicObject sub : new ArrayList<>(currentRows.values())) {
                String subLongNumber = sub.getString("structlongnumber");
                // Appending the separator stops "R!A1" from counting as under "R!A".
                if (subLongNumber.startsWith(oldLongNumber + SEP)) {
                    // A descendant keeps its own parent; only its long-number prefix and level
                    // shift, so "R!A!C!D" becomes "R!B!C!D" when C moves from "R!A!C" to "R!B!C".
                    write(sub.getLong("adminorg.id"), sub, sub.getLong("parentorg.id"),
                            longNumber + subLongNumber.substring(oldLongNumber.length()),
                            sub.getInt("level") + levelChange, date);
                }
            }
        }
    }

    /** 组织的结构编码，没有时为其 id */
    private static String structNumber(long orgId) {
        DynamicObject org = AdOrgRepository.getInstance().queryOriginalOneByPk("structnumber", orgId);
        return org == null || HRStringUtils.isEmpty(org.getString("structnumber")) ? String.valueOf(orgId)
                : org.getString("structnumber");
    }

    private void write(long orgId, DynamicObject row, long parentId, String longNumber, int level, Date date) {
        DynamicObject newRow = row;
        // A row that started before the date is ended and replaced with a new row; a row starting
        // on or after the date is edited in place. Example: a row from day 1 moved on day 10 ends
        // on day 9, and a new row starts on day 10.
        if (row == null || row.getDate("startdate").before(date)) {
            if (row != null) {
                end(row, date);
            }
            newRow = helper.generateEmptyDynamicObject();
            newRow.set("adminorg", orgId);
            newRow.set("structproject", structProjectId);
            newRow.set("startdate", date);
            // New rows are open-ended, using AdaptHisUtil's far-future end date.
            newRow.set("enddate", AdaptHisUtil.getDate2999(null));
        }
        // Root rows store a null parent and isroot true.
        newRow.set("parentorg", parentId == 0L ? null : parentId);
        newRow.set("isroot", parentId == 0L);
        newRow.set("level", level);
        newRow.set("structlongnumber", longNumber);
        helper.saveOne(newRow);
        // Recording the new row makes later placements in this run compute from the new long
        // number.
        currentRows.put(orgId, newRow);
    }

    /** 移出组织：结束其与下级的当前数据 */
    public void remove(long orgId, Date date) {
        DynamicObject row = currentRows.get(orgId);
        if (row == null) {
            return;
        }
        String longNumber = row.getString("structlongnumber");
        // Ends and drops the org itself and every row whose long number lies under it, using the
        // same separator rule as place.
        currentRows.values().removeIf(sub -> {
            String subLongNumber = sub.getString("structlongnumber");
            boolean under = subLongNumber.equals(longNumber) || subLongNumber.startsWith(longNumber + SEP);
            if (under) {
                end(sub, date);
            }
            return under;
        });
    }

    private void end(DynamicObject row, Date date) {
        // Ending on the day before the date keeps the old row from overlapping a row that starts
        // on that date.
        row.set("enddate", DateUtils.addDays(date, -1));
        helper.saveOne(row);
    }
}
