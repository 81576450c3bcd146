/*
 * Checks the sort configuration form end to end. Clicking the sort field opens an attribute
 * picker, and the picker's return writes both the shown name and the field key into the model. The
 * second test saves a picked field and then opens the org sort form for parent 100. It expects the
 * children ordered by that saved field instead of by their own index.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminSortConfigEditPluginTest extends HostCase {

    @Test
    void thePickedAttributeFillsTheSortFieldAndItsKeyAndClosingWithoutAPickKeepsThem() {
        FormView config = start("{\"open\": {\"form\": \"haos_adminsortconfig\"}}");
        act("{\"act\": \"click\", \"control\": \"sortfield\"}");
        FormView picker = view("bos_coderule_attr");
        // The picker must receive the org detail entity as dynamicObjectType and attribute type 8,
        // so a change to either custom parameter in the plugin breaks this assertion.
        assertEquals("haos_adminorgdetail", picker.getFormShowParameter().getCustomParam("dynamicObjectType"));
        assertEquals(8, (int) picker.getFormShowParameter().getCustomParam("attributetype"));
        act("{\"act\": \"return\", \"form\": \"bos_coderule_attr\", \"data\": {\"valueatributeshow\": \"排序号\", \"valueatribute\": \"index\"}}");
        assertEquals("排序号", config.getModel().getValue("sortfield"));
        assertEquals("index", config.getModel().getValue("sortfieldkey"));

        // Closing the picker without returning data must leave the key from the earlier pick in
        // place, so a close callback with no data may not clear sortfieldkey.
        act("{\"act\": \"click\", \"control\": \"sortfield\"}");
        act("{\"act\": \"close\", \"form\": \"bos_coderule_attr\"}");
        assertEquals("index", config.getModel().getValue("sortfieldkey"));
    }

    @Test
    void theSavedSortFieldOrdersChildOrgsBeforeTheirSortNumber() {
        // User 7 gets a data permission row covering all orgs. Child 201 has the higher index but
        // the earlier establishment date, so the two orderings disagree.
        start("""
                {"user": {"id": 7},
                 "data": {"haos_adminorgdetail": [{"id": 100, "boid": 100, "number": "A", "name": "华东公司"},
                   {"id": 200, "boid": 200, "number": "A1", "name": "市场部", "parentorg": 100, "index": 1, "establishmentdate": "2021-05-01"},
                   {"id": 201, "boid": 201, "number": "A2", "name": "销售部", "parentorg": 100, "index": 2, "establishmentdate": "2020-03-01"}],
                  "hrcs_dataperm": [{"id": 1, "user": 7, "allorg": true}]},
                 "open": {"form": "haos_adminsortconfig"}}""");
        act("{\"act\": \"click\", \"control\": \"sortfield\"}");
        act("{\"act\": \"return\", \"form\": \"bos_coderule_attr\", \"data\": {\"valueatributeshow\": \"设立日期\", \"valueatribute\": \"establishmentdate\"}}");
        act("{\"act\": \"operation\", \"key\": \"save\"}");
        FormView sort = Runner.open(JSON.parseObject("{\"form\": \"haos_adminorgsort\", \"parent\": \"haos_adminorgdetail\", \"params\": {\"selectRowIds\": [100]}}"));
        // Sorting by establishmentdate puts 201 first even though its index of 2 would place it
        // after 200, which proves the saved field replaced the default order.
        assertEquals(List.of(201L, 200L), sort.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("adminorg").getPkValue()).toList());
    }
}
