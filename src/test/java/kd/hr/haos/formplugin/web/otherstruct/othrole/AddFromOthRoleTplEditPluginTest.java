/*
 * Checks the picker that offers role templates to add to an org. It is opened from
 * haos_structtypetab with an org id and a structure type id. It lists that type's templates not
 * yet used by a role of the org and filters them by search text. On OK it returns the ids of the
 * ticked rows to its parent and closes.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AddFromOthRoleTplEditPluginTest extends HostCase {
    /**
     * Joins the shown entry numbers with commas, giving an empty string when no row is shown.
     */
    private static String numbers(FormView picker) {
        return picker.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void offersUnusedTemplatesOfTheTypeByNumberAndReturnsThePicked() {
        FormView picker = start("""
                {"data": {
                  "haos_structtype": [{"id": 31, "number": "XM", "name": "项目团队"}, {"id": 32, "number": "WY", "name": "委员会"}],
                  "haos_othadminorg": [{"id": 7001, "number": "XM01"}, {"id": 7002, "number": "XM0101"}],
                  "haos_othroletpl": [{"id": 6001, "number": "PM", "name": "项目经理", "structtype": 31},
                    {"id": 6002, "number": "QA", "name": "质量专员", "structtype": 31},
                    {"id": 6003, "number": "DEV", "name": "开发工程师", "structtype": 31},
                    {"id": 6004, "number": "BA", "name": "业务分析师", "structtype": 32}],
                  "haos_othrole": [{"id": 6101, "number": "PM", "name": "项目经理", "adminorg": 7002},
                    {"id": 6102, "number": "QA", "name": "质量专员", "adminorg": 7001}]},
                 "open": {"form": "haos_addfromothroletpl", "parent": "haos_structtypetab", "params": {"orgId": 7002, "structtypeId": 31}}}""");
        // PM is left out because 7002 already has role PM, and BA belongs to type 32. QA stays
        // even though 7001 has it, since only the opened org counts. Rows come in number order.
        assertEquals("DEV,QA", numbers(picker));

        // 质量 matches the name of QA.
        act("{\"act\": \"search\", \"control\": \"searchap\", \"text\": \"质量\"}");
        assertEquals("QA", numbers(picker));
        // The lowercase text dev matches no row.
        act("{\"act\": \"search\", \"control\": \"searchap\", \"text\": \"dev\"}");
        assertEquals("", numbers(picker));
        // Clearing the search brings both rows back, so row 1 is QA and OK returns its id, 6002.
        act("{\"act\": \"search\", \"control\": \"searchap\", \"text\": \"\"}");
        act("{\"act\": \"rows\", \"control\": \"entryentity\", \"rows\": [1]}");
        act("{\"act\": \"click\", \"control\": \"btnok\"}");
        assertEquals("[haos_addfromothroletpl] return to parent: [6002]", journal("return to parent").get(0));
        assertEquals(1, journal("[haos_addfromothroletpl] closed").size());
    }
}
