/*
 * Drives the root-org popup, which either turns a platform admin org into the HR root or opens a
 * form to add a new one. Setup seeds three platform orgs (enabled root 1001, its enabled child
 * 1002 and disabled root 1003) plus full data permission, then opens the popup under the org
 * detail form. The tests pick from the platform tree lookup and check what lands in
 * haos_adminorgdetail, which dialogs stay open, and whether messages go to the detail form or to
 * the popup.
 */
package kd.hr.haos.formplugin.web.adminorg.rootorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class RootAdminOrgPopEditPluginTest extends HostCase {
    /**
     * The detail form behind the popup: success messages land here, while business errors show on
     * the popup itself.
     */
    private FormView parent;

    @BeforeEach
    void open() {
        start("""
                {"user": {"id": 1}, "data": {
                  "haos_structproject": [{"id": 1010, "name": "行政组织架构"}], "hrcs_dataperm": [{"id": 1, "user": 1, "allorg": true}],
                  "bos_adminorg": [
                    {"id": 1001, "number": "G01", "name": "集团", "enable": "1"},
                    {"id": 1002, "number": "G01-01", "name": "华东公司", "parent": 1001, "enable": "1"},
                    {"id": 1003, "number": "G02", "name": "旧集团", "enable": "0"}]},
                 "open": {"form": "haos_rootadminorgpop", "parent": "haos_adminorgdetail"}}""");
        parent = view("haos_adminorgdetail");
    }

    @Test
    void pickedPlatformRootBecomesHrRootAndClosesDialog() {
        // Clicking the font link opens the platform tree lookup, and the other tests open the same
        // lookup through the flex control.
        act("{\"act\": \"click\", \"control\": \"addplatformorgfont\"}");
        act("{\"act\": \"pick\", \"form\": \"bos_adminorg_treelistF7\", \"rows\": [1001]}");

        // The HR row reuses platform id 1001 both as its own id and as boid, and copies the
        // platform number.
        DynamicObject hrOrg = Store.current().find("haos_adminorgdetail", 1001L);
        assertNotNull(hrOrg);
        assertEquals("G01", hrOrg.getString("number"));
        assertEquals(1001L, hrOrg.getLong("boid"));
        // On success the popup closes, the detail form gets the init-complete message, and the tab
        // list tree then shows 1001 at the top.
        assertNull(view("haos_rootadminorgpop"));
        assertTrue(parent.getMessages().get(0).startsWith("success: 根行政组织初始化设置完成"));
        Runner.open(JSON.parseObject("{\"form\": \"haos_adminorgtablist\"}"));
        assertEquals(1, journal("tree:\n    1001 集团").size());
    }

    @Test
    void lookupOffersOnlyEnabledRootOrgs() {
        act("{\"act\": \"click\", \"control\": \"addplatformorgflex\"}");
        // Org 1002 has a parent and 1003 is disabled, so picking either one throws
        // IllegalArgumentException, which means neither is among the lookup's rows.
        assertThrows(IllegalArgumentException.class,
                () -> act("{\"act\": \"pick\", \"form\": \"bos_adminorg_treelistF7\", \"rows\": [1002]}"));
        assertThrows(IllegalArgumentException.class,
                () -> act("{\"act\": \"pick\", \"form\": \"bos_adminorg_treelistF7\", \"rows\": [1003]}"));
    }

    @Test
    void closingLookupWithoutChoiceKeepsDialogAndWritesNothing() {
        act("{\"act\": \"click\", \"control\": \"addplatformorgflex\"}");
        // Closing the lookup without a pick writes no row, keeps the popup open and posts no
        // message to the detail form.
        act("{\"act\": \"close\", \"form\": \"bos_adminorg_treelistF7\"}");

        assertTrue(Store.current().all("haos_adminorgdetail").isEmpty());
        assertNotNull(view("haos_rootadminorgpop"));
        assertTrue(parent.getMessages().isEmpty());
    }

    @Test
    void businessErrorIsShownAndDialogStaysOpen() {
        // An HR root with id 900 is saved first, so picking 1001 hits the already-initialised
        // rule: the popup stays open and shows the tip, and no row 1001 is written.
        Store.current().save(hrRoot());
        act("{\"act\": \"click\", \"control\": \"addplatformorgflex\"}");
        act("{\"act\": \"pick\", \"form\": \"bos_adminorg_treelistF7\", \"rows\": [1001]}");

        FormView dialog = view("haos_rootadminorgpop");
        assertNotNull(dialog);
        assertEquals("tip: 根行政组织已初始化，不能重复初始化。", dialog.getMessages().get(0));
        assertNull(Store.current().find("haos_adminorgdetail", 1001L));
    }

    @Test
    void newRootFormOpensWithAddParameters() {
        // The boundary flex opens the add form with operation addnew and change type 1010 as
        // custom parameters.
        act("{\"act\": \"click\", \"control\": \"addneworgboundaryflex\"}");

        FormView add = view("haos_adminorg_initadd");
        assertEquals("addnew", add.getFormShowParameter().getCustomParam("adminorg_operation"));
        assertEquals(1010L, (Long) add.getFormShowParameter().getCustomParam("changetype.id"));
        // Returning false from the add form keeps the popup open, and no send-actions line is
        // journaled.
        act("{\"act\": \"return\", \"form\": \"haos_adminorg_initadd\", \"data\": false}");
        assertNotNull(view("haos_rootadminorgpop"));
        assertFalse(journal("send actions").size() > 0);
    }

    /**
     * Builds a detail object from the entity metadata with only id and number set; saving it puts
     * an HR root in the store before the pick.
     */
    private static DynamicObject hrRoot() {
        DynamicObject root = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("haos_adminorgdetail"));
        root.set("id", 900L);
        root.set("number", "HR");
        return root;
    }
}
