/*
 * Checks the staff-rule form, where each entry row assigns admin orgs and may link a staff record.
 * When an org is added from the toolbar, the lookup offers only orgs the user has permission rows
 * for. The per-row lookup instead leaves out orgs used by other rows, unless the staff on those
 * rows is disabled. Saving copies every row's orgs into orgpermentryentity. Rows are locked,
 * deletable or blocked depending on the status of their linked staff. The helpers select rows,
 * click toolbar items and run operations on haos_staffruleconfig by sending act commands.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffRuleConfigEditTest extends HostCase {
    /** Orgs 1001-1004 belong to management org 100, 1005 to 200; the user may use 1001-1003. */
    private static String data(String extra) {
        // The extra text goes right after the last data table, so it must be empty or start with a
        // comma.
        return """
                {"user": {"id": 1}, "data": {
                  "bos_org": [{"id": 100, "number": "G01", "name": "集团"}, {"id": 200, "number": "G02", "name": "海外"}],
                  "haos_adminorgdetail": [
                    {"id": 1001, "boid": 1001, "number": "A01", "name": "总部", "org": 100},
                    {"id": 1002, "boid": 1002, "number": "A02", "name": "人力部", "org": 100},
                    {"id": 1003, "boid": 1003, "number": "A03", "name": "财务部", "org": 100},
                    {"id": 1004, "boid": 1004, "number": "A04", "name": "审计部", "org": 100},
                    {"id": 1005, "boid": 1005, "number": "B01", "name": "海外部", "org": 200}],
                  "haos_staffproject": [{"id": 21, "number": "P1", "name": "集团编制", "org": 100}, {"id": 22, "number": "P2", "name": "海外编制", "org": 200}],
                  "haos_staff": [{"id": 41, "number": "S1", "name": "待启用", "enable": "10"},
                                 {"id": 42, "number": "S2", "name": "已启用", "enable": "1"},
                                 {"id": 43, "number": "S3", "name": "已禁用", "enable": "0"}],
                  "hrcs_dataperm": [{"id": 1, "user": 1, "entity": "haos_staffruleconfig", "org": 1001, "containssub": false},
                                    {"id": 2, "user": 1, "entity": "haos_staffruleconfig", "org": 1002},
                                    {"id": 3, "user": 1, "entity": "haos_staffruleconfig", "org": 1003}]%s}""".formatted(extra);
    }

    /**
     * Row 511 links pending staff 41 with enable "10". Row 512 links enabled staff 42, row 513
     * links none, and row 514 links disabled staff 43 with enable "0".
     */
    private static final String STORED = """
            , "haos_staffruleconfig": [{"id": 51, "org": 100, "entryentity": [
                {"id": 511, "staffruleorg": [1002], "refstaff": 41},
                {"id": 512, "staffruleorg": [1004], "refstaff": 42},
                {"id": 513, "staffruleorg": [1001]},
                {"id": 514, "staffruleorg": [1003], "refstaff": 43}]}]""";

    private static FormView openStored() {
        return start(data(STORED) + ", \"open\": {\"form\": \"haos_staffruleconfig\", \"pkId\": 51, \"status\": \"EDIT\"}}");
    }

    /**
     * Row numbers are zero-based indexes. Arrays.toString gives a JSON array such as [0, 2].
     */
    private static void rows(int... rows) {
        act("{\"act\": \"rows\", \"form\": \"haos_staffruleconfig\", \"control\": \"entryentity\", \"rows\": "
                + java.util.Arrays.toString(rows) + "}");
    }

    private static void item(String item) {
        act("{\"act\": \"item\", \"form\": \"haos_staffruleconfig\", \"control\": \"advcontoolbarap\", \"item\": \"" + item + "\"}");
    }

    private static void op(String key) {
        act("{\"act\": \"operation\", \"form\": \"haos_staffruleconfig\", \"key\": \"" + key + "\"}");
    }

    /**
     * Multi-select org fields hold link rows, so each id is read through fbasedataid.id.
     */
    private static List<Long> orgsOf(DynamicObject row, String field) {
        return row.getDynamicObjectCollection(field).stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    @Test
    void newRuleGetsPermittedOrgsPerRowAndSavesThemAsPermissionRows() {
        FormView form = start(data("") + ", \"open\": {\"form\": \"haos_staffruleconfig\"}}");
        long id = form.getModel().getDataEntity().getLong("id");
        // A new rule already has a nonzero id when it opens, which the test later uses to find the
        // saved record.
        assertTrue(id != 0L);
        act("{\"act\": \"set\", \"field\": \"org\", \"value\": 100}");
        act("{\"act\": \"f7\", \"control\": \"staffproject\"}");
        // Only project 21 belongs to management org 100, so the lookup shows 1 of 1.
        assertEquals(1, journal("[haos_staffproject] page 1: 1 of 1 rows").size());
        act("{\"act\": \"pick\", \"form\": \"haos_staffproject\", \"rows\": [21]}");
        op("newentry");
        rows(0);
        item("tb_addorg");
        // The user has permission rows for 1001 to 1003 only, so the toolbar lookup shows 3 of 3
        // and never 1004.
        assertEquals(List.of("[haos_adminorghrf7] page 1: 3 of 3 rows"), journal("[haos_adminorghrf7] page"));
        act("{\"act\": \"pick\", \"form\": \"haos_adminorghrf7\", \"rows\": [1002, 1003]}");
        op("newentry");
        rows(1);
        act("{\"act\": \"f7\", \"control\": \"staffruleorg\", \"row\": 1}");
        // The per-row lookup is not limited by permission. The four orgs of org 100, minus 1002
        // and 1003 already in row 0, leave 2 rows, and 1004 can be picked.
        assertEquals("[haos_adminorghrf7] page 1: 2 of 2 rows", journal("[haos_adminorghrf7] page").get(1));
        act("{\"act\": \"pick\", \"form\": \"haos_adminorghrf7\", \"rows\": [1004]}");
        op("save");

        DynamicObject saved = Store.current().find("haos_staffruleconfig", id);
        assertEquals(List.of(1002L, 1003L), orgsOf(saved.getDynamicObjectCollection("entryentity").get(0), "staffruleorg"));
        // The permission rows list the orgs of all rows in row order: 1002 and 1003 from row 0,
        // then 1004 from row 1.
        assertEquals(List.of(1002L, 1003L, 1004L), saved.getDynamicObjectCollection("orgpermentryentity").stream()
                .map(r -> r.getLong("staffruleorgperm.id")).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, form.getControlState("btnsave", "visible"));
    }

    @Test
    void rowsNeedAnOrgFirstAndAtLeastOneRowToSave() {
        FormView form = start(data("") + ", \"open\": {\"form\": \"haos_staffruleconfig\"}}");
        op("newentry");
        op("save");
        // Adding a row before the header org is set gives an error, so no row exists. Saving then
        // fails with the at-least-one-row tip and nothing is stored.
        assertEquals(List.of("error: 请先填写“组织体系管理组织”。", "tip: 请至少添加一行分录数据。"), form.getMessages());
        assertTrue(Store.current().all("haos_staffruleconfig").isEmpty());
    }

    @Test
    void addingOrgsNeedsOneSelectedRowWhoseStaffIsNotDisabled() {
        FormView form = openStored();
        // Three failing attempts in turn: no row selected, two rows selected, then row 3, whose
        // staff 43 is disabled. None of them opens the lookup.
        item("tb_addorg");
        rows(0, 2);
        item("tb_addorg");
        rows(3);
        item("tb_addorg");
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 请选择一行数据。", "tip: 已禁用的编制不允许新增组织。"), form.getMessages());
        assertNull(view("haos_adminorghrf7"));
    }

    @Test
    void storedRuleLocksHeaderAndLinkedRowsAndShowsRelatedStaff() {
        FormView form = openStored();
        assertEquals(Boolean.FALSE, form.getControlState("org", "enable"));
        // Row 0 links staff 41, so its orgs are locked. Row 2 links no staff and stays editable.
        assertEquals(Boolean.FALSE, form.getControlState("staffruleorg", "enable[0]"));
        assertEquals(Boolean.TRUE, form.getControlState("staffruleorg", "enable[2]"));
        assertEquals(Boolean.TRUE, form.getControlState("refstaff", "visible"));
        assertEquals(Boolean.TRUE, form.getControlState("btnchangesave", "visible"));
    }

    @Test
    void lookupLeavesOutOrgsOfOtherRowsUnlessTheirStaffIsDisabled() {
        openStored();
        rows(2);
        act("{\"act\": \"f7\", \"control\": \"staffruleorg\", \"row\": 2}");
        // Of the orgs already in the rule, only 1003 comes back, and its row 514 links disabled
        // staff 43.
        assertEquals(List.of("[haos_adminorghrf7] page 1: 1 of 1 rows"), journal("[haos_adminorghrf7] page"));
        assertEquals(1, journal("\"name\":\"财务部\"").size());
    }

    @Test
    void confirmedDeleteRemovesPendingAndPlainRowsAndKeepsEnabledOnes() {
        FormView form = openStored();
        rows(0, 1, 2);
        op("deleteentry");
        // Selected rows that link staff need confirmation, and answering No keeps all four rows.
        act("{\"act\": \"answer\", \"result\": \"No\"}");
        assertEquals(4, form.getModel().getEntryRowCount("entryentity"));

        op("deleteentry");
        act("{\"act\": \"answer\", \"result\": \"OK\"}");
        List<Long> left = form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // After OK, pending row 511 and plain row 513 are removed. Enabled row 512 stays with an
        // error naming its org 1004. Row 514 was not selected.
        assertEquals(List.of(512L, 514L), left);
        assertTrue(form.getMessages().contains("error: “审计部”关联编制信息不为“待启用”，不可删除。"));
    }

    @Test
    void rowsWithoutRelatedStaffAreDeletedWithoutAsking() {
        FormView form = openStored();
        rows(2);
        op("deleteentry");
        // A row with no linked staff is deleted at once, with no prompt or message.
        assertEquals(3, form.getModel().getEntryRowCount("entryentity"));
        assertTrue(form.getMessages().isEmpty());
    }

    @Test
    void changingTheOrgClearsRowsAndHidesRelatedStaff() {
        FormView form = openStored();
        // Moving the rule to management org 200 drops every row, because their orgs belong to org
        // 100.
        act("{\"act\": \"set\", \"field\": \"org\", \"value\": 200}");
        assertEquals(0, form.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.FALSE, form.getControlState("refstaff", "visible"));
    }

    @Test
    void userWithoutPermissionRowsGetsNoOrgToAdd() {
        // The replace only matches the permission rows' "user": 1, not the header's {"id": 1}. The
        // permission rows therefore move to user 2, and the current user 1 has none.
        start(data("").replace("\"user\": 1", "\"user\": 2") + ", \"open\": {\"form\": \"haos_staffruleconfig\"}}");
        act("{\"act\": \"set\", \"field\": \"org\", \"value\": 100}");
        op("newentry");
        rows(0);
        item("tb_addorg");
        assertEquals(List.of("[haos_adminorghrf7] page 1: 0 of 0 rows"), journal("[haos_adminorghrf7] page"));
    }
}
