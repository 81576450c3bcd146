// Stand-in for the platform's HR helper of this name: the app whose permissions govern an entity,
// which is the app the page was entered from, or else the entity's own app in its metadata.
package kd.hr.hbp.business.servicehelper;

import kd.bos.entity.EntityMetadataCache;

public final class AppIdServiceHelper {
    private AppIdServiceHelper() {
    }

    public static String getPermAppId(String entryAppId, String entityNumber) {
        if (entryAppId != null && !entryAppId.trim().isEmpty()) {
            return entryAppId;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
    }
}
