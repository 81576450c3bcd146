// Stand-in for the platform class of this name: the export is about to be confirmed on the page
// that started it; a plug-in may set the extra parameters the later events read.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
    private final String pageId;
    private String extParams;

    public BeforeShowConfirmMessageEventArgs(String pageId, String extParams) {
        this.pageId = pageId;
        this.extParams = extParams;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
