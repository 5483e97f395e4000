// Stand-in for the host platform's IBillWebApiPlugin: a custom web API service taking request parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
	default ApiResult doCustomService(Map<String, Object> params) {
		return null;
	}
}
