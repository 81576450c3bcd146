/*
 * Drives the mobile drill-down selector through its custom control events and checks each payload
 * it sends back. The selector is opened as a multi-select lookup with 220 preselected. custom()
 * sends an event to the control, sent() parses the newest payload from the journal, and names()
 * lists the name fields of one array in that payload. The second test swaps in a close callback to
 * capture what an empty confirm returns.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture;

class AdminOrgDrillDownMobListPluginTest extends AdminOrgTreeFixture {
    /**
     * queryDate and returnType are passed through unchanged, and 220 is the preselected org
     * reported in selectedOrg.
     */
    private static final String OPEN = "{\"form\": \"haos_adminorgmobdrill\", \"parent\": \"haos_adminorgdetail\", \"lookUp\": true, "
            + "\"multiSelect\": true, \"selected\": [220], \"params\": {\"queryDate\": \"1\", \"returnType\": \"boid\"}}";

    @Test
    void drillsDownFromTheCommonRootAndReturnsTheChosenOrgs() {
        open(OPEN);
        JSONObject init = sent();
        assertEquals("init", init.getString("eventName"));
        assertEquals("[集团, 华东公司, 华南公司]", names(init, "org"));
        // hasSub on the second org tells the client it can drill further.
        assertEquals(true, init.getJSONObject("data").getJSONArray("org").getJSONObject(1).getBoolean("hasSub"));
        assertEquals("[人事部]", names(init, "selectedOrg"));

        // Navigating into org 200 adds a crumb after the root crumb. nextPage then sends the next
        // batch of children, and orgId -1 returns to the root crumb alone.
        custom("navigate", "{\"orgId\": \"200\"}");
        assertEquals("[财务部, 人事部]", names(sent(), "org"));
        assertEquals("[选择组织, 华东公司]", names(sent(), "navigationBar"));
        custom("nextPage", null);
        assertEquals("[旧部门, 新设部]", names(sent(), "org"));
        custom("navigate", "{\"orgId\": \"-1\"}");
        assertEquals("[选择组织]", names(sent(), "navigationBar"));
        // The search reply echoes the requestNumber it was given.
        custom("search", "{\"inputStr\": \"部\", \"requestNumber\": \"7\"}");
        assertEquals("7", sent().getJSONObject("data").getString("requestNumber"));

        custom("confirm", "[\"210\", \"220\"]");
        // Confirm returns the chosen ids to the parent as selected rows.
        assertEquals(List.of("[haos_adminorgmobdrill] return to parent: selected rows [210, 220]"), journal("return to parent"));
    }

    @Test
    void confirmingNothingClearsTheField() {
        open(OPEN);
        ListSelectedRowCollection[] returned = new ListSelectedRowCollection[1];
        // The callback is installed after opening, so it receives whatever confirm returns.
        view("haos_adminorgmobdrill").getFormShowParameter().setCloseCallBack(new kd.bos.form.CloseCallBack(
                new kd.bos.form.plugin.AbstractFormPlugin() {
                    @Override
                    public void closedCallBack(ClosedCallBackEvent e) {
                        returned[0] = (ListSelectedRowCollection) e.getReturnData();
                    }
                }, "org"));
        custom("confirm", "[]");
        // Confirming an empty list returns an empty collection with the clear flag set, so the
        // parent field gets cleared instead of left as it was.
        assertTrue(returned[0].isEmpty());
        assertTrue(returned[0].isClearFlag());
    }

    private static void custom(String event, String args) {
        act(new JSONObject().fluentPut("act", "custom").fluentPut("control", "kdorgdrildownmoblistap")
                .fluentPut("event", event).fluentPut("args", args).toJSONString());
    }

    private static JSONObject sent() {
        // Each payload is journaled as "kdorgdrildownmoblistap.data = <json>". The newest line is
        // parsed from just after the three-character separator.
        List<String> lines = journal("kdorgdrildownmoblistap.data = ");
        String last = lines.get(lines.size() - 1);
        return JSON.parseObject(last.substring(last.indexOf(" = ") + 3));
    }

    private static String names(JSONObject sent, String key) {
        // List.toString renders the names as "[a, b]", which is the form the assertions compare.
        return sent.getJSONObject("data").getJSONArray(key).stream()
                .map(o -> ((JSONObject) o).getString("name")).collect(Collectors.toList()).toString();
    }
}
