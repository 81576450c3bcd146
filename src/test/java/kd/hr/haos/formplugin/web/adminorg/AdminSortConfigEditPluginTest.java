package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminSortConfigEditPluginTest extends HostCase {

    @Test
    void thePickedAttributeFillsTheSortFieldAndItsKeyAndClosingWithoutAPickKeepsThem() {
        FormView config = start("{\"open\": {\"form\": \"haos_adminsortconfig\"}}");
        act("{\"act\": \"click\", \"control\": \"sortfield\"}");
        FormView picker = view("bos_coderule_attr");
        assertEquals("haos_adminorgdetail", picker.getFormShowParameter().getCustomParam("dynamicObjectType"));
        assertEquals(8, (int) picker.getFormShowParameter().getCustomParam("attributetype"));
        act("{\"act\": \"return\", \"form\": \"bos_coderule_attr\", \"data\": {\"valueatributeshow\": \"排序号\", \"valueatribute\": \"index\"}}");
        assertEquals("排序号", config.getModel().getValue("sortfield"));
        assertEquals("index", config.getModel().getValue("sortfieldkey"));

        act("{\"act\": \"click\", \"control\": \"sortfield\"}");
        act("{\"act\": \"close\", \"form\": \"bos_coderule_attr\"}");
        assertEquals("index", config.getModel().getValue("sortfieldkey"));
    }
}
