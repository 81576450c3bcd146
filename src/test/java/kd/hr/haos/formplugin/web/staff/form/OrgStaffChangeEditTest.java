/*
 * Checks how the staff form sets up a stored record on opening, depending on view or edit status,
 * cycle and year. In edit mode it applies the project's dimensions, fills each row's parent long
 * name and hides the copy action for past monthly records. These changes must not mark the model
 * dirty. A page-cache flag isInit makes an import rebind skip the project setup once, and the
 * setup runs again on the next refresh.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffChangeEditTest extends HostCase {
    /** Staff 42: monthly, 2023, project 21 with dimension 11; rows for the root org 1001 and for 1002, 1003. */
    private static FormView open(String status, String cycle, String year) {
        // The placeholders take year, cycle and status in that order. Full-name record 71 covers
        // the clock date 2024-06-01 and record 72 ended in 2019, so only 71 can supply org 1002's
        // long name.
        return start("""
                {"now": "2024-06-01", "data": {
                  "haos_adminorgdetail": [{"id": 1001, "boid": 1001, "name": "总部"},
                    {"id": 1002, "boid": 1002, "name": "人力部", "parentorg": 1001},
                    {"id": 1003, "boid": 1003, "name": "财务部", "parentorg": 1001}],
                  "haos_adminorgfullname": [
                    {"id": 71, "adminorg": 1002, "fullname": "总部_人力部", "startdate": "2020-01-01", "enddate": "2999-12-31"},
                    {"id": 72, "adminorg": 1002, "fullname": "人力部", "startdate": "2010-01-01", "enddate": "2019-12-31"}],
                  "haos_dynamicdimension": [{"id": 11, "number": "D01", "name": "职级"}],
                  "haos_staffcycle": [{"id": 1010, "name": "年度"}, {"id": 1020, "name": "月度"}],
                  "haos_staffproject": [{"id": 21, "number": "P1", "name": "集团编制", "dimension": [11]}],
                  "haos_staff": [{"id": 42, "name": "月度编制", "year": "%s", "staffcycle": %s, "staffproject": 21, "enable": "1",
                    "bentryentity": [{"id": 421, "buseorg": 1001, "bcontrolstrategy": "1"},
                      {"id": 422, "buseorg": 1002, "bcontrolstrategy": "2"},
                      {"id": 423, "buseorg": 1003, "bcontrolstrategy": "1", "bparentlongname": "旧名"}]}]},
                 "open": {"form": "haos_staff", "pkId": 42, "status": "%s"}}""".formatted(year, cycle, status));
    }

    /**
     * Reads the parent long name of one use-org row by zero-based index.
     */
    private static String longName(FormView form, int row) {
        return form.getModel().getEntryEntity("bentryentity").get(row).getString("bparentlongname");
    }

    @Test
    void editModeAppliesTheProjectFillsLongNamesAndHidesCopyForPastMonthly() {
        // Monthly cycle 1020 with year 2023 counts as a past monthly record, which is the case
        // that hides copyuseorgdetail.
        FormView form = open("EDIT", "1020", "2023-01-01");
        assertEquals(1, form.getModel().getDataEntity().getDynamicObjectCollection("dimension").size());
        assertEquals(Boolean.TRUE, form.getControlState("muldimensionpanel", "visible"));
        assertEquals(Boolean.TRUE, form.getControlState("belasticcount", "visible"));
        // Row 0 is root org 1001, which has no full-name record, so it stays empty. Row 1 takes
        // record 71 rather than the expired 72. Row 2 keeps its stored name.
        assertEquals(List.of("", "总部_人力部", "旧名"), List.of(longName(form, 0), longName(form, 1), longName(form, 2)));
        assertEquals(Boolean.FALSE, form.getControlState("copyuseorgdetail", "visible"));
        assertEquals(Boolean.FALSE, form.getControlState("buseorg", "enable[1]"));
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void rebindAfterImportSkipsTheProjectSetupOnlyOnce() {
        FormView form = open("EDIT", "1020", "2023-01-01");
        // The journal entries for muldimensionpanel.visible count how many times the project setup
        // ran.
        int before = journal("muldimensionpanel.visible").size();
        act("{\"act\": \"operation\", \"key\": \"importuseorgdetail\"}");
        // Import leaves isInit set to "true" in the page cache and adds no setup entry.
        assertEquals(before, journal("muldimensionpanel.visible").size());
        assertEquals("true", form.getPageCache().get("isInit"));

        act("{\"act\": \"operation\", \"key\": \"refresh\"}");
        // The following refresh runs the setup exactly once more and clears the flag. Without the
        // clear, every later rebind would skip the setup.
        assertEquals(before + 1, journal("muldimensionpanel.visible").size());
        assertNull(form.getPageCache().get("isInit"));
    }

    @Test
    void viewModeAndYearlyOrCurrentRecordsKeepDefaults() {
        // In view mode with a far-future year, no control state is written, yet the long name is
        // still filled.
        FormView view = open("VIEW", "1020", "2999-01-01");
        assertNull(view.getControlState("muldimensionpanel", "visible"));
        assertNull(view.getControlState("copyuseorgdetail", "visible"));
        assertEquals("总部_人力部", longName(view, 1));

        // A yearly cycle leaves the copy action alone even for a past year.
        FormView yearly = open("EDIT", "1010", "2022-01-01");
        assertNull(yearly.getControlState("copyuseorgdetail", "visible"));
    }
}
