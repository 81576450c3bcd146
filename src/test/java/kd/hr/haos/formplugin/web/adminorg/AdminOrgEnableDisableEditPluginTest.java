/*
 * Tests the enable/disable change popup opened over the admin-org detail page. Every test seeds
 * the same change types, reasons, scenes and prompt text, then acts as the user and checks model
 * values, control states, journal lines and return data. The chosen scene limits what the reason
 * picker lists. Confirm closes the popup and returns its data, while a plain close returns
 * nothing.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminOrgEnableDisableEditPluginTest extends HostCase {
    /**
     * Scenes 1050 and 1051 belong to change type 1040 (disable) and scene 1060 belongs to 1050
     * (enable), and each scene names its allowed reasons. The prompt content has two paragraphs
     * joined by </p><p>.
     */
    private static final String DATA = """
            "data": {
              "haos_orgchangetype": [{"id": 1040, "name": "停用"}, {"id": 1050, "name": "启用"}],
              "haos_changereason": [{"id": 11, "name": "业务收缩"}, {"id": 12, "name": "组织合并"}, {"id": 13, "name": "恢复"}],
              "haos_changescene": [
                {"id": 1050, "name": "停用", "orgchangetype": 1040, "changereason": [11, 12]},
                {"id": 1051, "name": "撤销合并", "orgchangetype": 1040, "changereason": [12]},
                {"id": 1060, "name": "启用", "orgchangetype": 1050, "changereason": [13]}],
              "hrcs_prompt": [{"id": 1, "form": "haos_orgfastenable", "control": "flexpanelap4",
                               "content": "第一段</p><p>第二段"}]}""";

    /**
     * Concatenates the scenario: haos_orgfastenable opens over haos_adminorgdetail, with the
     * operation, the caption and the change type id as custom params.
     */
    private static FormView open(String operation, long changeType) {
        return start("{" + DATA + ", \"open\": {\"form\": \"haos_orgfastenable\", \"parent\": \"haos_adminorgdetail\","
                + " \"params\": {\"adminorg_operation\": \"" + operation + "\", \"caption\": \"变更\", \"changetype.id\": "
                + changeType + "}}}");
    }

    @Test
    void disablePopupOffersDisableScenesAndReturnsItsDataOnConfirm() {
        FormView popup = open("disableorg", 1040);
        assertEquals("变更", popup.getFormShowParameter().getCaption());
        // Scene 1050 is preselected. Because it allows two reasons, no reason is filled in, unlike
        // the enable case, where the single reason is.
        assertEquals(1050L, ((DynamicObject) popup.getModel().getValue("changescene")).getPkValue());
        assertNull(popup.getModel().getValue("changereason"));
        // While folded, only the first paragraph shows, with an opening <p> added; after unfold,
        // both paragraphs show wrapped.
        assertEquals("<p>第一段", popup.getControlState("htmlap", "content"));
        assertEquals(true, popup.getControlState("unfold", "visible"));

        act("{\"act\": \"click\", \"control\": \"unfold\"}");
        assertEquals("<p>第一段</p><p>第二段</p>", popup.getControlState("htmlap", "content"));
        assertEquals(true, popup.getControlState("fold", "visible"));

        act("{\"act\": \"click\", \"control\": \"changescene\"}");
        // The scene picker lists only the scenes of the popup's change type, 1050 and 1051, and
        // leaves out 1060.
        assertEquals(2, journal("[haos_changescene] row").size());
        act("{\"act\": \"pick\", \"form\": \"haos_changescene\", \"rows\": [1051]}");
        act("{\"act\": \"click\", \"control\": \"changereason\"}");
        // After 1051 is picked, the reason picker lists exactly one row, and that row is reason
        // 12.
        assertEquals(1, journal("[haos_changereason] row {\"id\":12,").size());
        assertEquals(1, journal("[haos_changereason] row").size());
        act("{\"act\": \"pick\", \"form\": \"haos_changereason\", \"rows\": [12]}");

        act("{\"act\": \"operation\", \"form\": \"haos_orgfastenable\", \"key\": \"confirm\"}");
        assertTrue(popup.isClosed());
        DynamicObject returned = (DynamicObject) popup.getReturnData();
        // Confirm returns the popup's own data entity object, carrying the picked reason 12.
        assertSame(popup.getModel().getDataEntity(), returned);
        assertEquals(12L, returned.getDynamicObject("changereason").getPkValue());
    }

    @Test
    void enablePopupFixesTheEnableSceneWithItsOnlyReasonAndHidesTheChoice() {
        FormView popup = open("enableorg", 1050);
        // For enable, scene 1060 and its only reason 13 are filled in and the scene field is
        // hidden. These defaults do not mark the model changed, so close needs no prompt.
        assertEquals(1060L, ((DynamicObject) popup.getModel().getValue("changescene")).getPkValue());
        assertEquals(13L, ((DynamicObject) popup.getModel().getValue("changereason")).getPkValue());
        assertEquals(false, popup.getControlState("changescene", "visible"));
        assertFalse(popup.getModel().getDataChanged());
        act("{\"act\": \"close\"}");
        assertTrue(popup.isClosed());
    }

    @Test
    void closingWithUnsavedChangesAsksFirstAndOnlyYesCloses() {
        FormView popup = open("disableorg", 1040);
        act("{\"act\": \"set\", \"field\": \"changedescription\", \"value\": \"调整\"}");
        act("{\"act\": \"close\"}");
        // An edited field makes close ask first; Cancel keeps the popup open, while a second close
        // followed by Yes closes it with no return data.
        assertTrue(popup.getMessages().get(0).startsWith("confirm: 检测到您有更改内容，是否不保存直接退出？"));
        act("{\"act\": \"answer\", \"result\": \"Cancel\"}");
        assertFalse(popup.isClosed());

        act("{\"act\": \"close\"}");
        act("{\"act\": \"answer\", \"result\": \"Yes\"}");
        assertTrue(popup.isClosed());
        assertNull(popup.getReturnData());
    }
}
