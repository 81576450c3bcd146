/*
 * Provides helpers for maintaining admin orgs. It loads a change scene, checks view permission on
 * the future-org form, fills belongcompany by walking up the parent chain, numbers imported rows,
 * and opens org-related pages. The instance methods share orgHelper, and loadCurrentOrg uses it to
 * read the current version for a boid. The page methods build show parameters through orgPage and
 * show them in the plugin's view.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.PropertyGetUtils;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织维护：变动场景、所属公司、导入排序号，以及打开行政组织相关页面
 */
public class AdminOrgDetailHelper {
    /** 未生效行政组织 */
    private static final String FUTURE_FORM = "haos_adminorgdetailfuture";
    /** 查看权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * Per-instance helper that loadCurrentOrg and queryMaxIndex read through.
     */
    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    /** 变动场景（完整数据包，含变动原因），不存在时为 null */
    public static DynamicObject getChagneSceneById(Long changeSceneId) {
        return new HRBaseServiceHelper("haos_changescene").loadDynamicObject(changeSceneId);
    }

    /** 当前用户是否有未生效行政组织的查看权限 */
    public static boolean haveFuturePageViewPerm(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        String appId = showParameter.getCheckRightAppId();
        // When no check-right app id is set, the form's own app id is used for the permission
        // check.
        if (appId == null || appId.isEmpty()) {
            appId = showParameter.getAppId();
        }
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, FUTURE_FORM,
                PERM_ITEM_VIEW);
    }

    /** 组织（boid）的当前版本 */
    private DynamicObject loadCurrentOrg(long boId) {
        return orgHelper.loadDynamicObject(new QFilter[]{new QFilter("boid", "=", boId),
                QFilterHelper.createIsCurrentDataFilter()});
    }

    /**
     * 所属公司：沿上级组织向上，第一个类型为集团或公司的上级组织；途中上级已有所属公司时取它的。找不到时不改
     */
    public void setBelongCompany(DynamicObject orgDy) {
        // Orgs whose type has no belongcompany property are left unchanged.
        if (orgDy.getDynamicObjectType().getProperty("belongcompany") == null) {
            return;
        }
        // visited stops the walk when a parent id repeats, so a cycle in the parent links cannot
        // loop forever.
        Set<Long> visited = new HashSet<>();
        long parentId = PropertyGetUtils.getDyBdPropId(orgDy, "parentorg.id");
        // A parent id of 0 means no parent; the walk then ends and nothing is set.
        while (parentId != 0L && visited.add(parentId)) {
            DynamicObject parent = loadCurrentOrg(parentId);
            // A parent with no current version ends the walk and nothing is set.
            if (parent == null) {
                return;
            }
            // If the parent's type standard is one of the company types, the parent itself becomes
            // the company. Example: a team whose parent division has no company type and no
            // belongcompany, and whose grandparent is company X, gets X.
            if (AdminOrgConstants.ADMIN_ORG_TYPE_BELONG_COMPANY.contains(parent.getLong("adminorgtype.adminorgtypestd.id"))) {
                orgDy.set("belongcompany", parent);
                return;
            }
            // A parent that is not a company but already has a belongcompany passes that value
            // down without climbing further.
            DynamicObject parentCompany = parent.getDynamicObject("belongcompany");
            if (parentCompany != null) {
                orgDy.set("belongcompany", parentCompany);
                return;
            }
            parentId = parent.getLong("parentorg.id");
        }
    }

    /**
     * 导入时未给排序号（为 0）的组织，排在同一上级下已有组织及本批已排组织之后，依次加 1
     *
     * @param parentKey 上级组织属性
     */
    public void setImportIndex(DynamicObject[] orgDys, String parentKey) {
        Map<Long, Integer> maxIndexMap = new HashMap<>(16);
        for (DynamicObject orgDy : orgDys) {
            // Skips types without an index property and rows that already carry a nonzero index.
            if (orgDy.getDynamicObjectType().getProperty("index") == null || orgDy.getInt("index") != 0) {
                continue;
            }
            long parentId = PropertyGetUtils.getDyBdPropId(orgDy, parentKey + ".id");
            // The first time a parent appears, its stored current maximum seeds the map. Example:
            // stored maximum 5 under parent P, so three zero-index rows under P get 6, 7 and 8.
            int index = maxIndexMap.computeIfAbsent(parentId, id -> queryMaxIndex(parentKey, id)) + 1;
            orgDy.set("index", index);
            // Storing the new value makes the next row under the same parent continue from it.
            maxIndexMap.put(parentId, index);
        }
    }

    /** 上级组织（parentKey 属性）下当前版本的最大排序号 */
    private int queryMaxIndex(String parentKey, long parentId) {
        // Starting at 0 means a parent with no current children yields 0, so its first imported
        // row gets 1.
        int max = 0;
        for (DynamicObject dy : orgHelper.queryOriginalCollection("index", new QFilter[]{
                new QFilter(parentKey, "=", parentId), QFilterHelper.createIsCurrentDataFilter()})) {
            max = Math.max(max, dy.getInt("index"));
        }
        return max;
    }

    /** 打开组织的负责人设置（负责人列表，限本组织） */
    public void showDeptLeaderSet(AbstractFormPlugin plugin, long orgId) {
        // The org may be null. The list still opens filtered by orgId, but without a caption or
        // the org parameter.
        DynamicObject org = loadCurrentOrg(orgId);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("haos_chargeperson");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list filter limits the rows to this org, and the custom parameter passes the same id
        // to the opened page.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("adminorg", "=", orgId));
        showParameter.setCustomParam("adminorg", orgId);
        if (org != null) {
            showParameter.setCaption(org.getString("name"));
            showParameter.setCustomParam("org", PropertyGetUtils.getDyBdPropId(org, "org.id"));
        }
        plugin.getView().showForm(showParameter);
    }

    /** 以变动操作打开未生效组织的修改页面 */
    public void showFutureModifyPage(AbstractFormPlugin plugin, DynamicObject orgDy, String operation, long changeTypeId) {
        // Opens the future form in edit status on this row's primary key; the operation and change
        // type go along as custom parameters.
        BaseShowParameter showParameter = orgPage(FUTURE_FORM, orgDy.getPkValue(), orgDy.getString("name"),
                OperationStatus.EDIT);
        showParameter.setCustomParam("adminorg_operation", operation);
        showParameter.setCustomParam("changetype.id", changeTypeId);
        plugin.getView().showForm(showParameter);
    }

    /** 查看未生效组织（版本 id），并提示操作结果 */
    public void showFutureViewPage(AbstractFormPlugin plugin, long id, String name, String message) {
        // The form is shown first and the success notification after it.
        plugin.getView().showForm(orgPage(FUTURE_FORM, id, name, OperationStatus.VIEW));
        plugin.getView().showSuccessNotification(message);
    }

    /** 查看行政组织（boid），并提示操作结果 */
    public void showAdminOrgViewPage(AbstractFormPlugin plugin, long boId, String name, String message) {
        // The boid is used as the primary key of the admin-org form.
        plugin.getView().showForm(orgPage(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), boId, name, OperationStatus.VIEW));
        plugin.getView().showSuccessNotification(message);
    }

    /**
     * Shared builder for the org pages, each of which opens in a new main tab.
     */
    private static BaseShowParameter orgPage(String formId, Object pkId, String caption, OperationStatus status) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.setCaption(caption);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
