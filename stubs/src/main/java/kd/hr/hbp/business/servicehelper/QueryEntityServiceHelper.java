// Stand-in for the platform's HR metadata helper of this name: the data entity behind a form id,
// as the form's metadata names it.
package kd.hr.hbp.business.servicehelper;

import kd.bos.host.Meta;

public final class QueryEntityServiceHelper {
    private QueryEntityServiceHelper() {
    }

    public static String getDataEntityNumber(String formId) {
        return Meta.entityOf(formId);
    }
}
