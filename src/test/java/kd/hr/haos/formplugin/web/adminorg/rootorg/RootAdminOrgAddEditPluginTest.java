/*
 * Drives the root admin-org add form reached from the root-org popup. Setup seeds change scene
 * 1010, a struct project and full data permission for user 1, opens the popup under the org detail
 * form and clicks the add link. The tests check the add form's starting values, a save that fails
 * without a name and then succeeds, closing both dialogs, and closing without saving.
 */
package kd.hr.haos.formplugin.web.adminorg.rootorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class RootAdminOrgAddEditPluginTest extends HostCase {
    /**
     * Holds the add form opened during setup, so its return data and closed state can still be
     * read after view no longer finds it.
     */
    private FormView add;

    @BeforeEach
    void open() {
        start("""
                {"user": {"id": 1}, "data": {"haos_changescene": [{"id": 1010, "number": "ADD", "name": "新设"}],
                  "haos_structproject": [{"id": 1010, "name": "行政组织架构"}], "hrcs_dataperm": [{"id": 1, "user": 1, "allorg": true}]},
                 "open": {"form": "haos_rootadminorgpop", "parent": "haos_adminorgdetail"}}""");
        // Clicking addneworgfont is what opens haos_adminorg_initadd, which view then finds by
        // form id.
        act("{\"act\": \"click\", \"control\": \"addneworgfont\"}");
        add = view("haos_adminorg_initadd");
    }

    @Test
    void opensWithAddSceneAndIndexUnchanged() {
        // The change scene is set to 1010, the only seeded scene, and index starts at 1, yet the
        // model reports no change, so these defaults do not count as user edits.
        assertEquals(1010L, add.getModel().getDataEntity().getLong("changescene.id"));
        assertEquals(1, add.getModel().getDataEntity().getInt("index"));
        assertFalse(add.getModel().getDataChanged());
    }

    @Test
    void savingReturnsTrueAndClosesBothDialogsOnlyOnceTheNameIsGiven() {
        // The first save has only a number, so it fails on the required name: one failure line is
        // journaled, the form stays open and nothing is stored.
        act("{\"act\": \"set\", \"field\": \"number\", \"value\": \"HR01\"}");
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        assertEquals(1, journal("operation save: failure: 请填写“名称”。").size());
        assertFalse(add.isClosed());
        assertTrue(Store.current().all("haos_adminorgdetail").isEmpty());

        act("{\"act\": \"set\", \"field\": \"name\", \"value\": \"集团\"}");
        act("{\"act\": \"operation\", \"key\": \"save\"}");

        // The second save stores one detail row with the entered number, returns TRUE to the
        // opener, closes both the add form and the popup, and leaves a success message on the
        // detail form.
        DynamicObject saved = Store.current().all("haos_adminorgdetail").get(0);
        assertEquals("HR01", saved.getString("number"));
        assertEquals(Boolean.TRUE, add.getReturnData());
        assertNull(view("haos_adminorg_initadd"));
        assertNull(view("haos_rootadminorgpop"));
        assertTrue(view("haos_adminorgdetail").getMessages().get(0).startsWith("success:"));
        // Opening the tab list afterwards journals a tree line that starts with the saved row's
        // id, so the new row appears in the tree.
        Runner.open(JSON.parseObject("{\"form\": \"haos_adminorgtablist\"}"));
        assertEquals(1, journal("tree:\n    " + saved.getPkValue() + " ").size());
    }

    @Test
    void closingWithoutSavingReturnsNothing() {
        // Closing without saving leaves the return data null, keeps the popup open and stores
        // nothing.
        act("{\"act\": \"close\", \"form\": \"haos_adminorg_initadd\"}");

        assertNull(add.getReturnData());
        assertNotNull(view("haos_rootadminorgpop"));
        assertTrue(Store.current().all("haos_adminorgdetail").isEmpty());
    }
}
