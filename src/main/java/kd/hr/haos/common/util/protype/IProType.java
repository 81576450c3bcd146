/*
 * Callers pass the supplier on every read; implementations decide when to call it.
 */
package kd.hr.haos.common.util.protype;

import java.util.function.Supplier;

/**
 * 延迟计算的属性值：首次读取时计算，之后沿用
 */
public interface IProType<T> {
    T get(Supplier<T> supplier);
}
