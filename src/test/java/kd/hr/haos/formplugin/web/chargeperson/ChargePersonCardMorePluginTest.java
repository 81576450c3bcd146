/*
 * Opens the charge-person card for row 8003 through ChargePersonCardPluginTest.card, clicks its
 * leader_more link and checks the more form. The checks cover the superior count in its parameter
 * and label, and the avatar items built into the info_flex metadata.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class ChargePersonCardMorePluginTest extends HostCase {

    @Test
    @SuppressWarnings("unchecked")
    void leaderMoreOpensEverySuperiorAsAvatarsLastFirst() {
        // Row 8003 belongs to org 1002, whose parent 1001 has three charge rows (8001, 8002,
        // 8004), which gives the count 3 in both the parameter and the label.
        ChargePersonCardPluginTest.card("8003", "");
        act("{\"act\": \"click\", \"control\": \"leader_more\"}");

        FormView more = view("haos_chargepersoncardmore");
        assertEquals("3", more.getFormShowParameter().getCustomParam("leader_number"));
        assertEquals("直接上级(3)", more.getControlState("leader_number", "text"));
        Map<String, Object> meta = (Map<String, Object>) more.getControlState("info_flex", "metadata");
        // Keys run from headsculpture_2 down to headsculpture_0, so the last superior comes first.
        // Item 2 (employee 3001) gets its stored photo path under /image/, and item 1 (employee
        // 3002, no photo) gets the default head icon.
        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("items");
        assertEquals(List.of("headsculpture_2", "headsculpture_1", "headsculpture_0"),
                items.stream().map(i -> String.valueOf(i.get("key"))).collect(Collectors.toList()));
        assertEquals("/image/pic/zs.png", items.get(2).get("imageKey"));
        assertEquals("/icons/pc/other/default_head.png", items.get(1).get("imageKey"));
    }
}
