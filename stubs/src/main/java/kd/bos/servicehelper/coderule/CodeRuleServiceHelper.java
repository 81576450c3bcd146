// Stand-in for the platform class of this name: numbers from the code rules kept in the store
// (table host_coderule: entity, org (0 for every org), prefix, dateformat, seriallength, serial,
// enable). A number is the prefix, today's date in the rule's format, then the next serial.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {
    static final String RULES = "host_coderule";

    private CodeRuleServiceHelper() {
    }

    /** The enabled rule of the entity for this org, or for every org (org 0), or null. */
    private static DynamicObject rule(String entityNumber, String orgId) {
        QFilter filter = new QFilter("entity", "=", entityNumber).and("enable", "=", true)
                .and("org", "in", new Object[]{Values.toLong(orgId), 0L});
        List<DynamicObject> rules = Store.current().load(RULES, new QFilter[]{filter}, "org desc", 1);
        return rules.isEmpty() ? null : rules.get(0);
    }

    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return rule(entityNumber, orgId) != null;
    }

    /** The next number of the entity's rule (its serial moves on in the store), or null without a rule. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber, orgId);
        if (rule == null) {
            return null;
        }
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        Store.current().save(rule);
        String format = rule.getString("dateformat");
        String date = format == null || format.isEmpty() ? "" : new SimpleDateFormat(format).format(kd.bos.context.RequestContext.get().getNow());
        int length = rule.getInt("seriallength");
        String digits = String.valueOf(serial);
        while (digits.length() < length) {
            digits = "0" + digits;
        }
        return rule.getString("prefix") + date + digits;
    }
}
