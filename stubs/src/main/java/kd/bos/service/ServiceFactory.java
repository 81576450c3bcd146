// Stand-in for the platform class of this name: finds the platform service for an interface. The
// operation log service writes each entry as a row of bos_oplog in the store.
package kd.bos.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            ILogService log = info -> {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_oplog"));
                row.set("user", info.getUserID());
                row.set("bizapp", info.getBizAppID());
                row.set("bizobj", info.getBizObjID());
                row.set("opkey", info.getOpKey());
                row.set("opname", info.getOpName());
                row.set("status", info.getStatus());
                row.set("optime", RequestContext.get().getNow());
                Store.current().save(row);
            };
            return type.cast(log);
        }
        throw new IllegalArgumentException("no platform service " + type.getName());
    }
}
