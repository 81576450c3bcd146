/*
 * Keeps each other-role record linked to a role template while the operation's transaction is
 * open, setting sourcetpl on the roles being processed. beginOperationTransaction branches on the
 * operation key for each role. newRoleTpl builds and persists a template from the role's number,
 * name and its admin org's classify. changeRoleTpl copies a changed role's number and name onto
 * its template and onto every other role that points at the same template, so one changecurrent
 * renames the whole group. Any other operation key leaves the role untouched.
 */
package kd.hr.haos.opplugin.otherstruct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 其他角色的来源模板（sourcetpl，角色模板 haos_othroletpl，架构类型为角色所属组织的架构类型）：
 * 保存（save）时关联同编码、名称、架构类型的模板，没有时新建；变动当前（changecurrent）时以角色的编码、名称
 * 更新共用的模板及引用它的其他角色；变动新数据（changenew）时为该角色单独新建模板
 */
public class OthRoleSourceTplOpPlugin extends AbstractOperationServicePlugIn {
    private static final HRBaseServiceHelper ROLE = new HRBaseServiceHelper("haos_othrole");
    private static final HRBaseServiceHelper ROLE_TPL = new HRBaseServiceHelper("haos_othroletpl");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject role : e.getDataEntities()) {
            switch (e.getOperationKey()) {
                case "save":
                    // A template is reused only when number, name and structure type all match;
                    // e.g. two roles numbered R01 and named Reviewer, under orgs of the same
                    // classify, share one template, but a change to either field leads to a new
                    // template.
                    DynamicObject roleTpl = ROLE_TPL.loadDynamicObject(new QFilter[]{
                            new QFilter("number", "=", role.getString("number")),
                            new QFilter("name", "=", role.getString("name")),
                            new QFilter("structtype", "=", role.getLong("adminorg.otclassify.id"))});
                    role.set("sourcetpl", roleTpl == null ? newRoleTpl(role) : roleTpl);
                    break;
                case "changecurrent":
                    changeRoleTpl(role);
                    break;
                case "changenew":
                    // changenew always builds a fresh template even when a matching one exists, so
                    // the role leaves its old group and later changecurrent renames of that group
                    // no longer reach it.
                    role.set("sourcetpl", newRoleTpl(role));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The template is saved at once through the helper so the role can reference a persisted
     * record; structtype takes the classify object itself, while the lookup in save filters on its
     * id.
     */
    private DynamicObject newRoleTpl(DynamicObject role) {
        DynamicObject roleTpl = ROLE_TPL.generateEmptyDynamicObject();
        roleTpl.set("number", role.get("number"));
        roleTpl.set("name", role.get("name"));
        roleTpl.set("structtype", role.get("adminorg.otclassify"));
        ROLE_TPL.saveOne(roleTpl);
        return roleTpl;
    }

    private void changeRoleTpl(DynamicObject role) {
        DynamicObject roleTpl = role.getDynamicObject("sourcetpl");
        // A role with no template is skipped, and no other role is renamed.
        if (roleTpl == null) {
            return;
        }
        roleTpl.set("number", role.get("number"));
        roleTpl.set("name", role.get("name"));
        // The template is written first; its primary key, which the rename does not touch, then
        // finds the sibling roles.
        ROLE_TPL.update(new DynamicObject[]{roleTpl});
        // The role being changed is left out of the query, because the operation itself writes
        // that row; each other role on the same template gets the new number and name.
        DynamicObject[] sameTplRoles = ROLE.loadDynamicObjectArray(new QFilter[]{
                new QFilter("sourcetpl", "=", roleTpl.getPkValue()), new QFilter("id", "!=", role.getPkValue())});
        for (DynamicObject sameTplRole : sameTplRoles) {
            sameTplRole.set("number", role.get("number"));
            sameTplRole.set("name", role.get("name"));
        }
        // Runs even when there are no siblings, with an empty array.
        ROLE.update(sameTplRoles);
    }
}
