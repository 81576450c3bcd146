// Stand-in for the platform class of this name: a business error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args.length > 0 ? String.format(errorCode.getMessage(), args) : errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
