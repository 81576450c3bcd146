/*
 * Builds the selectable-data filter for administrative organisation fields: the valid
 * current-version filter from QFilterHelper, joined with enabled = "1" and membership in the given
 * management organisations.
 */
package kd.hr.haos.business.domain.common.service.impl;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;

/**
 * 基础资料过滤
 */
public final class BaseDataHelper {
    private BaseDataHelper() {
    }

    /**
     * 行政组织字段可选的基础资料：所给管理组织下已启用、生效中的当前版本行政组织
     *
     * @param propKey 行政组织字段标识（各字段规则相同）
     */
    public static QFilter getAdminOrgBaseDataFilter(String propKey, List<Long> orgIds) {
        return QFilterHelper.createValidHisCurrentDataFilter().and(new QFilter("enable", "=", "1"))
                .and(new QFilter("org", "in", orgIds));
    }
}
