// Stand-in for the platform class of this name: the masking strategy (MASK, CLICKVIEW ...) of a
// field in a scene, from the privacy rules kept in the store; null when the field is not masked.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

public final class PrivacyCenterUtils {
    private PrivacyCenterUtils() {
    }

    public static String getDesensitizeStrategy(IDataEntityProperty fieldProp, String scene, DynamicObject dataEntity) {
        if (fieldProp == null || fieldProp.getParent() == null) {
            return null;
        }
        DynamicObject rule = PrivacyCenterServiceHelper.rule(fieldProp.getParent().getName(), fieldProp.getName(), scene);
        return rule == null ? null : rule.getString("strategy");
    }
}
