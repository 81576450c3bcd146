/*
 * Search event parameter. Both values are plain strings, null until set, and requestNumber matches
 * the field SearchVO sends back.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

/**
 * 搜索事件参数：输入的文字与请求序号
 */
public class SearchBO {
    private String inputStr;
    private String requestNumber;

    public String getInputStr() {
        return inputStr;
    }

    public void setInputStr(String inputStr) {
        this.inputStr = inputStr;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }
}
