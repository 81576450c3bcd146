/*
 * Tests haos_hismainpeople, which swaps a card view and a list view of an org's main people in its
 * mainflex panel and passes the org's company and department names to them. The buttons close one
 * child before they open the other, and the focused button is kept in a custom param.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgHisMainPeopleShiftPluginTest extends HostCase {

    private static FormView open(String params) {
        // Org 300 belongs to company 1 and department 200, whose names the page hands to its child
        // views.
        return start("""
                {"data": {"haos_adminorgdetail": [{"id": 1, "name": "集团"}, {"id": 200, "name": "市场部"},
                  {"id": 300, "name": "品牌组", "belongcompany": 1, "belongdept": 200}]},
                 "open": {"form": "haos_hismainpeople", "params": %s}}""".formatted(params));
    }

    @Test
    void theCardShowsFirstAndTheButtonsSwitchViewsWithTheOrgNames() {
        FormView shift = open("{\"currentObjectPKId\": \"300\"}");
        FormView card = view("haos_hismainpeoplecard");
        assertEquals("集团", card.getFormShowParameter().getCustomParam("belong_comp_name"));
        assertEquals("市场部", card.getFormShowParameter().getCustomParam("belong_dept_name"));
        assertEquals("mainflex", card.getFormShowParameter().getOpenStyle().getTargetKey());

        // listbutton closes the card and opens the list on bill haos_hismainpeoplelist for the
        // same org, recording listbutton as focused.
        act("{\"act\": \"click\", \"form\": \"haos_hismainpeople\", \"control\": \"listbutton\"}");
        assertTrue(card.isClosed());
        FormView list = view("haos_hismainpeoplelistform");
        assertEquals("haos_hismainpeoplelist", ((kd.bos.mvc.list.ListView) list).getBillFormId());
        assertEquals("300", list.getFormShowParameter().getCustomParam("currentObjectPKId"));
        assertEquals("listbutton", shift.getFormShowParameter().getCustomParam("focusButton"));

        // Clicking the focused button again opens nothing new; cardbutton then closes the list and
        // takes the theme colour.
        act("{\"act\": \"click\", \"form\": \"haos_hismainpeople\", \"control\": \"listbutton\"}");
        assertEquals(1, journal("open haos_hismainpeoplelistform").size());
        act("{\"act\": \"click\", \"form\": \"haos_hismainpeople\", \"control\": \"cardbutton\"}");
        assertTrue(list.isClosed());
        assertEquals(java.util.Map.of("fc", "themeColor"), shift.getControlState("cardbutton", "metadata"));
    }

    @Test
    void withoutAnOrgTheCardGetsNoNames() {
        // Without currentObjectPKId the card opens with no company name.
        open("{}");
        assertNull(view("haos_hismainpeoplecard").getFormShowParameter().getCustomParam("belong_comp_name"));
    }
}
