// Stand-in for the platform enum of this name: the kinds of history page, passed to a page in its
// "hisPage" custom parameter.
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {
    VERSION_LIST_PAGE("versionlist"),
    CHANGE_PAGE("change");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
