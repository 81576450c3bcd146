package kd.hr.haos.common.constants;

import java.util.Arrays;
import java.util.List;

/**
 * 行政组织维护常量：变动场景、变动类型、组织分类与协作关系类型的标识
 */
public interface AdminOrgDetailConstants {
    /** 变动场景-新设 */
    Long ID_CHANGESCENE_ADD = 1010L;
    /** 变动场景-停用 */
    Long ID_CHANGESCENE_DISABLE = 1050L;
    /** 变动场景-启用 */
    Long ID_CHANGESCENE_ENABLE = 1060L;

    /** 变动类型-新设 */
    Long ID_CHANGETYPE_ADD = 1010L;
    /** 变动类型-上级变更 */
    Long ID_CHANGETYPE_PARENT = 1020L;
    /** 变动类型-信息变更 */
    Long ID_CHANGETYPE_INFO = 1030L;
    /** 变动类型-停用 */
    Long ID_CHANGETYPE_DISABLE = 1040L;
    /** 变动类型-启用 */
    Long ID_CHANGETYPE_ENABLE = 1050L;
    /** 变动类型-停用 */
    Long CHANGE_TYPE_DISABLE = ID_CHANGETYPE_DISABLE;

    /** 不可导入的变动场景 */
    List<Long> NO_IMPT_SCENE = Arrays.asList(ID_CHANGESCENE_DISABLE, ID_CHANGESCENE_ENABLE);
    /** 不可导入的变动类型 */
    List<Long> NO_IMPT_CHANGE_TYPE = Arrays.asList(ID_CHANGETYPE_DISABLE, ID_CHANGETYPE_ENABLE);

    /** 组织分类-行政组织 */
    Long ADMINORG_CLASSIFY_ID = 1010L;
    /** 组织团队分类-行政组织 */
    Long OTCLASSIFY_1010 = 1010L;
    /** 协作关系类型-隶属 */
    Long COOPREL_TYPE_SUBORDINATION = 1010L;
}
