// Stand-in for the platform's HR class of this name: the tree list template of org teams (orgs of
// other structures). Its tree is filtered by the orgs the user may see in the structure project
// (getPermOrgTeamResult).
package kd.hr.hbp.formplugin.web.org.template;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class OrgTeamTreeListTemplate extends OrgTreeListTemplate {
    public OrgTeamTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
    }

    @Override
    protected QFilter getTreePermFilter() {
        return !orgTreeModel.isFilterTreePerm() || getPermOrgTeamResult().isHasAllOrgPerm() ? null
                : new QFilter("adminorg.id", "in", getPermOrgTeamIdResult());
    }
}
