// Stand-in for the platform class of this name: applications, read from the metadata files. An app
// file (meta/<number>.json, kind "app") may give the app an "id" of its own; otherwise the number
// is its id.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Meta;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null || appNumber.isEmpty()) {
            return null;
        }
        JSONObject f = Meta.file(appNumber);
        if (f != null && !"app".equals(f.getString("kind"))) {
            f = null;
        }
        String id = f == null || f.getString("id") == null ? appNumber : f.getString("id");
        return new AppInfo(id, appNumber, f == null ? appNumber : Meta.caption(appNumber));
    }
}
