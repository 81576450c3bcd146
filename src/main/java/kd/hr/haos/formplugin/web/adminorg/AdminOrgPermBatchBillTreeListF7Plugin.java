/*
 * Limits an organization tree F7 opened from homs_orgbatchchgbill to the organizations the current
 * user may see. Permission results come from the hrcs IHRCSBizDataPermissionService through
 * HRMServiceHelper.invokeHRMPService, using the parent page's permission item and the adminorgboid
 * property. Results are stored as JSON in the page cache, so later requests on the same page read
 * them back instead of calling the service again. setFilter turns the with-sub result into a
 * filter on structlongnumber and boid, and getPermFilter returns null.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public final class AdminOrgPermBatchBillTreeListF7Plugin extends AdminOrgPermTreeListF7Plugin {
	
private final static String HRCS = "hrcs";
private final static String IHRCS_BIZ_DATA_PERMISSION_SERVICE = "IHRCSBizDataPermissionService";
/**
 * Each getter reads and writes the page cache under one of these keys, so a getter's read and
 * write must use the same key for the cached result to be found.
 */
private final static String CACHE_PERM_ORG_RESULT_WITH_SUB = "perm_org_result_withsub";
private final static String CACHE_PERM_ORG_RESULT = "perm_org_result";
private final static String ORG_BATCH_CHG_BILL = "homs_orgbatchchgbill";
private final static String PERM_PROP_KEY = "adminorgboid";

	/**
	 * 设置过滤条件
	 * 
	 * @param setFilterEvent
	 *            过滤对象
	 */
	@Override
    public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		// 按有权限的组织设置的过滤条件
		QFilter qFilterNoPerm = null;
		// 获取组织权限
		AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub();
		// Nothing is added when the user has all-organization permission, and nothing is added
		// when the permitted list is empty.
		if (!permOrgResultWithSub.isHasAllOrgPerm()) {
			// 没有全部组织权限时，按有权限的组织及其下级过滤
			if(!CollectionUtils.isEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())){
                List<Long> hasadminOrgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(orgSubInfo -> orgSubInfo.getOrgId()).collect(Collectors.toList());
				// Only organizations flagged isContainsSub add a structlongnumber pattern, which
				// matches their descendants; every permitted organization is also matched by boid.
				List<String> hasFullStructNum = permOrgResultWithSub.getHasPermOrgsWithSub().stream().filter(orgSubInfo -> orgSubInfo.isContainsSub())
                        .map(orgSubInfo -> orgSubInfo.getLongStructNumber()).collect(Collectors.toList());
                for(String structNum : hasFullStructNum) {
                	if(qFilterNoPerm == null) {
                		// The patterns are number!% and are joined with OR; for example, org A
                		// with sub and long number S plus org B without sub give structlongnumber
                		// like S!% OR boid in (A, B).
                		qFilterNoPerm = new QFilter("structlongnumber",QCP.like,structNum+"!%");
                	}else {
                        qFilterNoPerm.or(new QFilter("structlongnumber",QCP.like,structNum+"!%"));
                	}
                }
                // If no organization includes subordinates, the boid filter stands alone;
                // otherwise it is joined with OR, so the permitted rows themselves always match.
                if(qFilterNoPerm == null) {
            		qFilterNoPerm = new QFilter("boid",QCP.in,hasadminOrgIds);
            	}else {
                    qFilterNoPerm.or(new QFilter("boid",QCP.in,hasadminOrgIds));
            	}
                setFilterEvent.getQFilters().add(qFilterNoPerm);
			}
		}
	}
	
	/** 组织批量调整单界面的F7也带权限 */
	@Override
	protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
    	//缓存中获取集合
		if(permOrgResultWithSub == null) {
			// The lookup order is the permOrgResultWithSub field, then the page cache, then the
			// service; the field saves repeated work within this instance and the cache keeps the
			// result across requests.
			Long userId = RequestContext.get().getCurrUserId();
			String orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT_WITH_SUB);
			if (!HRStringUtils.isEmpty(orgResultString)) {
				permOrgResultWithSub = SerializationUtils.fromJsonString(orgResultString,
						AuthorizedOrgResultWithSub.class);
			} else {
				// 获取F7父页面的权限项
				String permItemId = HRPermUtil.getF7ParentPermItemId(getView());
				// The last argument is the structure project taken from the custom parameters for
				// adminorgboid.
				permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
						HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE,
						"getUserAdminOrgsF7WithSub", 
						new Object[] { userId, "homs", ORG_BATCH_CHG_BILL, permItemId, 
								PERM_PROP_KEY, this.getStructProjectCustomInParam(PERM_PROP_KEY)});
				getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(permOrgResultWithSub));
			}
		}
		return permOrgResultWithSub;
	}
	
	/**
	 * 获取结构项目的权限集合，当前用户
	 */
	@Override
	protected AuthorizedStructResult getPermStructProject() {
		// This follows the same field, cache, then service order as getPermOrgResultWithSub, but
		// passes null in place of a structure project.
		if(permStructProjectResult == null) {
			Long userId = RequestContext.get().getCurrUserId();
			String orgResultString = this.getPageCache().get(CACHE_PERM_STRUCT_PROJECT_RESULT);
			if (!HRStringUtils.isEmpty(orgResultString)) {
				permStructProjectResult = SerializationUtils.fromJsonString(orgResultString,
						AuthorizedStructResult.class);
			} else {
				String permItemId = HRPermUtil.getF7ParentPermItemId(getView());
				permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
						HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE,
						"getUserStructProjectsF7",
						new Object[] { userId, "homs", ORG_BATCH_CHG_BILL, permItemId, 
								PERM_PROP_KEY, null});
				getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT, 
						SerializationUtils.toJsonString(permStructProjectResult));
			}
		}
		return permStructProjectResult;
	}
	
	/**
	 * 获取构造数据权限过滤，这里不用了
	 */
	@Override
	protected QFilter getPermFilter() {
		return null;
	}
	
	@Override
	protected AuthorizedOrgResult getPermOrgResult() {
		// No field is kept here, so the cached JSON is deserialized on every call, and the service
		// is called whenever the cache is empty.
		Long userId = RequestContext.get().getCurrUserId();
		// 缓存中获取
		String orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT);
		if (!HRStringUtils.isEmpty(orgResultString)) {
			return SerializationUtils.fromJsonString(orgResultString,
					AuthorizedOrgResult.class);
		}
		String permItemId = HRPermUtil.getF7ParentPermItemId(getView());
		AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(
				HRCS, IHRCS_BIZ_DATA_PERMISSION_SERVICE, "getUserAdminOrgsF7", 
				new Object[]{ userId, "homs", ORG_BATCH_CHG_BILL, permItemId, PERM_PROP_KEY,
						this.getStructProjectCustomInParam(PERM_PROP_KEY)});
		getPageCache().put(CACHE_PERM_ORG_RESULT, 
				SerializationUtils.toJsonString(permResult));
		return permResult;
	}
	
	/**
	 * 根据自定义参数 queryDate 设置是否为历史树：为0时不是历史树，否则为历史树
	 */
	@Override
	protected void setHisTree() {
		//历史树
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// queryDate is cast to String, and only the exact value "0" gives a current tree, so a
		// missing queryDate produces a history tree.
		String queryDate = (String) customParams.get("queryDate");
		
		if("0".equals(queryDate)) {
			orgTreeModel.setHisTree(false);
		}else {
			orgTreeModel.setHisTree(true);
		}
	}
}
