/*
 * Creates the HR root administrative organisation from a platform organisation. initUnitOrgToHR
 * reads the platform record, refuses when it is missing or when a current root already exists,
 * saves a first version that reuses the platform id as both id and boid, and then places it in the
 * admin org structure through OrgStructWriter.
 */
package kd.hr.haos.business.domain.org.helper;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.structproject.service.impl.OrgStructWriter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 平台行政组织同步到人力资源行政组织
 */
public final class SynPlatform2HrHelper {
    private SynPlatform2HrHelper() {
    }

    /**
     * 将所选平台根行政组织初始化为人力资源根行政组织（连同其在行政组织架构中的根组织数据）；业务校验不通过时抛出 KDBizException
     *
     * @param orgId 平台行政组织 id
     * @return 初始化成功返回 true
     */
    public static boolean initUnitOrgToHR(Long orgId) {
        DynamicObject platformOrg = QueryServiceHelper.queryOne("bos_adminorg", "id,number,name",
                new QFilter[]{new QFilter("id", "=", orgId)});
        if (platformOrg == null) {
            throw new KDBizException(ResManager.loadKDString("所选平台行政组织不存在。",
                    "SynPlatform2HrHelper_0", "hrmp-haos-business"));
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Any current version with no parent counts as an existing root, whichever platform org it
        // came from.
        QFilter rootFilter = new QFilter("parentorg", "is null", null)
                .and(QFilterHelper.createIsCurrentDataFilter());
        if (adminOrgHelper.isExists(new QFilter[]{rootFilter})) {
            throw new KDBizException(ResManager.loadKDString("根行政组织已初始化，不能重复初始化。",
                    "SynPlatform2HrHelper_1", "hrmp-haos-business"));
        }
        Date today = HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate());
        DynamicObject hrOrg = adminOrgHelper.generateEmptyDynamicObject();
        // Using orgId for both id and boid keeps the HR organisation on the same id as the
        // platform one.
        hrOrg.set("id", orgId);
        hrOrg.set("boid", orgId);
        hrOrg.set("number", platformOrg.getString("number"));
        hrOrg.set("name", platformOrg.getString("name"));
        hrOrg.set("changescene", AdminOrgDetailConstants.ID_CHANGESCENE_ADD);
        hrOrg.set("index", 1);
        hrOrg.set("enable", "1");
        hrOrg.set("iscurrentversion", Boolean.TRUE);
        hrOrg.set("datastatus", "1");
        // Establishment date and validity start are both today; validity ends at the value from
        // HRBaseUtils.getMaxEndDate().
        hrOrg.set("establishmentdate", today);
        hrOrg.set("bsed", today);
        hrOrg.set("bsled", HRBaseUtils.getMaxEndDate());
        adminOrgHelper.saveOne(hrOrg);
        // Runs after the version is saved; the two maps give the org parent id 0 and start date
        // today.
        new OrgStructWriter(AdminOrgConstants.ADMINORG_STRUCT).placeAll(Collections.singletonMap(orgId, 0L),
                Collections.singletonMap(orgId, today));
        // The method either throws or returns true.
        return true;
    }
}
