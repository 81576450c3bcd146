/*
 * Checks the org detail header for org 100, opened from the detail form with a search date. It
 * shows the version in effect on that date, the owning company, counts of permitted subordinates,
 * the org's age and its type. Leader names are masked, with a click to unmask them and a link to
 * the full leader list. The change control opens a picker limited to granted orgs, and a pick
 * there reopens the detail page. A dotted search date aborts opening with a business exception.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgTopInfoEditPluginTest extends HostCase {
    /**
     * DATA is a JSON fragment without outer braces that open wraps; org 100 has a current record,
     * a disabled 2010–2019 version named 华东分公司 and a 2020 version with company 1 and type 2, while
     * user 7 holds 100 alone and 201 with its subordinates.
     */
    private static final String DATA = """
            "user": {"id": 7},
            "data": {
              "haos_structproject": [{"id": 1010, "name": "行政组织架构"}],
              "haos_adminorgtypestd": [{"id": 1020, "name": "公司"}],
              "haos_adminorgtype": [{"id": 2, "name": "分公司", "adminorgtypestd": 1020}],
              "haos_adminorgdetail": [
                {"id": 1, "boid": 1, "name": "集团"},
                {"id": 11, "boid": 1, "name": "集团", "iscurrentversion": false, "bsed": "2000-01-01", "bsled": "2999-12-31"},
                {"id": 100, "boid": 100, "name": "华东公司", "structlongnumber": "1!100"},
                {"id": 110, "boid": 100, "name": "华东分公司", "iscurrentversion": false, "datastatus": "2",
                 "bsed": "2010-03-01", "bsled": "2019-12-31", "enable": "0", "establishmentdate": "2010-03-01"},
                {"id": 111, "boid": 100, "name": "华东公司", "iscurrentversion": false, "bsed": "2020-01-01",
                 "bsled": "2999-12-31", "belongcompany": 1, "adminorgtype": 2, "establishmentdate": "2010-03-01"},
                {"id": 200, "boid": 200, "name": "市场部"},
                {"id": 201, "boid": 201, "name": "销售部", "structlongnumber": "1!100!201"},
                {"id": 2011, "boid": 2011, "name": "销售二部", "structlongnumber": "1!100!2011"},
                {"id": 300, "boid": 300, "name": "销售一组"}],
              "haos_adminorgstruct": [
                {"id": 2, "adminorg": 100, "structproject": 1010, "structlongnumber": "1!100", "startdate": "2000-01-01", "enddate": "2999-12-31"},
                {"id": 3, "adminorg": 200, "parentorg": 100, "structproject": 1010, "structlongnumber": "1!100!200", "startdate": "2000-01-01", "enddate": "2999-12-31"},
                {"id": 4, "adminorg": 201, "parentorg": 100, "structproject": 1010, "structlongnumber": "1!100!201", "startdate": "2000-01-01", "enddate": "2999-12-31"},
                {"id": 6, "adminorg": 2011, "parentorg": 100, "structproject": 1010, "structlongnumber": "1!100!2011", "startdate": "2000-01-01", "enddate": "2999-12-31"},
                {"id": 5, "adminorg": 300, "parentorg": 201, "structproject": 1010, "structlongnumber": "1!100!201!300", "startdate": "2000-01-01", "enddate": "2999-12-31"}],
              "hrcs_dataperm": [{"id": 1, "user": 7, "org": 100}, {"id": 2, "user": 7, "org": 201, "containssub": true}],
              "hrpi_employee": [{"id": 501, "empnumber": "E001", "name": "张三丰"}, {"id": 502, "empnumber": "E002", "name": "李四"}],
              "hrpi_empposorgrel": [{"id": 601, "employee": 501}, {"id": 602, "employee": 502}],
              "haos_chargeperson": [
                {"id": 701, "adminorg": 100, "empposorgrel": 601, "effdt": "2020-01-01"},
                {"id": 702, "adminorg": 100, "empposorgrel": 602, "effdt": "2020-01-01"}],
              "host_privacyrule": [{"id": 1, "entity": "hrpi_employee", "field": "name", "strategy": "CLICKVIEW", "keepstart": 1}]}""";

    /**
     * Every open targets org 100 from the detail form; searchDate is spliced in as given,
     * unchecked.
     */
    private static FormView open(String searchDate) {
        return start("{" + DATA + ", \"open\": {\"form\": \"haos_orgdetailtopinfo\", \"parent\": \"haos_adminorgdetail\","
                + " \"params\": {\"currentObjectPKId\": \"100\", \"searchdate\": \"" + searchDate + "\"}}}");
    }

    @Test
    void headerShowsTheVersionOfTheSearchDateAndCountsOnlyPermittedSubordinates() {
        FormView top = open("2025-06-15");
        assertEquals("华东公司", top.getModel().getValue("orgname"));
        // The 2020 version belongs to company 1, whose name is 集团.
        assertEquals("集团", top.getControlState("labelap02", "text"));
        // Of 100's children 200, 201 and 2011, only 201 is granted, giving 1; adding 300 under 201
        // gives 2 permitted subordinates in all.
        assertEquals("1", top.getControlState("labelap04", "text"));
        assertEquals("2", top.getControlState("labelap06", "text"));
        // From 2010-03-01 to 2025-06-15 is 15 years to 2025-03-01, 3 months to 2025-06-01, then 14
        // days.
        assertEquals("已成立15年3个月14天", top.getControlState("establishmentdate", "text"));
        // The type label takes the version's adminorgtype 2, named 分公司.
        assertEquals("分公司", top.getControlState("depaerttype", "text"));
        assertEquals(true, top.getControlState("depaerttype", "visible"));
        assertEquals(false, top.getControlState("willstoplabelflex", "visible"));
        // The privacy rule keeps one leading character of the name, so a three-character name
        // shows its first character and two asterisks.
        assertEquals("张**", top.getControlState("managername0", "text"));
        // moreap shows because org 100 has two leaders in effect.
        assertEquals(true, top.getControlState("moreap", "visible"));

        // Unmasking reveals the full name and hides the view_desensitize control itself.
        act("{\"act\": \"click\", \"control\": \"view_desensitize\"}");
        assertEquals("张三丰", top.getControlState("managername0", "text"));
        assertEquals(false, top.getControlState("view_desensitize", "visible"));

        // The leader list param orders employee E001 before E002.
        act("{\"act\": \"click\", \"control\": \"moreap\"}");
        String leaders = view("haos_leaderlist").getFormShowParameter().getCustomParam("moreap");
        assertTrue(leaders.indexOf("E001") < leaders.indexOf("E002"));
    }

    @Test
    void aPastSearchDateShowsTheVersionThenInEffectThoughItHasExpired() {
        // On 2015-06-01 the 2010–2019 version applies although it has datastatus 2 and is
        // disabled; no leader is in effect before 2020, so nobody shows, and it has no company, so
        // labelap02 is empty.
        FormView top = open("2015-06-01");
        assertEquals("华东分公司", top.getModel().getValue("orgname"));
        assertEquals(false, top.getControlState("enablelabelflex", "visible"));
        assertEquals(true, top.getControlState("nobody", "visible"));
        assertEquals("", top.getControlState("labelap02", "text"));

        // In 2005 no version of 100 is in effect yet, and unmasking leaves managername0 without
        // text.
        top = open("2005-01-01");
        act("{\"act\": \"click\", \"control\": \"view_desensitize\"}");
        assertNull(top.getControlState("managername0", "text"));
    }

    @Test
    void pickingAnotherOrganizationReopensTheDetailPageForIt() {
        open("2025-06-15");
        act("{\"act\": \"click\", \"control\": \"change\"}");
        // Each row line is cut between its first colon and first comma, so a line holding
        // {"id":100,... yields 100; the picker lists 100 then 201.
        assertEquals(List.of("100", "201"), journal("[haos_adminorgtreelistf7] row").stream()
                .map(r -> r.substring(r.indexOf(":") + 1, r.indexOf(","))).toList());
        // Closing the picker without a pick leaves the detail form with no primary key loaded.
        act("{\"act\": \"close\", \"form\": \"haos_adminorgtreelistf7\"}");
        assertNull(view("haos_adminorgdetail").getModel().getDataEntity().getPkValue());

        act("{\"act\": \"click\", \"control\": \"change\"}");
        // Picking 201 loads 201 into the detail form.
        act("{\"act\": \"pick\", \"form\": \"haos_adminorgtreelistf7\", \"rows\": [201]}");
        assertEquals(201L, view("haos_adminorgdetail").getModel().getDataEntity().getPkValue());
    }

    @Test
    void withoutPermittedOrganizationsThePickerOffersNone() {
        // Removes both grants from DATA by exact text replacement, leaving an empty hrcs_dataperm
        // array; the search text must match DATA character for character or the grants stay.
        start("{" + DATA.replace("{\"id\": 1, \"user\": 7, \"org\": 100}, {\"id\": 2, \"user\": 7, \"org\": 201, \"containssub\": true}", "")
                + ", \"open\": {\"form\": \"haos_orgdetailtopinfo\", \"parent\": \"haos_adminorgdetail\","
                + " \"params\": {\"currentObjectPKId\": \"100\", \"searchdate\": \"2025-06-15\"}}}");
        act("{\"act\": \"click\", \"control\": \"change\"}");
        // The picker prints a single page line reporting zero rows.
        assertEquals(List.of("[haos_adminorgtreelistf7] page 1: 0 of 0 rows"), journal("[haos_adminorgtreelistf7] page"));
    }

    @Test
    void anUnreadableSearchDateIsRefused() {
        KDBizException e = assertThrows(KDBizException.class, () -> open("15.06.2025"));
        // The error code is the plugin's simple class name, as on the related-info page.
        assertEquals("AdminOrgTopInfoEditPlugin", e.getErrorCode().getCode());
    }
}
