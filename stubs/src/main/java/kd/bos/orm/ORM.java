// Stand-in for the platform class of this name: hands out ids from the store's sequence.
package kd.bos.orm;

import kd.bos.host.Store;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.current().newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.current().newId();
        }
        return ids;
    }
}
