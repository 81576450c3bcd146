/*
 * Drives the charge-person log list and its admin-org lookup through the host scenario that open
 * builds. The scenario seeds two classifications, four admin-org versions, their structure, two
 * employees with their position relations, four logs and the field-level entries of the modify
 * log. The list is opened for org 1001 alone through the adminOrgIds parameter. Both tests read
 * back what the plug-ins wrote to the journal rather than form state.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class ChargePersonLogListPluginTest extends HostCase {

    /**
     * Runs before each test, so every case starts from the same seeded store and an already open
     * list, and the test methods only act on it and read the journal.
     */
    @BeforeEach
    void open() {
        start("""
                {"data": {
                  "haos_otclassify": [{"id": 1010}, {"id": 1020}],
                  "haos_adminorgdetail": [{"id": 1001, "boid": 1001, "otclassify": 1010}, {"id": 1002, "boid": 1002, "otclassify": 1010},
                    {"id": 1003, "boid": 1003, "otclassify": 1020}, {"id": 1004, "boid": 1001, "otclassify": 1010, "iscurrentversion": false}],
                  "haos_adminorgstruct": [{"id": 1, "adminorg": 1001, "structproject": 1010, "structlongnumber": "1", "enddate": "2999-12-31"},
                    {"id": 2, "adminorg": 1002, "parentorg": 1001, "structproject": 1010, "structlongnumber": "1!2", "enddate": "2999-12-31"},
                    {"id": 3, "adminorg": 1003, "parentorg": 1001, "structproject": 1010, "structlongnumber": "1!3", "enddate": "2999-12-31"}],
                  "hrcs_dataperm": [{"id": 1, "user": 1, "allorg": true}],
                  "hrpi_employee": [{"id": 3001, "empnumber": "E001", "name": "张三"}, {"id": 3002, "empnumber": "E002", "name": "李四"}],
                  "hrpi_empposorgrel": [{"id": 4001, "employee": 3001}, {"id": 4002, "employee": 3002}],
                  "haos_chargeperson": [{"id": 8101, "empposorgrel": 4001, "effdt": "2023-01-01", "datastatus": "1"},
                    {"id": 8102, "empposorgrel": 4001, "effdt": "2023-02-01", "datastatus": "2"}],
                  "haos_chargepersonlog": [{"id": 7001, "adminorg": 1001, "operatetype": "0", "employee": [4001, 4002]},
                    {"id": 7002, "adminorg": 1001, "operatetype": "1", "employee": [4002]},
                    {"id": 7003, "adminorg": 1001, "operatetype": "2", "employee": [4001]},
                    {"id": 7004, "adminorg": 1002, "operatetype": "0", "employee": [4001]}],
                  "haos_chargelogentry": [{"id": 7101, "log": 7003, "beforecharge": 8101, "aftercharge": 8102, "modifyfieldname": "effdt"},
                    {"id": 7102, "log": 7003, "beforecharge": 8101, "aftercharge": 8102, "modifyfieldname": "datastatus"},
                    {"id": 7103, "log": 7003, "beforecharge": 8101, "aftercharge": 8102, "modifyfieldname": "empposorgrel.id"},
                    {"id": 7104, "log": 7003, "beforecharge": 8101, "aftercharge": 8102, "modifyfieldname": "effdt"}]},
                 "open": {"form": "bos_list", "billFormId": "haos_chargepersonlog", "params": {"adminOrgIds": "[\\"1001\\"]"}}}""");
    }

    @Test
    void logsOfThePassedOrgsReadAsTextPerOperation() {
        // Log 7004 belongs to org 1002, which the adminOrgIds parameter leaves out, so only the
        // three logs of org 1001 (7001 to 7003) become rows.
        List<String> rows = journal("[haos_chargepersonloglist] row ");
        assertEquals(3, rows.size());
        // Operation type 0 lists every employee of the log as name with number in brackets, joined
        // by 、 in the log's employee order 4001, 4002.
        assertTrue(rows.get(0).endsWith("\"operatelog\":\"添加负责人：张三（E001）、李四（E002）\"}"));
        assertTrue(rows.get(1).endsWith("\"operatelog\":\"取消负责人：李四（E002）\"}"));
        // Log 7003 is type 2 and is rendered from its four entries: effdt appears once though it
        // is logged twice, datastatus 1 and 2 read as 生效中 and 已失效, and the empposorgrel.id entry
        // adds nothing to the text.
        assertTrue(rows.get(2).endsWith("\"operatelog\":\"张三（E001）：生效日期（“2023-01-01”修改为“2023-02-01”）；"
                + "张三（E001）：数据状态（“生效中”修改为“已失效”）；\"}"));
    }

    @Test
    void orgLookupOffersCurrentAdminOrgsOnly() {
        act("{\"act\": \"filterf7\", \"field\": \"adminorg.id\"}");
        List<String> offered = journal("[haos_adminorgtreelistf7] row ");
        // Detail 1003 sits under 1001 in the structure but is classified 1020, and 1004 is a
        // non-current version of 1001, so neither is offered.
        assertEquals(2, offered.size());
        assertTrue(offered.get(0).contains("\"id\":1001") && offered.get(1).contains("\"id\":1002"));
    }
}
