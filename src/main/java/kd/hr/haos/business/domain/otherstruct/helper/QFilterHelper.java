/*
 * Forwards the request for the valid current-version filter to the util QFilterHelper. It names
 * that class in full because this class shares its simple name.
 */
package kd.hr.haos.business.domain.otherstruct.helper;

import kd.bos.orm.query.QFilter;

/**
 * 非标准架构的常用过滤条件，与行政组织共用历史模型的条件
 */
public final class QFilterHelper {
    private QFilterHelper() {
    }

    /** 有效的当前版本数据：当前版本且生效中 */
    public static QFilter createValidHisCurrentDataFilter() {
        return kd.hr.haos.business.util.QFilterHelper.createValidHisCurrentDataFilter();
    }
}
