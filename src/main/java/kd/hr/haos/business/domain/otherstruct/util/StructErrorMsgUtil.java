/*
 * Turns an operation result into one message text.
 */
package kd.hr.haos.business.domain.otherstruct.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 操作结果的错误信息
 */
public final class StructErrorMsgUtil {
    private StructErrorMsgUtil() {
    }

    /** 各条错误或校验信息按行连接；没有时为操作结果的信息 */
    public static String getErrorMsg(OperationResult result) {
        // Empty messages are dropped and repeats kept once, in first-seen order. For example,
        // messages A, empty, A, B give A and B on two lines. When nothing is left, the result's
        // own message is used instead.
        String msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .filter(HRStringUtils::isNotEmpty).distinct().collect(Collectors.joining("\r\n"));
        return HRStringUtils.isEmpty(msg) ? result.getMessage() : msg;
    }
}
