/*
 * Search result view data: the org list from NextPageVO plus the request number, which lets the
 * control match results to their search.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

/**
 * 搜索结果的视图数据：搜到的组织与原样返回的请求序号
 */
public class SearchVO extends NextPageVO {
    private static final long serialVersionUID = 1L;
    private String requestNumber;

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }
}
