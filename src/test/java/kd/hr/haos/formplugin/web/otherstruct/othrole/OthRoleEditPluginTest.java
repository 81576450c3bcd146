/*
 * Drives the other-role edit page from the role list and checks how new roles are saved and how
 * changesave chooses between changing only the org, changing the current role and making a new
 * role. ROLES holds two templates and three roles. 6202 and 6203 share template 6003 on two orgs,
 * which makes a rename of 6202 ask how to keep it. The list opens at node 7002, which new roles
 * take as their org.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OthRoleEditPluginTest extends OthStructCase {
    /**
     * 6201 is the only role on template 6001, so changing it raises no question here.
     */
    private static final String ROLES = """
            "haos_othroletpl": [{"id": 6001, "number": "PM", "name": "项目经理", "structtype": 3000000001},
              {"id": 6003, "number": "DEV", "name": "开发工程师", "structtype": 3000000001}],
            "haos_othrole_xm": [{"id": 6201, "number": "PO", "name": "产品负责人", "adminorg": 7002, "sourcetpl": 6001},
              {"id": 6202, "number": "SE", "name": "软件工程师", "adminorg": 7002, "sourcetpl": 6003},
              {"id": 6203, "number": "SE", "name": "软件工程师", "adminorg": 7001, "sourcetpl": 6003}]""";

    /**
     * Opens the role list and selects node 7002.
     */
    private static FormView list() {
        FormView list = open("haos_othrolelist", ROLES);
        act("{\"act\": \"node\", \"node\": \"7002\"}");
        return list;
    }

    /** Changes the role (fields and values in turn) and gives the operation the change-save chose. */
    private static String changeOf(long roleId, Object... fieldValues) {
        act("{\"act\": \"select\", \"form\": \"haos_othrolelist\", \"rows\": [" + roleId + "]}");
        act("{\"act\": \"operation\", \"key\": \"modify\"}");
        // fieldValues is read in pairs, so an odd count throws at fieldValues[i + 1].
        for (int i = 0; i < fieldValues.length; i += 2) {
            set((String) fieldValues[i], fieldValues[i + 1]);
        }
        act("{\"act\": \"operation\", \"key\": \"changesave\"}");
        // The journal also holds the changesave entry itself. The last other entry is the
        // operation it chose, or an empty string if none ran.
        String chosen = journal("operation change").stream().filter(l -> !l.contains("changesave")).reduce((a, b) -> b).orElse("");
        // Closing the edit page lets the next call open a fresh one.
        act("{\"act\": \"close\", \"form\": \"haos_othrole\"}");
        return chosen;
    }

    @Test
    void aNewRoleLikeATemplateIsSavedOnlyAfterConfirming() {
        list();
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        FormView edit = view("haos_othrole");
        // A new role gets the caption 新建角色 and the selected node's org.
        assertEquals("新建角色", edit.getFormShowParameter().getCaption());
        assertEquals(7002L, edit.getModel().getDataEntity().getLong("adminorg.id"));
        set("number", "DEV");
        set("name", "开发工程师");
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        // DEV 开发工程师 matches template 6003, so save asks before adding the existing role to the
        // org.
        assertEquals("confirm: 已存在相同编码、名称的角色，系统将自动将已有角色添加到组织下，确认操作？ [OKCancel]", edit.getMessages().get(0));
        act("{\"act\": \"answer\", \"result\": \"Cancel\"}");
        // Cancel writes nothing, while Yes adds one role.
        assertEquals(6, all("haos_othrole").size());

        act("{\"act\": \"operation\", \"key\": \"save\"}");
        act("{\"act\": \"answer\", \"result\": \"Yes\"}");
        assertEquals(7, all("haos_othrole").size());
        set("name", "资深开发");
        // After the rename the role no longer matches, so save goes through without asking and the
        // messages stay at the two confirmations.
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        assertEquals(2, edit.getMessages().size());
    }

    @Test
    void aClearedNumberDoesNotBreakTheSave() {
        list();
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        set("name", "开发工程师");
        set("number", null);
        // Saving with a cleared number must not throw.
        assertDoesNotThrow(() -> act("{\"act\": \"operation\", \"key\": \"save\"}"));
    }

    @Test
    void changeSaveChoosesHowTheChangeIsKept() {
        list();
        // Changing only the org gives changeonlyorg, and the stored role moves to 7001.
        assertEquals("[haos_othrole] operation changeonlyorg: success", changeOf(6201, "adminorg", 7001));
        assertEquals(7001L, stored("haos_othrole", 6201L).getLong("adminorg.id"));
        // With no field changed, the current role is changed in place.
        assertEquals("[haos_othrole] operation changecurrent: success", changeOf(6201));
        // Changing the number, with the org moved back, makes a new role.
        assertEquals("[haos_othrole] operation changenew: success", changeOf(6201, "number", "PD", "adminorg", 7002));
        // A rename alone changes the current role, since no other org uses template 6001.
        assertEquals("[haos_othrole] operation changecurrent: success", changeOf(6201, "name", "产品主管"));
    }

    @Test
    void renamingARoleWhoseTemplateOtherOrgsUseAsksHowToKeepIt() {
        list();
        // 6202 uses template 6003, which 6203 also uses on 7001, so changesave opens
        // haos_rolechange instead of saving.
        act("{\"act\": \"select\", \"rows\": [6202]}");
        act("{\"act\": \"operation\", \"key\": \"modify\"}");
        set("name", "高级软件工程师");
        act("{\"act\": \"operation\", \"key\": \"changesave\"}");
        FormView ask = view("haos_rolechange");
        assertEquals("操作确认", ask.getFormShowParameter().getCaption());
        String tips = (String) ask.getModel().getValue("tips");
        // The tips name both orgs, 研发组 and 项目部.
        assertEquals(true, tips.contains("“研发组”") && tips.contains("“项目部”") && tips.startsWith("检测到该角色已被添加到组织"));

        set("radiogroupfield", "2");
        // Choosing option 2 and OK runs changenew, and 6202 is stored with the new name.
        act("{\"act\": \"click\", \"control\": \"btnok\"}");
        assertEquals(1, journal("[haos_othrole] operation changenew: success").size());
        assertEquals("高级软件工程师", stored("haos_othrole", 6202L).getString("name"));
    }

    @Test
    void orgLookupShowsEnabledOrgsOfTheListsStructure() {
        list();
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        act("{\"act\": \"f7\", \"control\": \"adminorg\"}");
        ListShowParameter lookup = (ListShowParameter) view("haos_othorgteamf7").getFormShowParameter();
        // The org lookup tree is filtered to enabled orgs and carries the list's classify id.
        assertEquals("[adminorg.enable = '1']", lookup.getTreeFilterParameter().getQFilters().toString());
        assertEquals(3000000001L, (Long) lookup.getCustomParam("struct_project_classify_id"));
        act("{\"act\": \"close\", \"form\": \"haos_othorgteamf7\"}");

        // A new role started from node 7003 gets no default org.
        act("{\"act\": \"node\", \"form\": \"haos_othrolelist\", \"node\": \"7003\"}");
        act("{\"act\": \"operation\", \"form\": \"haos_othrolelist\", \"key\": \"new\"}");
        assertNull(view("haos_othrole").getModel().getValue("adminorg"));
    }

    @Test
    void aNewRoleAChangeOfTheCurrentAndAChangeToNewLeaveTheTemplatesThePickerOffers() {
        list();
        act("{\"act\": \"operation\", \"key\": \"new\"}");
        set("number", "QA");
        set("name", "质量专员");
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        act("{\"act\": \"close\", \"form\": \"haos_othrole\"}");
        assertEquals("[haos_othrole] operation changecurrent: success", changeOf(6201, "name", "产品主管"));
        act("{\"act\": \"node\", \"form\": \"haos_othrolelist\", \"node\": \"7001\"}");
        assertEquals("[haos_othrole] operation changenew: success", changeOf(6203, "number", "SD", "adminorg", 7002));
        // The picker opened for 7001 offers exactly three entries: QA from the new role, PO under
        // its changed name, and SD from the change to new. Each is shown as number and name, and
        // PM and DEV are not offered.
        FormView picker = Runner.open(JSON.parseObject("{\"form\": \"haos_addfromothroletpl\", \"parent\": \"haos_structtypetab\","
                + " \"params\": {\"orgId\": 7001, \"structtypeId\": 3000000001}}"));
        assertEquals("PO 产品主管,QA 质量专员,SD 软件工程师", picker.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("number") + " " + r.getString("name")).collect(Collectors.joining(",")));
    }
}
