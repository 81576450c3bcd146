/*
 * Each getId call asks the platform ORM for a new long id from sequence "haos"; the instance holds
 * no state.
 */
package kd.hr.haos.business.util;

import kd.bos.orm.ORM;

/**
 * 主键生成：每次向平台取一个新的长整型主键，可在多线程中使用
 */
public final class ConcurrentIdCreator {
    private static final String ID_SEQUENCE = "haos";

    public long getId() {
        return ORM.create().genLongId(ID_SEQUENCE);
    }
}
