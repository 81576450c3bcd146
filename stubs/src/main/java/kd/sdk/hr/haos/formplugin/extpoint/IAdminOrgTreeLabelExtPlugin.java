// Stand-in for the extension SDK interface of this name: a plug-in that may add label data for the
// nodes of an admin org tree before the tree is built.
package kd.sdk.hr.haos.formplugin.extpoint;

public interface IAdminOrgTreeLabelExtPlugin {
    /** Puts extra node data, by org business id, into the event's shared tree map. */
    default void beforeEncapsulationTreeMap(AdminOrgTreeLabelEventArgs args) {
    }
}
