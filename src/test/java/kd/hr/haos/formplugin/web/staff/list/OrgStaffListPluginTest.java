/*
 * Checks the staff-record list: its computed cells, and the checks and follow-up for the
 * usage-report, enable, modify, delete and hyperlink actions. A fresh list opens before each test
 * over four records, each with a different status or org. The scenario sets no clock date, so the
 * tests rely on 2020 being past and 2096 to 2099 being future. Messages, opened views, journal
 * entries and stored records are the observed results.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class OrgStaffListPluginTest extends HostCase {
    private FormView list;

    /** 41 is in use (a far year), 42 ended (2020), 43 pending; org 100 exempts laborreltype 3. */
    @BeforeEach
    void open() {
        list = start("""
                {"data": {"bos_org": [{"id": 100, "name": "集团"}, {"id": 200, "name": "海外"}],
                  "haos_staffcycle": [{"id": 1010, "name": "年度"}],
                  "haos_staff": [
                    {"id": 41, "name": "在用编制", "org": 100, "year": "2099-01-01", "staffcycle": 1010, "enable": "1", "staffelasticcontrol": "2", "staffelasticcount": 15},
                    {"id": 42, "name": "往年编制", "org": 100, "year": "2020-01-01", "staffcycle": 1010, "enable": "1", "staffelasticcontrol": "1", "staffelasticcount": 3},
                    {"id": 43, "name": "待启用编制", "org": 100, "year": "2098-01-01", "staffcycle": 1010, "enable": "10"},
                    {"id": 44, "name": "海外编制", "org": 200, "year": "2097-01-01", "staffcycle": 1010, "enable": "10"}],
                  "haos_staffrulepolicy": [{"id": 501, "org": 100, "rule": "laborreltype = '3'"}],
                  "haos_personstaff": [
                    {"id": 601, "org": 100, "laborreltype": "3", "occupy": true, "enddate": "2096-12-31"},
                    {"id": 602, "org": 100, "laborreltype": "3", "occupy": true, "enddate": "2999-12-31"}]},
                 "open": {"form": "haos_stafflist"}}""");
    }

    /**
     * Selects the given rows, passed as JSON array text, and then runs the operation on
     * haos_stafflist.
     */
    private static void op(String rows, String key) {
        act("{\"act\": \"select\", \"form\": \"haos_stafflist\", \"rows\": " + rows + "}");
        act("{\"act\": \"operation\", \"form\": \"haos_stafflist\", \"key\": \"" + key + "\"}");
    }

    @Test
    void cellsShowElasticPercentAndInUseOrEndedForEnabledRows() {
        List<String> rows = journal("[haos_stafflist] row");
        // Row 0 has staffelasticcontrol "2" and shows its count with a percent sign. Row 1 has "1"
        // and shows the plain number. Enabled rows read in use or ended from their year, and
        // pending row 43 is blank.
        assertTrue(rows.get(0).contains("\"staffelasticcount\":\"15%\",\"staffstatus\":\"使用中\""));
        assertTrue(rows.get(1).contains("\"staffelasticcount\":\"3\",\"staffstatus\":\"已结束\""));
        assertTrue(rows.get(2).contains("\"staffstatus\":\"\""));
    }

    @Test
    void usageQueryOpensOnlyForOneEnabledRecordInUse() {
        op("[41, 42]", "donothing_openreport");
        op("[]", "donothing_openreport");
        op("[43]", "donothing_openreport");
        op("[42]", "donothing_openreport");
        // The four rejections, in order: more than one record, none, not enabled (43), and enabled
        // but ended (42).
        assertEquals(List.of("tip: 不支持批量查询，请重新选择编制信息。", "tip: 请选择需要查询的编制信息。",
                "tip: 未启用的编制信息不能查询使用情况。", "tip: 仅支持查询编制状态为使用中的编制信息。"), list.getMessages());
        assertNull(view("haos_remainstafflist"));

        op("[41]", "donothing_openreport");
        // Only a single enabled record in use, 41, opens the usage report, with its id passed as
        // the custom parameter staff.
        assertEquals(41L, (Long) view("haos_remainstafflist").getFormShowParameter().getCustomParam("staff"));
    }

    @Test
    void enablingSyncsTheOrgsOfTheEnabledRecordsFromTheirEarliestYear() {
        op("[43, 44]", "enable");
        assertEquals("1", Store.current().find("haos_staff", 43L).getString("enable"));
        // 601 ended in 2096, before 2097, the earliest year of 43 and 44, so the sync leaves it
        // occupying. 602 runs past then, and org 100's rule for laborreltype '3' releases it.
        assertTrue(Store.current().find("haos_personstaff", 601L).getBoolean("occupy"), "ended before 2097");
        assertFalse(Store.current().find("haos_personstaff", 602L).getBoolean("occupy"));
        assertTrue(Store.current().all("host_cache").isEmpty());

        // The completion message appears only once the progress form is closed.
        act("{\"act\": \"close\", \"form\": \"host_taskprogress\"}");
        assertEquals(List.of("message: [批量同步]-员工占编信息任务完成"), list.getMessages());
    }

    @Test
    void modifyOpensTheOneSelectedRecordForChange() {
        op("[41, 42]", "donothing_modify");
        op("[]", "donothing_modify");
        // Both two records and no record get the same one-record tip.
        assertEquals(List.of("tip: 只能选择1条数据进行变更。", "tip: 只能选择1条数据进行变更。"), list.getMessages());
        op("[42]", "donothing_modify");
        FormView staff = view("haos_staff");
        assertEquals("变更编制信息-往年编制", staff.getFormShowParameter().getCaption());
        assertEquals(42L, staff.getModel().getDataEntity().getLong("id"));
        // The change form opens on record 42 with a change caption and the custom parameter
        // opentype "1".
        assertEquals("1", staff.getFormShowParameter().getCustomParam("opentype"));
    }

    @Test
    void deleteFeedbackFollowsTheOperationsResultVariables() {
        op("[42]", "donothing_delete");
        assertNull(Store.current().find("haos_staff", 42L));
        // With no result variables set, a plain success message is shown.
        assertEquals(List.of("success: 删除成功"), list.getMessages());

        OperateOption confirmed = OperateOption.create();
        confirmed.setVariableValue("title", "删除结果");
        confirmed.setVariableValue("message", "已删除 1 条");
        // With showConfirm "true", the message variable is shown as a tip and no result form
        // opens.
        confirmed.setVariableValue("showConfirm", "true");
        act("{\"act\": \"select\", \"rows\": [43]}");
        list.invokeOperation("donothing_delete", confirmed);
        assertEquals("tip: 已删除 1 条", list.getMessages().get(1));

        confirmed.setVariableValue("showConfirm", "false");
        act("{\"act\": \"select\", \"rows\": [44]}");
        // With showConfirm "false", a result form opens captioned with the title variable.
        list.invokeOperation("donothing_delete", confirmed);
        FormView result = view("haos_operationresult");
        assertEquals("删除结果", result.getFormShowParameter().getCaption());
        int refreshes = journal("[haos_stafflist] operation refresh").size();
        act("{\"act\": \"close\", \"form\": \"haos_operationresult\"}");
        // Closing the result form refreshes the list exactly once.
        assertEquals(refreshes + 1, journal("[haos_stafflist] operation refresh").size());
    }

    @Test
    void hyperlinkOpensTheRecordForViewingUnlessItWasDeleted() {
        act("{\"act\": \"hyperlink\", \"row\": 41, \"field\": \"name\"}");
        assertEquals("编制信息-在用编制", view("haos_staff").getFormShowParameter().getCaption());
        act("{\"act\": \"close\", \"form\": \"haos_staff\"}");

        // Deleting the record behind the list makes the next hyperlink show a tip and open
        // nothing.
        Store.current().delete("haos_staff", List.of(42L));
        act("{\"act\": \"hyperlink\", \"form\": \"haos_stafflist\", \"row\": 42, \"field\": \"name\"}");
        assertEquals(List.of("tip: 数据已不存在，请刷新页面。"), list.getMessages());
        assertNull(view("haos_staff"));
    }
}
