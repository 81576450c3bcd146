// Stand-in for the platform class of this name: how an org tree list reads its tree: the structure
// entity (rows with adminorg, parentorg, structlongnumber) and the org entity it lists, whether it
// shows history versions, filters the tree by the user's permission and lists the subordinates of
// a clicked node, and the org classifications of the tree and of the list.
package kd.hr.hbp.common.util.org.model;

import java.util.List;

public class OrgTreeModel {
    private final String entityName;
    private final String mainEntityName;
    private boolean hisTree;
    private boolean filterTreePerm;
    private boolean includeChild;
    private boolean curNowDate = true;
    private List<Long> listOtClassify;
    private List<Long> treeOtClassify;

    public OrgTreeModel(String entityName, String mainEntityName, Boolean hisTree, Boolean filterTreePerm,
                        Boolean includeChild) {
        this.entityName = entityName;
        this.mainEntityName = mainEntityName;
        this.hisTree = Boolean.TRUE.equals(hisTree);
        this.filterTreePerm = Boolean.TRUE.equals(filterTreePerm);
        this.includeChild = Boolean.TRUE.equals(includeChild);
    }

    public String getEntityName() {
        return entityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public void setHisTree(boolean hisTree) {
        this.hisTree = hisTree;
    }

    public boolean isFilterTreePerm() {
        return filterTreePerm;
    }

    public void setFilterTreePerm(boolean filterTreePerm) {
        this.filterTreePerm = filterTreePerm;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        this.includeChild = includeChild;
    }

    /** Whether the tree is read on today's date (no other query date given). */
    public boolean isCurNowDate() {
        return curNowDate;
    }

    public void setCurNowDate(boolean curNowDate) {
        this.curNowDate = curNowDate;
    }

    public List<Long> getListOtClassify() {
        return listOtClassify;
    }

    public void setListOtClassify(List<Long> listOtClassify) {
        this.listOtClassify = listOtClassify;
    }

    public List<Long> getTreeOtClassify() {
        return treeOtClassify;
    }

    public void setTreeOtClassify(List<Long> treeOtClassify) {
        this.treeOtClassify = treeOtClassify;
    }
}
