/*
 * Tests the virtual org detail form for structure project 2001. The form shows a title, a
 * structure path and buttons that depend on the edit flag and the enable state, and it lets the
 * user re-parent an org. open() seeds a chain 1 → 100 → 400 → 401, plus org 500 outside the
 * structure and an old non-current version of boid 100. The first test modifies and saves 400
 * under a new parent, then reopens 401 to see its path rewritten. The second test opens the
 * disabled root.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class VirtualOrgDetailPluginTest extends HostCase {

    /**
     * pkId and the edit flag are filled per call; structproject always points at 2001.
     */
    private static final String OPEN = """
            {"form": "haos_virtualorgdetail", "pkId": %d, "status": "VIEW", "parent": "haos_adminorgdetail", "hasRight": true,
             "params": {"structproject": "2001", "edit": "%s"}}""";

    private static FormView open(long org, String edit) {
        return start("""
                {"data": {
                  "bos_org": [{"id": 1, "name": "集团业务单元"}, {"id": 2, "name": "华东业务单元"}],
                  "haos_adminorgdetail": [{"id": 1, "boid": 1, "name": "集团", "org": 1},
                    {"id": 100, "boid": 100, "name": "华东公司", "org": 2}, {"id": 400, "boid": 400, "name": "项目一部"},
                    {"id": 401, "boid": 401, "name": "项目二部"}, {"id": 500, "boid": 500, "name": "架构外组织"},
                    {"id": 1001, "boid": 100, "name": "华东公司旧版", "iscurrentversion": false}],
                  "haos_structproject": [{"id": 2001, "name": "项目架构", "enable": "10", "rootorg": 1}],
                  "haos_adminorgstruct": [
                    {"id": 1, "adminorg": 1, "structproject": 2001, "structlongnumber": "1", "startdate": "2000-01-01", "enddate": "2999-12-31"},
                    {"id": 2, "adminorg": 100, "parentorg": 1, "structproject": 2001, "structlongnumber": "1!100", "startdate": "2000-01-01", "enddate": "2999-12-31"},
                    {"id": 3, "adminorg": 400, "parentorg": 100, "structproject": 2001, "structlongnumber": "1!100!400", "startdate": "2000-01-01", "enddate": "2999-12-31"},
                    {"id": 4, "adminorg": 401, "parentorg": 400, "structproject": 2001, "structlongnumber": "1!100!400!401", "startdate": "2000-01-01", "enddate": "2999-12-31"}],
                  "haos_virtualorgdetail": [{"id": 400, "boid": 400, "name": "项目一部", "enable": "1", "org": 2},
                                            {"id": 401, "boid": 401, "name": "项目二部", "enable": "1"},
                                            {"id": 1, "boid": 1, "name": "集团", "enable": "0", "org": 1}]},
                 "open": %s}""".formatted(OPEN.formatted(org, edit)));
    }

    @Test
    void modifyThenSaveMovesTheOrgUnderANewParentAndRefreshesTheTree() {
        FormView detail = open(400, "true");
        // The title joins the project name and the org name with "-".
        assertEquals("项目架构-项目一部", detail.getTitle());
        // struct_name joins the current version names along structlongnumber "1!100!400" with "_".
        // It shows boid 100's current name, not the name of its old version 1001.
        assertEquals("集团_华东公司_项目一部", detail.getModel().getValue("struct_name"));
        assertEquals(true, detail.getControlState("bar_modify", "visible"));

        act("{\"act\": \"operation\", \"key\": \"modify\"}");
        assertEquals(true, detail.getControlState("bar_save", "visible"));
        assertEquals(true, detail.getControlState("establishmentdate", "enable"));
        act("{\"act\": \"f7\", \"control\": \"struct_parent_org\"}");
        // Each f7 row line is cut between its first ":" and first ",". Only 1 and 100 are offered:
        // 400 itself, its descendant 401, and org 500 outside the structure are left out.
        assertEquals(List.of("1", "100"), journal("[haos_adminorgtreelistf7] row").stream()
                .map(r -> r.substring(r.indexOf(":") + 1, r.indexOf(","))).toList());
        act("{\"act\": \"pick\", \"form\": \"haos_adminorgtreelistf7\", \"rows\": [1]}");
        assertEquals("集团", detail.getModel().getValue("parent_struct_name"));

        act("{\"act\": \"operation\", \"form\": \"haos_virtualorgdetail\", \"key\": \"save\"}");
        // Saving under parent 1 gives 400 the business unit of its new parent, replacing unit 2.
        assertEquals(1L, Store.current().find("haos_virtualorgdetail", 400L).getDynamicObject("org").getPkValue());
        assertEquals("success: 保存成功", detail.getMessages().get(0));
        assertEquals(false, detail.getControlState("bar_save", "visible"));
        act("{\"act\": \"close\", \"form\": \"haos_virtualorgdetail\"}");
        // The detail parent must receive two refresh operations once the virtual detail form
        // closes.
        assertEquals(2, journal("[haos_adminorgdetail] operation refresh").size());
        // Reopening 401 shows that the save also rewrote the descendant's path, which now skips
        // 100.
        assertEquals("集团_项目一部_项目二部", Runner.open(JSON.parseObject(OPEN.formatted(401, "true"))).getModel().getValue("struct_name"));
    }

    @Test
    void theRootIsItsOwnParentAndADisabledOrgOutsideEditModeOffersNoButtons() {
        FormView detail = open(1, "");
        // The root is its own parent, and its path is its own name only.
        assertEquals(1L, detail.getModel().getDataEntity().getDynamicObject("struct_parent_org").getPkValue());
        assertEquals(true, detail.getControlState("root_struct_parent_org", "visible"));
        assertEquals("集团", detail.getModel().getValue("struct_name"));
        // With edit empty and enable "0", modify is hidden and the enable label is explicitly
        // hidden, while the cancel label is never touched.
        assertEquals(false, detail.getControlState("bar_modify", "visible"));
        assertNull(detail.getControlState("canclelabelflex", "visible"));
        assertEquals(false, detail.getControlState("enablelabelflex", "visible"));

        act("{\"act\": \"operation\", \"key\": \"modify\"}");
        // Running modify on the root still disables the parent field, because the root cannot be
        // moved.
        assertEquals(1, journal("control struct_parent_org.enable = false").size());
    }
}
