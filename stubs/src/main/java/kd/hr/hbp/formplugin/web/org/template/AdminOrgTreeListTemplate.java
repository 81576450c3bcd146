// Stand-in for the platform's HR class of this name: the tree list template of admin orgs. Its tree
// is filtered by the orgs the user may see with their subordinates (getPermOrgResultWithSub); the
// orgs under a node come in the order of their sort number (index), then their number.
package kd.hr.hbp.formplugin.web.org.template;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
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
}
