package kd.hr.haos.common.constants.masterdata;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;

/**
 * 行政组织主数据常量
 */
public interface AdminOrgConstants {
    /** 行政组织架构方案 */
    Long ADMINORG_STRUCT = 1010L;

    /** 行政组织类型标准-集团 */
    Long ADMIN_ORG_TYPE_STD_GROUP = 1010L;
    /** 行政组织类型标准-公司 */
    Long ADMIN_ORG_TYPE_STD_COMPANY = 1020L;
    /** 行政组织类型标准-区域 */
    Long ADMIN_ORG_TYPE_STD_AREA = 1030L;
    /** 公司与区域类型标准：树上名称后附所属公司 */
    List<Long> ADMIN_ORG_TYPE_COMPANY_AND_AREA = Arrays.asList(ADMIN_ORG_TYPE_STD_COMPANY, ADMIN_ORG_TYPE_STD_AREA);
    /** 可作为所属公司的类型标准 */
    List<Long> ADMIN_ORG_TYPE_BELONG_COMPANY = Arrays.asList(ADMIN_ORG_TYPE_STD_GROUP, ADMIN_ORG_TYPE_STD_COMPANY);

    /** 组织团队分类为行政组织的数据（行政组织与行政组织架构都带 otclassify）；只放入过滤数组，不要在其上 and/or */
    QFilter OT_CLASSIFY_ADMIN_ORG_TYPE_FILTER = new QFilter("otclassify", "=", AdminOrgDetailConstants.OTCLASSIFY_1010);
}
