/*
 * Serializable base type that ResponseData requires for its view data.
 */
package kd.hr.haos.common.model.customap;

import java.io.Serializable;

/**
 * 自定义控件的视图数据基类
 */
public abstract class AbstractCustomApVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
