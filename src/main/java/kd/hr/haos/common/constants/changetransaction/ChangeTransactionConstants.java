package kd.hr.haos.common.constants.changetransaction;

/**
 * 组织变动类型
 */
public interface ChangeTransactionConstants {
    /** 新设 */
    Long ADD = 1010L;
    /** 上级变更 */
    Long PARENT = 1020L;
    /** 信息变更 */
    Long INFO = 1030L;
    /** 停用 */
    Long DISABLE = 1040L;
}
