/*
 * Renames the tab that holds a view: it walks up the parent views to the one opened as a new main
 * tab page, then sets that view's caption and title.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 页签操作
 */
public final class TabOperateUtils {
    private TabOperateUtils() {
    }

    /** 改页签名称：页面所在页签（自身或嵌入它的上级页面中以页签打开的那个）的标题 */
    public static void refreshTabName(IFormView view, String caption) {
        IFormView tabView = view;
        // The walk stops at a view opened as a new main tab page or at the top view, so the top
        // view is renamed when no tab page is found.
        while (tabView.getParentView() != null
                && tabView.getFormShowParameter().getOpenStyle().getShowType() != ShowType.MainNewTabPage) {
            tabView = tabView.getParentView();
        }
        tabView.getFormShowParameter().setCaption(caption);
        // Both the show parameter's caption and the displayed form title are set.
        tabView.setFormTitle(new LocaleString(caption));
    }
}
