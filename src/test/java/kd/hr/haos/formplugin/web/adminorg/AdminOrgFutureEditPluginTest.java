/*
 * Tests the page for a future admin-org version, 101 of org 100, seeded with a change log that
 * ties the version to disable scene 1050. Each test opens the page in a given status with a row
 * built by version(). It then runs future_modify and future_save_disable and checks page state,
 * stored data, opened views and journal lines.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgFutureEditPluginTest extends HostCase {

    /**
     * version is the JSON of the second detail row, status is the page status and params is the
     * custom param JSON; the change log entry for aftervid 101 records scene 1050 and reason 11.
     */
    private static FormView open(String version, String status, String params) {
        return start("""
                {"data": {
                  "haos_orgchangetype": [{"id": 1040, "name": "停用"}, {"id": 1030, "name": "信息变更"}],
                  "haos_changereason": [{"id": 11, "name": "业务收缩"}],
                  "haos_changescene": [{"id": 1050, "name": "停用", "orgchangetype": 1040, "changereason": [11]},
                                       {"id": 1030, "name": "更名", "orgchangetype": 1030}],
                  "haos_adminorgdetail": [
                    {"id": 100, "boid": 100, "name": "华东公司"},
                    %s],
                  "haos_adminorgchangelog": [{"id": 1, "entryentity": [{"aftervid": 101, "changescene": 1050, "changereason": 11}]}]},
                 "open": {"form": "haos_adminorgdetailfuture", "pkId": 101, "status": "%s", "params": %s}}"""
                .formatted(version, status, params));
    }

    /**
     * Builds version 101 of org 100, not current and open to 2999-12-31; data status and start
     * date vary per test.
     */
    private static String version(String dataStatus, String bsed) {
        return """
                {"id": 101, "boid": 100, "number": "HD", "name": "华东公司", "iscurrentversion": false, "datastatus": "%s",
                 "bsed": "%s", "bsled": "2999-12-31"}""".formatted(dataStatus, bsed);
    }

    @Test
    void modifyOpensTheLockedDisablePageWhoseSaveShowsTheFutureVersion() {
        FormView viewPage = open(version("0", "2099-01-01"), "VIEW", "{}");
        // Data status 0 with a start date far in the future reads as status C; the modify button
        // shows and loading leaves the model unchanged.
        assertEquals("C", viewPage.getModel().getValue("status"));
        assertEquals(true, viewPage.getControlState("future_modify", "visible"));
        assertFalse(viewPage.getModel().getDataChanged());

        // Modify closes the view page and reopens the form for editing as a disable operation,
        // matching the logged disable scene. Only the effective date is editable and only the
        // disable save button shows.
        act("{\"act\": \"operation\", \"key\": \"future_modify\"}");
        assertTrue(viewPage.isClosed());
        FormView edit = view("haos_adminorgdetailfuture");
        assertEquals("disableorg", edit.getFormShowParameter().getCustomParam("adminorg_operation"));
        assertEquals(false, edit.getControlState("name", "enable"));
        assertEquals(true, edit.getControlState("bsed", "enable"));
        assertEquals(true, edit.getControlState("future_save_disable", "visible"));
        assertEquals(false, edit.getControlState("future_save_add", "visible"));

        act("{\"act\": \"set\", \"field\": \"bsed\", \"value\": \"2099-02-01\"}");
        act("{\"act\": \"operation\", \"key\": \"future_save_disable\"}");
        assertTrue(edit.isClosed());
        // The new start date is written to stored row 101 itself. Because that date still lies
        // ahead, the page shown afterwards is future version 101.
        assertEquals("2099-02-01", Store.current().find("haos_adminorgdetail", 101L).getString("bsed").substring(0, 10));
        FormView shown = view("haos_adminorgdetailfuture");
        assertEquals(101L, (long) shown.getModel().getDataEntity().getLong("id"));
        assertEquals("success: 保存成功。", edit.getMessages().get(0));
    }

    @Test
    void aVersionNoLongerWaitingIsNeitherModifiedNorSaved() {
        // Data status 1 means the version is no longer pending. Both operations are refused with
        // the same tip, the page stays open, and the only open journal line is the first one.
        FormView page = open(version("1", "2024-01-01"), "EDIT", "{}");
        act("{\"act\": \"operation\", \"key\": \"future_modify\"}");
        act("{\"act\": \"operation\", \"key\": \"future_save_disable\"}");
        assertEquals(2, journal("tip: 数据状态已更新，请刷新后再试。").size());
        assertFalse(page.isClosed());
        assertEquals(1, journal("open ").size());
    }

    @Test
    void savingAVersionDueTodayShowsTheLiveOrganization() {
        // Because start date 2024-01-01 has already been reached, the save shows the live detail
        // page of org 100 instead of version 101.
        open(version("0", "2024-01-01"), "EDIT", "{}");
        act("{\"act\": \"operation\", \"key\": \"future_save_disable\"}");
        assertEquals(100L, (long) view("haos_adminorgdetail").getModel().getDataEntity().getLong("id"));
    }

    @Test
    void withoutALoggedSceneNoSaveButtonShows() {
        // No change log entry names version 101, so there is no scene: modify is hidden,
        // changescene is empty and no future_save control is ever set visible.
        FormView page = start("""
                {"data": {"haos_adminorgdetail": [{"id": 101, "boid": 100, "datastatus": "0"}]},
                 "open": {"form": "haos_adminorgdetailfuture", "pkId": 101, "status": "EDIT"}}""");
        assertEquals(false, page.getControlState("future_modify", "visible"));
        assertNull(page.getModel().getValue("changescene"));
        assertTrue(journal("control future_save").stream().noneMatch(line -> line.endsWith("true")));
    }
}
