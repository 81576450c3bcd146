/*
 * Reads charge-person records of administrative organisations: those effective on a day for given
 * orgs, flat rows by id, and full records for an operation's selection or for a single id. All
 * reads go through one helper bound to haos_chargeperson.
 */
package kd.hr.haos.business.domain.chargeperson.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 负责人领域服务：行政组织的负责人（haos_chargeperson：adminorg 行政组织、empposorgrel 任职、
 * effdt 生效日期、leffdt 失效日期）
 */
public class ChargePersonDomainServiceImpl {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_chargeperson");

    /** 组织在某日生效的负责人：生效日期不晚于该日，失效日期为空或不早于该日 */
    public DynamicObject[] queryEffChargeByOrgId(String selectFields, List<Long> orgIds, Date date) {
        // Both bounds compare with the value returned by truncateDate, and a row with no leffdt
        // counts as open-ended.
        Date day = HRDateTimeUtils.truncateDate(date);
        return helper.query(selectFields, new QFilter[]{new QFilter("adminorg", "in", orgIds),
                new QFilter("effdt", "<=", day), new QFilter("leffdt", ">=", day).or(QFilter.isNull("leffdt"))});
    }

    /** 按 id 平铺查询负责人 */
    public DynamicObject[] queryOriginalByIdList(String selectFields, List<Long> ids) {
        return helper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 操作选中的负责人：操作参数 selectIds（id 列表的 JSON 文本，可能再被序列化为 JSON 字符串）所列的记录；
     * 未传时为操作的数据本身（按 id 重新读取）
     */
    public DynamicObject[] loadSelected(String selectIds, DynamicObject data) {
        // JSON.parse accepts both forms: "[1,2]" parses to an array whose text is "[1,2]" again,
        // and "\"[1,2]\"" parses to the string [1,2]; either way parseArray yields ids 1 and 2.
        List<Long> ids = selectIds == null ? Collections.singletonList(data.getLong("id"))
                : JSON.parseArray(String.valueOf(JSON.parse(selectIds)), Long.class);
        return helper.loadDynamicObjectArray(ids.toArray());
    }

    /** 按 id 读取负责人，不存在时为 null */
    public DynamicObject loadOneById(Long id) {
        return helper.loadDynamicObject(id);
    }
}
