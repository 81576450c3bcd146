// Part of the stand-in: the hspm app's personnel file service (IHSPMService), over the file rows
// of hspm_ermanfile (one per employee position relation, "depemp"). A card's superiors are the
// charge persons of the file's org other than the person, or, when there are none, of the nearest
// parent org that has some.
package kd.hr.hbp.business.servicehelper.hrm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HSPMFileService {
    private static final String[] CARD_FIELDS = {"name", "number", "headsculpture", "gender", "phone", "peremail", "position"};

    public DynamicObject[] getErmanFileByDepempId(List<Long> depempIds) {
        return Store.current().load("hspm_ermanfile", new QFilter[]{new QFilter("depemp", "in", depempIds)}, "id", -1)
                .toArray(new DynamicObject[0]);
    }

    public List<Map<String, Object>> getCardFields(List<Long> fileIds) {
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Long fileId : fileIds) {
            DynamicObject file = Store.current().find("hspm_ermanfile", fileId);
            if (file == null) {
                continue;
            }
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("id", file.getPkValue());
            card.put("employee", file.getLong("employee"));
            for (String field : CARD_FIELDS) {
                card.put(field, file.getString(field));
            }
            card.put("chargeinfo", superiors(file.getLong("employee"), file.getLong("adminorg")));
            cards.add(card);
        }
        return cards;
    }

    private static List<Map<String, Object>> superiors(long employee, long org) {
        HRPIEmpSupRelService relations = new HRPIEmpSupRelService();
        List<Long> seen = new ArrayList<>();
        while (org != 0L && !seen.contains(org)) {
            seen.add(org);
            List<Map<String, Object>> found = new ArrayList<>(relations.queryChargePersonByOrgId(
                    Collections.singletonList(org), HRDateTimeUtils.getNowDate()).getOrDefault(org, new ArrayList<>()));
            found.removeIf(p -> Values.toLong(p.get("employee")) == employee);
            if (!found.isEmpty()) {
                return found;
            }
            DynamicObject current = Store.current().load("haos_adminorgdetail", new QFilter[]{new QFilter("boid", "=", org),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE)}, null, 1).stream().findFirst().orElse(null);
            org = current == null ? 0L : Values.toLong(HRPIEmpSupRelService.read(current, "parentorg.boid"));
        }
        return new ArrayList<>();
    }
}
