/*
 * Tests the structure org detail form, opened for one org of project 2001 from the structure
 * project page. It shows the org's long name built from its ancestors and lets its parent be
 * changed through a permission-filtered lookup. Saving refreshes the parent page's tree. Scenarios
 * come from StructData, where org 4 sits under 2 under 1 in the project.
 */
package kd.hr.haos.formplugin.web.structproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class StructOrgDetailPluginTest extends HostCase {

    /**
     * pkId picks the org to show, and the structproject param ties it to project 2001.
     */
    private static final String OPEN = """
            {"form": "haos_structorgdetail", "parent": "haos_structproject", "pkId": %d, "params": {"structproject": "2001"}}""";

    private static FormView open(long user, long orgId, String extraData) {
        return start(StructData.scenario(user, extraData, OPEN.formatted(orgId)));
    }

    @Test
    void parentInProjectIsChangedAndParentTreeRefreshed() {
        FormView form = open(1, 4, "{}");
        // The long name joins the names from the root down with underscores.
        assertEquals("集团_华东公司_销售部", form.getModel().getValue("struct_org_long_name"));
        // modifybtn switches to editing and shows savebtn.
        act("{\"act\": \"operation\", \"key\": \"modifybtn\"}");
        assertEquals(true, form.getControlState("savebtn", "visible"));
        // The journal shows this lookup offers no org.
        act("{\"act\": \"lookup\", \"control\": \"struct_org_parent_org\", \"text\": \"销售\"}");
        // With no parent, the long name shrinks to the org's own name.
        act("{\"act\": \"set\", \"field\": \"struct_org_parent_org\", \"value\": null}");
        assertEquals("销售部", form.getModel().getValue("struct_org_long_name"));
        act("{\"act\": \"lookup\", \"control\": \"struct_org_parent_org\", \"text\": \"集团\"}");
        act("{\"act\": \"operation\", \"key\": \"savebtn\"}");
        act("{\"act\": \"close\"}");

        assertEquals(1, journal("lookup struct_org_parent_org \"销售\": []").size());
        assertEquals("集团_销售部", form.getModel().getValue("struct_org_long_name"));
        assertEquals(1, journal("operation savebtn: success {OP_STRUCT_PROJECT_ID_KEY=2001}").size());
        IPageCache parentCache = view("haos_structproject").getPageCache();
        // The parent page receives the old parent 2 and the moved node 4, then searches node 2 and
        // refreshes node 1, the new parent.
        assertEquals("2", parentCache.get("oldModifyParentId"));
        assertEquals("2", parentCache.get("searchnode"));
        assertEquals("4", parentCache.get("modifyNodeId"));
        assertEquals(1, journal("[haos_structproject] operation searchnode: success").size());
        assertEquals(1, journal("[haos_structproject] operation refresh: success {refresh_tree_node_id=1}").size());
        // Reopening shows that the new parent 1 and the long name were persisted.
        FormView reopened = Runner.open(JSON.parseObject(OPEN.formatted(4)));
        assertEquals(1L, reopened.getModel().getDataEntity().getLong("struct_org_parent_org.id"));
        assertEquals("集团_销售部", reopened.getModel().getValue("struct_org_long_name"));
    }

    @Test
    void rootOfProjectCannotBeModified() {
        FormView form = open(1, 1, "{}");
        assertEquals("集团", form.getModel().getValue("struct_org_long_name"));
        // Org 1 is the project root, so the form hides modifybtn and shows no parent.
        assertEquals(false, form.getControlState("modifybtn", "visible"));
        assertNull(form.getModel().getValue("struct_org_parent_org"));
    }

    @Test
    void parentLookupOffersOnlyPermittedOrgs() {
        FormView form = open(2, 4, """
                {"hrcs_dataperm": [{"id": 1, "user": 2, "structproject": 2001, "org": 1}]}""");
        // "G0" matches every seeded number, yet user 2 is offered only org 1, the one org they
        // hold a permission for.
        act("{\"act\": \"lookup\", \"control\": \"struct_org_parent_org\", \"text\": \"G0\"}");

        assertEquals(1, journal("lookup struct_org_parent_org \"G0\": [1]").size());
        assertEquals("集团_销售部", form.getModel().getValue("struct_org_long_name"));
    }
}
