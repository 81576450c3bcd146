// Stand-in for the platform's HR permission helper of this name: marks a view's show parameter so
// that its permission checks grant all orgs.
package kd.hr.hbp.common.util;

import kd.bos.form.IFormView;
import kd.bos.host.Values;

public final class PermCustomParamUtil {
    /** The custom parameter that carries the mark. */
    public static final String HAS_ALL_PERM = "hr_perm_hasallorg";

    private PermCustomParamUtil() {
    }

    public static void setHasAllPermParam(IFormView view, boolean hasAllPerm) {
        view.getFormShowParameter().setCustomParam(HAS_ALL_PERM, hasAllPerm);
    }

    /** Whether the view was marked as granting all orgs. */
    public static boolean isHasAllPermParam(IFormView view) {
        return Values.toBoolean(view.getFormShowParameter().getCustomParam(HAS_ALL_PERM));
    }
}
