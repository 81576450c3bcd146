// Stand-in for the platform class of this name: the application a form belongs to, as its metadata
// file (or that of the entity it edits) names it under "app".
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Meta;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNumber) {
        JSONObject form = Meta.file(formNumber);
        if (form != null && form.getString("app") != null) {
            return form.getString("app");
        }
        JSONObject entity = form == null ? null : Meta.file(Meta.entityOf(formNumber));
        return entity == null ? null : entity.getString("app");
    }
}
