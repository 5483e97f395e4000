// Stand-in for the host platform's KDException: an error with a code and a message.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public KDException(String message) {
		this(null, message);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
