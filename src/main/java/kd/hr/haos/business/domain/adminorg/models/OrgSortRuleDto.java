/*
 * Keeps an ordered list of sort terms and joins them with commas, so ["index asc", "number asc"]
 * gives "index asc,number asc".
 */
package kd.hr.haos.business.domain.adminorg.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织排序规则：按顺序排列的排序字段（含方向）
 */
public class OrgSortRuleDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> sortFieldList;

    public OrgSortRuleDto(List<String> sortFieldList) {
        // The copy means later changes to the caller's list do not change this rule, and a null
        // list throws here.
        this.sortFieldList = new ArrayList<>(sortFieldList);
    }

    /** 排序表达式，如 "index asc,number asc" */
    public String getSortFields() {
        // An empty list gives an empty string.
        return String.join(",", sortFieldList);
    }
}
