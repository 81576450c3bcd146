// Stand-in for the platform's HR class of this name: which app a form checks rights in, and, for a
// lookup list, the entity and permission item of the form that opened it.
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public final class HRPermUtil {
    /** The permission item "view", which lookups check unless the opener names another ("permItemId"). */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private HRPermUtil() {
    }

    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        return showParameter.getCheckRightAppId();
    }

    private static IFormView opener(IFormView view) {
        return view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
    }

    /** The entity of the form that opened the lookup (the bill of a list), or null without one. */
    public static String getF7ParentEntityId(IFormView view) {
        IFormView parent = opener(view);
        if (parent == null) {
            return null;
        }
        return parent instanceof IListView ? ((IListView) parent).getBillFormId() : parent.getEntityId();
    }

    public static String getF7ParentPermItemId(IFormView view) {
        Object item = view.getFormShowParameter().getCustomParam("permItemId");
        return item == null ? VIEW_PERM_ITEM : String.valueOf(item);
    }
}
