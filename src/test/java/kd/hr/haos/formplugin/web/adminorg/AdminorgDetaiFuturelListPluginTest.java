/*
 * Drives the future-version list opened under the org detail form, with "now" fixed so due and
 * future versions are predictable. open() seeds waiting versions 101 and 201, a change log entry
 * that records a failure for 201, and full-name rows for boid 100 and 200. The tests read the
 * list's journal for the rendered rows. They select rows and run operations that modify, retry or
 * revoke a version, then check the store and the number of page reloads.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminorgDetaiFuturelListPluginTest extends HostCase {

    /**
     * Shared seed for every test here. Version 210 has datastatus "1" and versions 100 and 200 are
     * current, so none of them should appear in the list.
     */
    private static void open() {
        start("""
                {"now": "2025-06-15",
                 "data": {
                  "haos_orgchangetype": [{"id": 1030, "name": "信息变更"}],
                  "haos_changescene": [{"id": 1030, "name": "更名", "orgchangetype": 1030}],
                  "haos_adminorgdetail": [
                    {"id": 100, "boid": 100, "name": "华东公司"},
                    {"id": 101, "boid": 100, "number": "HD", "name": "华东区域公司", "iscurrentversion": false, "datastatus": "0",
                     "bsed": "2099-01-01", "changescene": 1030},
                    {"id": 200, "boid": 200, "name": "华南公司"},
                    {"id": 201, "boid": 200, "name": "华南区域公司", "iscurrentversion": false, "datastatus": "0", "bsed": "2099-03-01"},
                    {"id": 210, "boid": 200, "name": "华南公司", "iscurrentversion": false, "datastatus": "1", "bsed": "2000-01-01"}],
                  "haos_adminorgchangelog": [{"id": 1, "entryentity": [
                    {"aftervid": 201, "entrydatastatus": "生效失败", "errormsg": "上级组织已停用"}]}],
                  "haos_adminorgfullname": [
                    {"id": 1, "adminorg": 100, "fullname": "集团_华东公司", "startdate": "2000-01-01", "enddate": "2098-12-31"},
                    {"id": 2, "adminorg": 100, "fullname": "集团_华东区域公司", "startdate": "2099-01-01", "enddate": "2999-12-31"},
                    {"id": 3, "adminorg": 200, "fullname": "集团_华南公司", "startdate": "2000-01-01", "enddate": "2020-12-31"}]},
                 "open": {"form": "haos_adminorgfuturelist", "parent": "haos_adminorgdetail"}}""");
    }

    @Test
    void waitingVersionsShowTheirLoggedFailureAndLatestFullName() {
        open();
        // Only 101 and 201 are non-current with datastatus "0", which gives exactly two rendered
        // rows.
        assertEquals(2, journal("[haos_adminorgfuturelist] row").size());
        // Version 101 has no change log entry, so status and reason stay empty. Its full name
        // comes from boid 100's full-name row whose period starts at 101's effective date, not
        // from the earlier row.
        assertEquals(1, journal("\"id\":101,").stream().filter(r -> r.contains("\"effectstatus\":\"\",\"failreason\":\"\","
                + "\"fullname\":\"集团_华东区域公司\"")).count());
        // Version 201 takes status and reason from the log entry whose aftervid is 201. The only
        // full-name row of boid 200 ends long before 201 takes effect, so fullname renders empty.
        assertEquals(1, journal("\"id\":201,").stream().filter(r -> r.contains("\"effectstatus\":\"生效失败\","
                + "\"failreason\":\"上级组织已停用\",\"fullname\":\"\"")).count());
    }

    @Test
    void savingAnOpenedVersionAndRetryingRefreshTheListAndClosingItClosesItsParent() {
        open();
        // Select, modify, edit and future_save_change run in this order. The name must be set on
        // the opened version before the save operation, which is what writes it to the journal
        // once.
        act("{\"act\": \"select\", \"rows\": [101]}");
        act("{\"act\": \"operation\", \"key\": \"modify\"}");
        act("{\"act\": \"set\", \"field\": \"name\", \"value\": \"华东大区公司\"}");
        act("{\"act\": \"operation\", \"key\": \"future_save_change\"}");
        assertEquals(1, journal("\"name\":\"华东大区公司\"").size());
        act("{\"act\": \"operation\", \"form\": \"haos_adminorgfuturelist\", \"key\": \"future_revoke\"}");
        // Three first-page loads are expected: the initial render plus one refresh after each of
        // the two operations.
        assertEquals(3, journal("[haos_adminorgfuturelist] page 1").size());

        FormView parent = view("haos_adminorgdetail");
        // Closing the future list must also close the detail form it was opened from.
        act("{\"act\": \"close\", \"form\": \"haos_adminorgfuturelist\"}");
        assertTrue(parent.isClosed());
    }

    @Test
    void retryClearsAFailureOrMakesADueVersionTakeEffectAndRevokeTakesOneOut() {
        open();
        act("{\"act\": \"select\", \"rows\": [201]}");
        // Version 201 still lies after the fixed now, so retrying only resets it to "待生效" and
        // drops the failure reason.
        act("{\"act\": \"operation\", \"key\": \"future_retry\"}");
        assertEquals(1, journal("\"id\":201,").stream().filter(r -> r.contains("\"effectstatus\":\"待生效\",\"failreason\":\"\"")).count());

        DynamicObject due = Store.current().find("haos_adminorgdetail", 101L);
        // GregorianCalendar months are zero-based, so month index 5 is the sixth month. This puts
        // 101's bsed before the fixed now and makes it due.
        due.set("bsed", new GregorianCalendar(2025, 5, 1).getTime());
        Store.current().save(due);
        act("{\"act\": \"select\", \"rows\": [101]}");
        act("{\"act\": \"operation\", \"key\": \"future_retry\"}");
        // A retry on a due version makes it take effect, so the current record of boid 100 now
        // carries 101's name.
        assertEquals("华东区域公司", Store.current().find("haos_adminorgdetail", 100L).getString("name"));
        act("{\"act\": \"select\", \"rows\": [201]}");
        // Revoking 201 marks it "-1" and removes its change log entry. With 101 already in effect,
        // the refreshed list has no rows left.
        act("{\"act\": \"operation\", \"key\": \"future_revoke\"}");
        assertEquals("-1", Store.current().find("haos_adminorgdetail", 201L).getString("datastatus"));
        assertTrue(Store.current().find("haos_adminorgchangelog", 1L).getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals(1, journal("[haos_adminorgfuturelist] page 1: 0 of 0 rows").size());
    }
}
