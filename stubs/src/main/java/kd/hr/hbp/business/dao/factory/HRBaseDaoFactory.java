// Stand-in for the platform class of this name: a data access object per entity, over the store.
package kd.hr.hbp.business.dao.factory;

import kd.bos.host.Store;
import kd.hr.hbp.business.dao.IHRBaseDao;

public final class HRBaseDaoFactory {
    private HRBaseDaoFactory() {
    }

    public static IHRBaseDao getInstance(String entityName) {
        return (selectFields, filters, orderBy) -> Store.current().query(entityName, selectFields, filters, orderBy, -1);
    }
}
