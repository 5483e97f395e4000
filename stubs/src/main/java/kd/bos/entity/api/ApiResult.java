// Stand-in for the host platform's ApiResult: the outcome of a web API call (data, or a message and error code).
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean success;
	private Object data;
	private String message;
	private String errorCode;

	public static ApiResult success(Object data) {
		ApiResult r = new ApiResult();
		r.success = true;
		r.data = data;
		return r;
	}

	public static ApiResult fail(String message) {
		ApiResult r = new ApiResult();
		r.message = message;
		return r;
	}

	public static ApiResult ex(Exception e) {
		ApiResult r = fail(e.getMessage() == null ? e.toString() : e.getMessage());
		r.errorCode = "ex";
		return r;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
