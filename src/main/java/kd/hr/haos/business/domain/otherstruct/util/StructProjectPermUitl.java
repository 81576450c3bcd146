/*
 * Asks the remote HRCS data permission service which organizations the current user may use for an
 * entity field. The view permission item or the new permission item can be used. Both public
 * methods pass through permOrgTeams and differ only in that item.
 */
package kd.hr.haos.business.domain.otherstruct.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

/**
 * 非标准架构的数据权限：当前用户在各架构（haos_structure）下有权的组织
 */
public final class StructProjectPermUitl {
    /** 权限项-查看 */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";
    /** 权限项-新增 */
    private static final String NEW_PERM_ITEM = "47156aff000000ac";

    private StructProjectPermUitl() {
    }

    /** 查看权限下的有权组织 */
    public static AuthorizedOrgTeamResult getPermOrgResult(IFormView view, String entityId, String propKey) {
        return permOrgTeams(view, entityId, VIEW_PERM_ITEM, propKey);
    }

    /** 新增权限下的有权组织 */
    public static AuthorizedOrgTeamResult getPermOrgResultFormNew(IFormView view, String entityId, String propKey) {
        return permOrgTeams(view, entityId, NEW_PERM_ITEM, propKey);
    }

    private static AuthorizedOrgTeamResult permOrgTeams(IFormView view, String entityId, String permItem, String propKey) {
        // Sends the current user id, the app id from the view's show parameter, the entity id, the
        // permission item and the property key, in that order. The reply is cast to
        // AuthorizedOrgTeamResult.
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedOrgTeams", new Object[]{RequestContext.get().getCurrUserId(),
                        view.getFormShowParameter().getAppId(), entityId, permItem, propKey});
    }
}
