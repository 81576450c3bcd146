// Stand-in for the platform class of this name: privacy masking from the rules kept in the store
// (table host_privacyrule: entity, field, scene (empty for every scene), strategy, keepstart,
// keepend, maskchar, enable). A field is masked when an enabled rule names it for the scene; its
// value then keeps keepstart leading and keepend trailing characters and shows maskchar for each
// other one (for all of them when nothing would be hidden otherwise).
package kd.bos.servicehelper.privacy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class PrivacyCenterServiceHelper {
    private PrivacyCenterServiceHelper() {
    }

    /** The enabled rule for the field of the entity in the scene, or null. */
    public static DynamicObject rule(String entityNumber, String fieldName, String scene) {
        QFilter filter = new QFilter("entity", "=", entityNumber).and("field", "=", fieldName)
                .and("enable", "=", true).and(new QFilter("scene", "=", scene).or(QFilter.isNull("scene")));
        List<DynamicObject> rules = Store.current().load("host_privacyrule", new QFilter[]{filter}, "scene desc", 1);
        return rules.isEmpty() ? null : rules.get(0);
    }

    public static boolean isDesensitizeField(String entityNumber, String fieldName, String lang, String scene,
                                             DynamicObject dataEntity) {
        return rule(entityNumber, fieldName, scene) != null;
    }

    /** The value as the scene shows it: masked by the field's rule, or unchanged without one. */
    public static Object getDesensitizeValue(String entityNumber, String fieldName, String lang, String scene,
                                             DynamicObject dataEntity, Object value) {
        DynamicObject rule = rule(entityNumber, fieldName, scene);
        if (rule == null || value == null) {
            return value;
        }
        String text = String.valueOf(value);
        int start = Math.max(0, rule.getInt("keepstart"));
        int end = Math.max(0, rule.getInt("keepend"));
        if (start + end >= text.length()) {
            start = 0;
            end = 0;
        }
        String mask = rule.getString("maskchar");
        StringBuilder sb = new StringBuilder(text.substring(0, start));
        for (int i = start; i < text.length() - end; i++) {
            sb.append(mask == null || mask.isEmpty() ? "*" : mask);
        }
        return sb.append(text.substring(text.length() - end)).toString();
    }
}
