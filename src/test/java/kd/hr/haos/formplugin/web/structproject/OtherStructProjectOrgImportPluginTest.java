/*
 * Tests importing org rows into project 2001's other structure through the import plugin. A row
 * whose number matches an existing org updates that org, and new orgs get numbers from a code rule
 * when left blank and are placed under their parents as structure rows. Each test opens the detail
 * form for project 2001 and runs one import batch of haos_structorgdetail rows.
 */
package kd.hr.haos.formplugin.web.structproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.formplugin.web.HostCase;

class OtherStructProjectOrgImportPluginTest extends HostCase {

    /**
     * Opens the detail form first, so the import runs with it as the current view and project 2001
     * as the target.
     */
    private static void importRows(String extraData, String rows) {
        start(StructData.scenario(1, extraData, "{\"form\": \"haos_otherstructdetail\", \"params\": {\"id\": \"2001\"}}"));
        act("""
                {"act": "import", "start": "bos_importstart", "entity": "haos_structorgdetail",
                 "plugin": "kd.hr.haos.formplugin.web.structproject.OtherStructProjectOrgImportPlugin", "rows": %s}""".formatted(rows));
    }

    /**
     * get(0) takes the first org with that name and fails if none exists.
     */
    private static DynamicObject org(String name) {
        return Store.current().load("haos_adminorgdetail", new QFilter[]{new QFilter("name", "=", name)}, null, -1).get(0);
    }

    private static DynamicObject struct(long orgId) {
        return Store.current().load("haos_adminorgstruct", new QFilter[]{new QFilter("adminorg", "=", orgId)}, null, -1).get(0);
    }

    @Test
    void newOrgsArePlacedUnderTheirParentsInTheProject() {
        // The code rule with prefix VO and serial length 3 numbers the first, unnumbered row
        // VO001. The second row claims V02, so the third row's V02 is a duplicate. The fourth row
        // reuses G04, the number of org 4.
        importRows("{\"host_coderule\": [{\"id\": 1, \"entity\": \"haos_adminorgdetail\", \"prefix\": \"VO\", \"seriallength\": 3}]}", """
                [{"name": "项目一组", "isvirtualorg": "是", "parentorg": "G01"},
                 {"number": "V02", "name": "项目二组", "isvirtualorg": "是", "parentorg": "G02"},
                 {"number": "V02", "name": "项目三组", "isvirtualorg": "是", "parentorg": "G01"},
                 {"number": "G04", "name": "销售中心", "parentorg": "G03"}]""");

        assertEquals("true", view("haos_otherstructdetail").getPageCache().get("isimport"));
        assertEquals(1, journal("error: 组织编码“V02”在本模板已存在，请修改。").size());
        DynamicObject first = org("项目一组");
        assertEquals("VO001", first.getString("number"));
        DynamicObject firstStruct = struct(first.getLong("id"));
        // The long number appends the new id to root 1's "01", giving level 2 in project 2001.
        assertEquals("01!" + first.getLong("id"), firstStruct.getString("structlongnumber"));
        assertEquals(2, firstStruct.getInt("level"));
        assertEquals(2001L, firstStruct.getLong("structproject.id"));
        DynamicObject renamed = Store.current().find("haos_adminorgdetail", 4L);
        assertEquals("销售中心", renamed.getString("name"));
        // Org 4 takes the imported name, while its parentorg stays 2 and its bsed stays
        // 2020-01-01.
        assertEquals(2L, renamed.getLong("parentorg.id"));
        assertEquals("2020-01-01", renamed.getString("bsed").substring(0, 10));
    }

    @Test
    void parentOutsideTheProjectRejectsTheBatch() {
        // Parent G03 is org 3, which is not in project 2001 (orgs 1, 2 and 4), so the batch fails.
        importRows("{}", """
                [{"number": "V01", "name": "南方项目组", "isvirtualorg": "是", "parentorg": "G03"},
                 {"number": "V02", "name": "项目二组", "isvirtualorg": "是", "parentorg": "G01"}]""");

        // The first row's error is reported against both rows, and nothing is inserted.
        assertEquals(List.of("import haos_adminorgdetail row 1: error: 组织“南方项目组”的上级组织“华南公司”不在架构方案中。",
                "import haos_adminorgdetail row 2: error: 组织“南方项目组”的上级组织“华南公司”不在架构方案中。"), journal("import haos_adminorgdetail"));
        assertTrue(journal("store insert").isEmpty());
    }

    @Test
    void orgWithoutParentBecomesRootOnlyOfAnEmptyProject() {
        String row = "[{\"name\": \"新根组织\", \"isvirtualorg\": \"是\"}]";
        // With the standard rows the project already has root 1, so a row without a parent is
        // refused.
        importRows("{}", row);
        assertEquals(1, journal("error: 架构方案已有根组织，请填写组织“新根组织”的上级组织。").size());

        // Replacing the structure rows with an empty list makes the project empty, so the org
        // becomes its root. With no code rule, its number stays null.
        importRows("{\"haos_adminorgstruct\": []}", row);
        DynamicObject root = org("新根组织");
        assertNull(root.getString("number"));
        assertEquals(true, struct(root.getLong("id")).getBoolean("isroot"));
    }
}
