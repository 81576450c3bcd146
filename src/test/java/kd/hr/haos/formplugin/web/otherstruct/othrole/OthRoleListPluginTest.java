/*
 * Checks the role list's add-from-template and change buttons against node permission, org state
 * and operation permission. addOn opens the list with three templates and extra data, selects a
 * node and clicks addhasrole. When the checks pass, this opens the template picker, and the
 * picker's OK saves the picked templates as roles of the node.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.otherstruct.OthStructCase;

class OthRoleListPluginTest extends OthStructCase {
    private static final String TEMPLATES = """
            "haos_othroletpl": [{"id": 6001, "number": "PM", "name": "项目经理", "structtype": 3000000001},
              {"id": 6002, "number": "QA", "name": "质量专员", "structtype": 3000000001},
              {"id": 6005, "number": "BA", "name": "业务分析师", "structtype": 3000000001}]""";
    /**
     * Grants haos_othrole on 7002 and 7003 in project 5001, leaving 7001 without a grant.
     */
    private static final String PERMS = ", \"hrcs_dataperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_othrole\", \"structproject\": 5001, \"org\": 7002},"
            + " {\"id\": 2, \"user\": 1, \"entity\": \"haos_othrole\", \"structproject\": 5001, \"org\": 7003}]";

    /**
     * more must start with a comma or be empty, since it follows TEMPLATES directly.
     */
    private static FormView addOn(String node, String more) {
        FormView list = open("haos_othrolelist", TEMPLATES + more);
        act("{\"act\": \"node\", \"node\": \"" + node + "\"}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"addhasrole\", \"operation\": \"addhasrole\"}");
        return list;
    }

    @Test
    void pickedTemplatesBecomeRolesOfTheNodeAfterItsLastIndex() {
        FormView list = addOn("7002", PERMS);
        // Picks the first two rows the picker shows.
        act("{\"act\": \"rows\", \"control\": \"entryentity\", \"rows\": [0, 1]}");
        act("{\"act\": \"click\", \"control\": \"btnok\"}");

        List<DynamicObject> added = all("haos_othrole").stream().filter(r -> r.getLong("id") > 10_000_000L).collect(Collectors.toList());
        // Worked example: the new roles take the templates' numbers and ids and continue from the
        // node's last index, so QA gets 3 and BA gets 4.
        assertEquals("QA 3 6002, BA 4 6005", added.stream().map(r -> r.getString("number") + " " + r.getInt("index") + " "
                + r.getLong("sourcetpl.id")).collect(Collectors.joining(", ")));
        // Both roles belong to 7002 and record user 1 as creator.
        assertTrue(added.stream().allMatch(r -> r.getLong("adminorg.id") == 7002L && r.getLong("creator_id") == 1L));
        assertEquals("success: 保存成功", list.getMessages().get(0));
        // The list reloads and shows the two new roles among its 4 rows.
        assertEquals("[haos_othrolelist] page 1: 4 of 4 rows", journal("page 1:").get(journal("page 1:").size() - 1));
    }

    @Test
    void addingNeedsPermissionOnTheNodeAndAnEnabledOrg() {
        // With no grant on 7001, an error is shown and the item is cancelled.
        FormView list = addOn("7001", PERMS);
        assertEquals("error: 无该组织的权限，不能添加角色。", list.getMessages().get(0));
        assertEquals(1, journal("item addhasrole cancelled").size());

        // 7003 is granted but disabled, so the picker does not open.
        list = addOn("7003", PERMS);
        assertEquals("error: 停用组织不能添加角色", list.getMessages().get(0));
        assertNull(view("haos_addfromothroletpl"));

        // Adding a permitem to each grant makes 7002 refused as well.
        list = addOn("7002", PERMS.replace("\"structproject\": 5001,", "\"structproject\": 5001, \"permitem\": \"47150e89000000ac\","));
        assertEquals("error: 无该组织的权限，不能添加角色。", list.getMessages().get(0));

        // An allorg grant lets 7001 through, and the picker receives 7001 as orgId.
        addOn("7001", ", \"hrcs_dataperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_othrole\", \"allorg\": true}]");
        assertEquals(7001L, Long.parseLong(view("haos_addfromothroletpl").getFormShowParameter().getCustomParam("orgId").toString()));
    }

    @Test
    void changeNeedsOneRowAndTheModifyPermission() {
        FormView list = open("haos_othrolelist", "");
        act("{\"act\": \"node\", \"node\": \"7002\"}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        act("{\"act\": \"select\", \"rows\": [6101]}");
        act("{\"act\": \"item\", \"control\": \"toolbarap\", \"item\": \"tbledit\", \"operation\": \"modify\"}");
        // Modify with no row selected gives a tip. With 6101 selected it fails on the modify
        // permission, and no edit page opens.
        assertEquals("tip: 请选择一条数据进行变更", list.getMessages().get(0));
        assertEquals("error: 无“其他角色”的“修改”权限，请联系管理员。", list.getMessages().get(1));
        assertNull(view("haos_othrole"));
    }
}
