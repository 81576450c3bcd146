// Stand-in for the platform class of this name: the data mutex, which lets one user at a time run
// an operation on one object. The platform takes the lock when such a form opens; releasing it is
// recorded.
package kd.bos.form.operate;

import kd.bos.host.Journal;

public final class MutexHelper {
    private MutexHelper() {
    }

    public static boolean release(String entity, String operation, String objectId) {
        Journal.add("mutex released: " + entity + " " + operation + " " + objectId);
        return true;
    }
}
