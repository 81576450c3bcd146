/*
 * Verifies when the HR detail list for a structure project adds the isvirtualorg column.
 * firstRow() opens the list with an optional parent and parameters and returns the second
 * journaled row, the one for org 400.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class OrgHrDetailListTest extends HostCase {

    /**
     * The parent argument is pasted as a JSON fragment with its own trailing comma, so "" opens
     * the form without a parent.
     */
    private static String firstRow(String parent, String params) {
        start("""
                {"data": {
                  "haos_structproject": [{"id": 2001, "name": "项目架构", "isincludevirtualorg": true}],
                  "haos_adminorgdetail": [{"id": 1, "name": "集团"}, {"id": 400, "name": "项目一部", "struct_parent_org": 1}]},
                 "open": {"form": "haos_orghrdetaillist", %s "params": %s}}""".formatted(parent, params));
        // Index 1 is used because the seeded root org 1 renders first and org 400 second.
        return journal("[haos_orghrdetaillist] row").get(1);
    }

    @Test
    void aProjectListOpenedFromAListKeepsTheParentAndVirtualColumns() {
        // When opened from the lookup list, the row keeps both the parent-name column and
        // isvirtualorg.
        assertEquals("[haos_orghrdetaillist] row {\"id\":400,\"number\":\"\",\"name\":\"项目一部\","
                + "\"struct_parent_org.name\":\"集团\",\"isvirtualorg\":\"false\"}", firstRow("\"parent\": \"haos_orgdetaillookup\",", "{}"));
    }

    @Test
    void theVirtualColumnNeedsAListParentOrTheParameter() {
        // A detail form as parent gives no isvirtualorg column. With no parent, isvirtualorg "1"
        // in the parameters adds the column back.
        assertEquals("[haos_orghrdetaillist] row {\"id\":400,\"number\":\"\",\"name\":\"项目一部\",\"struct_parent_org.name\":\"集团\"}",
                firstRow("\"parent\": \"haos_adminorgdetail\",", "{}"));
        assertEquals("[haos_orghrdetaillist] row {\"id\":400,\"number\":\"\",\"name\":\"项目一部\","
                + "\"struct_parent_org.name\":\"集团\",\"isvirtualorg\":\"false\"}", firstRow("", "{\"isvirtualorg\": \"1\"}"));
    }
}
