// Stand-in for the host platform's BosErrorCode: the platform error codes the project raises.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "metadata not found");
}
