/*
 * Tests the charge-person add, cancel and change forms for one org. DATA seeds two orgs, hire
 * statuses, employment relations, three employees, six position relations and two charge rows on
 * org 1001. openAdd opens the add form in ADDNEW under the org detail form and triggers the
 * mulemployee picker, and offered reads the picker's rows back from the journal. The tests cover
 * which relations are offered, the rows and log written on save, the confirm before a cancel that
 * precedes a start date, and the log entry kept on change.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.formplugin.web.HostCase;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class ChargePersonEditPluginTest extends HostCase {
    /**
     * Fields shared by each position relation: employment relation 61, assignment 71 and an
     * open-ended date range.
     */
    private static final String REL = "\"hrpi_empentrel\": 61, \"assignment\": 71, \"startdate\": \"2020-01-01\", \"enddate\": \"2999-12-31\"";
    /**
     * The REL token inside the text block is replaced by the constant above. Row 4004 lists
     * hrpi_empentrel again with 62, whose labour status 2 is not hired; 4003 is on org 1002, and
     * 4003, 4004 and 4005 have no employee.
     */
    private static final String DATA = """
            "bos_org": [{"id": 100000, "number": "ROOT"}],
            "haos_adminorgdetail": [{"id": 1001, "boid": 1001, "number": "G01", "name": "集团", "org": 100000},
              {"id": 1002, "boid": 1002, "number": "G0101", "parentorg": 1001, "org": 100000}],
            "hbss_laborrelstatus": [{"id": 1, "enable": "1", "ishired": true}, {"id": 2, "enable": "1", "ishired": false}],
            "hrpi_empentrel": [{"id": 61, "laborrelstatus": 1}, {"id": 62, "laborrelstatus": 2}],
            "hrpi_assignment": [{"id": 71, "assignmentstatus": "1"}],
            "hrpi_employee": [{"id": 3001, "name": "张三"}, {"id": 3002, "name": "李四"}, {"id": 3003, "name": "王五"}],
            "hrpi_empposorgrel": [{"id": 4001, "employee": 3001, "adminorg": 1001, REL}, {"id": 4002, "employee": 3002, "adminorg": 1001, REL},
              {"id": 4003, "adminorg": 1002, REL}, {"id": 4004, "adminorg": 1001, REL, "hrpi_empentrel": 62},
              {"id": 4005, "adminorg": 1001, REL}, {"id": 4006, "employee": 3003, "adminorg": 1001, REL}],
            "haos_chargeperson": [{"id": 8001, "adminorg": 1001, "empposorgrel": 4001, "effdt": "2023-01-01", "leffdt": "2999-12-31"},
              {"id": 8002, "adminorg": 1001, "empposorgrel": 4002, "effdt": "2024-05-01", "leffdt": "2999-12-31"}]""".replace("REL", REL);

    /**
     * extra must be empty or begin with a comma and adds seeded tables after DATA. Operatetype 0
     * selects add mode, and the f7 act opens the picker so that its offered rows get journaled.
     */
    private static void openAdd(String extra) {
        start("{\"user\": {\"id\": 1}, \"data\": {" + DATA + extra + "}, \"open\": {\"form\": \"haos_chargeperson_add\","
                + " \"parent\": \"haos_adminorgdetail\", \"status\": \"ADDNEW\", \"params\": {\"adminorg\": 1001, \"operatetype\": \"0\"}}}");
        act("{\"act\": \"f7\", \"control\": \"mulemployee\"}");
    }

    private static List<String> offered() {
        // Each journaled row is JSON. The id is cut from just after "id": up to the first comma,
        // so this relies on no comma appearing before the end of the id.
        return journal("[hrpi_empposorgrel] row ").stream().map(r -> r.substring(r.indexOf("\"id\":") + 5, r.indexOf(','))).toList();
    }

    /**
     * Gives user 1 the permission item on org 100000 and data permission on 1001 including
     * subordinates. Without PERMS the picker offers nothing, as
     * pickerFollowsTheSystemParameterAndTheUsersPermissions shows.
     */
    private static final String PERMS = ", \"host_userperm\": [{\"id\": 1, \"user\": 1, \"entity\": \"haos_adminorgdetail\","
            + " \"permitem\": \"47150e89000000ac\", \"org\": 100000}], \"hrcs_dataperm\": [{\"id\": 1, \"user\": 1,"
            + " \"entity\": \"haos_adminorgdetail\", \"org\": 1001, \"containssub\": true}]";

    @Test
    void addFormOffersHiredStaffOfTheOrgNotInChargeAndSavesARowPerPersonWithItsLog() {
        openAdd(PERMS);
        FormView add = view("haos_chargeperson_add");
        assertEquals("添加负责人", add.getFormShowParameter().getCaption());
        assertEquals(1001L, add.getModel().getDataEntity().getLong("adminorg.id"));
        // Of 1001's relations, 4001 and 4002 already hold charge rows and 4004 is not hired, which
        // leaves 4005 and 4006; 4003 on org 1002 is left out by default.
        assertEquals(List.of("4005", "4006"), offered());

        // Picking two relations and saving writes one charge row per relation. The return data is
        // a successful OperationResult, and the add form stays open.
        act("{\"act\": \"pick\", \"form\": \"hrpi_empposorgrel\", \"rows\": [4005, 4006]}");
        act("{\"act\": \"set\", \"field\": \"effdt\", \"value\": \"2024-06-01\"}");
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        assertTrue(((OperationResult) add.getReturnData()).isSuccess());
        assertNotNull(view("haos_chargeperson_add"));
        // Both new rows take the effdt set above, an open-ended leffdt, datastatus 1 and an empty
        // mulemployee, and the row for 4006 takes employee 3003 from its relation.
        List<DynamicObject> added = Store.current().load("haos_chargeperson", new QFilter[]{new QFilter("effdt", "=", "2024-06-01")}, "empposorgrel", -1);
        assertEquals(List.of(4005L, 4006L), added.stream().map(row -> row.getLong("empposorgrel.id")).toList());
        assertEquals(3003L, added.get(1).getLong("employee.id"));
        assertEquals("2999-12-31 1 0", HRDateTimeUtils.formatDate(added.get(0).getDate("leffdt")) + " "
                + added.get(0).getString("datastatus") + " " + added.get(0).getDynamicObjectCollection("mulemployee").size());
        // One log row records operatetype 0, org 1001 and both relation ids in its employee
        // multi-base field.
        DynamicObject log = Store.current().all("haos_chargepersonlog").get(0);
        assertEquals("0 1001 [4005, 4006]", log.getString("operatetype") + " " + log.getLong("adminorg.id") + " "
                + log.getDynamicObjectCollection("employee").stream().map(e -> e.getLong("fbasedataid.id")).toList());
    }

    @Test
    void pickerFollowsTheSystemParameterAndTheUsersPermissions() {
        // With the org's choosechargeperson parameter on, relation 4003 of subordinate org 1002 is
        // offered as well. Without PERMS, the same parameter yields no rows at all.
        openAdd(PERMS + ", \"haos_sysparam\": [{\"id\": 1, \"org\": 100000, \"choosechargeperson\": true}]");
        assertEquals(List.of("4003", "4005", "4006"), offered());

        openAdd(", \"haos_sysparam\": [{\"id\": 1, \"org\": 100000, \"choosechargeperson\": true}]");
        assertTrue(offered().isEmpty());
    }

    @Test
    void cancellingBeforeTheStartDateAsksFirstAndGoesAheadOnOk() {
        // Cancel mode (operatetype 1) on charge rows 8001 and 8002 sets the cancel caption, puts a
        // tip counting 2 rows, loads both rows into mulemployee and hides btnsave.
        start("{\"data\": {" + DATA + "}, \"open\": {\"form\": \"haos_chargeperson\", \"parent\": \"haos_adminorgdetail\", \"status\": \"EDIT\","
                + " \"params\": {\"adminorg\": 1001, \"operatetype\": \"1\", \"selectIds\": \"[8001,8002]\"}}}");
        FormView cancel = view("haos_chargeperson");
        assertEquals("取消负责人", cancel.getFormShowParameter().getCaption());
        assertEquals("已选择2条数据将取消部门负责人，是否确认操作？", cancel.getModel().getValue("removetip"));
        assertEquals(2, cancel.getModel().getDataEntity().getDynamicObjectCollection("mulemployee").size());
        assertEquals(Boolean.FALSE, cancel.getControlState("btnsave", "visible"));

        // The cancel date falls before 8002's start, so the confirm operation first asks, naming
        // that charge person and both dates; answering Cancel leaves the return data null.
        act("{\"act\": \"set\", \"field\": \"leffdt\", \"value\": \"2024-04-01\"}");
        act("{\"act\": \"operation\", \"key\": \"donothing_removeconfirm\"}");
        assertTrue(cancel.getMessages().get(0).startsWith("confirm: 您填写的取消日期“2024-04-01”早于负责人“李四”的当前生效日期“2024-05-01”;"));
        act("{\"act\": \"answer\", \"result\": \"Cancel\"}");
        assertNull(cancel.getReturnData());

        // Answering OK saves and closes the form with a successful result: both rows get the
        // cancel date as leffdt, with 8001 set to datastatus 2 and 8002 to -1.
        act("{\"act\": \"operation\", \"key\": \"donothing_removeconfirm\"}");
        act("{\"act\": \"answer\", \"result\": \"OK\"}");
        assertTrue(((OperationResult) cancel.getReturnData()).isSuccess());
        assertTrue(cancel.isClosed());
        // 8002 started after the cancel date: it never was in effect and is discarded
        assertEquals(List.of("2024-04-01 2", "2024-04-01 -1"), Store.current().all("haos_chargeperson").stream()
                .map(row -> HRDateTimeUtils.formatDate(row.getDate("leffdt")) + " " + row.getString("datastatus")).toList());
        // The log records operatetype 1, the cancel date as its effdt, and both employees.
        DynamicObject log = Store.current().all("haos_chargepersonlog").get(0);
        assertEquals("1 2024-04-01 2", log.getString("operatetype") + " " + HRDateTimeUtils.formatDate(log.getDate("effdt"))
                + " " + log.getDynamicObjectCollection("employee").size());
    }

    @Test
    void changeStoresTheNewValuesAndLogsTheOldOnesKeptAside() {
        // Change mode (operatetype 2) opens charge row 8001 directly by pkId, with no parent form.
        start("{\"data\": {" + DATA + "}, \"open\": {\"form\": \"haos_chargeperson_add\", \"status\": \"EDIT\", \"pkId\": 8001,"
                + " \"params\": {\"operatetype\": \"2\"}}}");
        act("{\"act\": \"set\", \"field\": \"effdt\", \"value\": \"2023-02-01\"}");
        // Saving writes the new effdt onto 8001 itself. A log entry names the changed field and
        // links to a before-change record holding the old effdt with datastatus -1, under a log of
        // operatetype 2.
        act("{\"act\": \"operation\", \"key\": \"donothing_savenew\"}");

        assertEquals("2023-02-01", HRDateTimeUtils.formatDate(Store.current().find("haos_chargeperson", 8001L).getDate("effdt")));
        DynamicObject entry = Store.current().all("haos_chargelogentry").get(0);
        assertEquals("effdt 2023-01-01 -1 2", entry.getString("modifyfieldname") + " "
                + HRDateTimeUtils.formatDate(entry.getDate("beforecharge.effdt")) + " " + entry.getString("beforecharge.datastatus")
                + " " + entry.getString("log.operatetype"));
    }

    @Test
    void cancelDateOnOrAfterEveryStartDateNeedsNoConfirm() {
        // This cancel date equals 8002's start and is later than 8001's, so no confirm is
        // journaled and the form closes at once.
        start("{\"data\": {" + DATA + "}, \"open\": {\"form\": \"haos_chargeperson\", \"parent\": \"haos_adminorgdetail\", \"status\": \"EDIT\","
                + " \"params\": {\"operatetype\": \"1\", \"selectIds\": \"[8001,8002]\"}}}");
        act("{\"act\": \"set\", \"field\": \"leffdt\", \"value\": \"2024-05-01\"}");
        act("{\"act\": \"operation\", \"key\": \"donothing_removeconfirm\"}");

        assertTrue(journal("] confirm:").isEmpty());
        assertEquals(1, journal("[haos_chargeperson] closed").size());
    }
}
