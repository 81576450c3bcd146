/*
 * Holds one lazily computed value per instance.
 */
package kd.hr.haos.common.util.protype.imp;

import java.util.function.Supplier;

import kd.hr.haos.common.util.protype.IProType;

/**
 * 延迟计算的属性值：首次读取时由 supplier 计算并缓存
 */
public class ProType<T> implements IProType<T> {
    private boolean computed;
    private T value;

    @Override
    public T get(Supplier<T> supplier) {
        // The separate computed flag lets a null result be cached too. Later suppliers are
        // ignored, even when they differ.
        if (!computed) {
            value = supplier.get();
            computed = true;
        }
        return value;
    }
}
