/*
 * Hides the tab keyed tabkey_future before data binding when the user lacks permission to view
 * that tab.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.EventObject;

import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class AdminorgFastTreeTabPlugin extends HRDataBaseList {

    /**
     * 将按钮是否可见的状态进行缓存
     */
    private static final String TAB_HAVEPERM = "haveTabPerm";

    private static final String TAB_KEY_FUTURE = "tabkey_future";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取权限
        boolean hasViewPerm = haveTabPerm();
        // 如果没权限，不展示
        if (!hasViewPerm) {
            // 将未生效Tab页设置为不可见
            getView().setVisible(Boolean.FALSE, TAB_KEY_FUTURE);
        }
    }

    /**
     * 权限 有：组织 查看 未生效分页
     * */
    private boolean haveTabPerm() {
        // 如果有缓存，返回缓存
        String cache = getPageCache().get(TAB_HAVEPERM);
        // A cached value under haveTabPerm grants permission only when it equals "true"; without a
        // cache entry, AdminOrgDetailHelper decides on every call.
        if (cache != null) {
            return HRStringUtils.equals(cache,"true");
        }
        return AdminOrgDetailHelper.haveFuturePageViewPerm(this.getView());
    }

}
