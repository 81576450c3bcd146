// Stand-in for the platform's HR class of this name: the tree list template of admin orgs. Its tree
// is filtered by the orgs the user may see with their subordinates (getPermOrgResultWithSub); the
// orgs under a node come in the order of their sort number (index), then their number. An
// opener may name the structure projects to show ("struct_project_ids", a JSON list): the list's
// structure project is the first of them the user may choose (getPermStructProject), and
// "struct_project_visible" false hides the choice.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Filters;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgTreeListTemplate extends OrgTreeListTemplate {
    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
        setSubTreeOrderBys("index,number");
    }

    @Override
    protected QFilter getTreePermFilter() {
        return orgTreeModel.isFilterTreePerm()
                ? TreeTemplateHelper.getPermStructLongNumberFilter(getPermOrgResultWithSub(), "adminorg.boid") : null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object named = getView().getFormShowParameter().getCustomParam("struct_project_ids");
        if (named == null || getModel().getDataEntityType().getProperty("structproject") == null) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (Object id : named instanceof String ? JSON.parseArray((String) named) : Filters.asCollection(named)) {
            ids.add(Values.toLong(id));
        }
        AuthorizedStructResult perm = getPermStructProject();
        if (!perm.isHasAllStructPerm()) {
            ids.retainAll(perm.getHasPermStructs());
        }
        getModel().setValue("structproject", ids.isEmpty() ? null : ids.get(0));
        if ("false".equals(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("struct_project_visible")))) {
            getView().setVisible(false, "structproject");
        }
    }
}
