/*
 * Builds the custom input map that limits a data-permission lookup for one org property to a
 * single structure scheme.
 */
package kd.hr.haos.business.infrastructure.client.perm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 行政组织数据权限参数
 */
public final class HAOSPermUtils {
    /** 数据权限按架构方案取数的自定义参数前缀，后接组织属性 */
    private static final String STRUCT_PROJECT_PROP = "hr_dataperm_structprojectid_prop_";

    private HAOSPermUtils() {
    }

    /** 数据权限服务的自定义参数：组织属性 propKey 只在架构方案 structProjectId 内取有权组织 */
    public static Map<String, Object> getStructProjectCustomInParam(String propKey, Long structProjectId) {
        Map<String, Object> param = new HashMap<>(2);
        // Example: propKey "boid" and scheme 5 give {"hr_dataperm_structprojectid_prop_boid":
        // [5]}.
        param.put(STRUCT_PROJECT_PROP + propKey, Collections.singletonList(structProjectId));
        return param;
    }
}
