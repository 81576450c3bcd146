/*
 * Next-page event parameter whose type text is kept as received, with no validation.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

/**
 * 下一页事件参数：分页类型（drillDown 下钻、search 搜索）
 */
public class NextPageBO {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
