// Stand-in for the host platform's BizAppServiceHelp: the business apps (table t_meta_bizapp) and their clouds.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

	public static DynamicObjectCollection getAllBizApps() {
		return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud", null, "number");
	}

	public static String getAppIdByAppNumber(String appNumber) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", appNumber).toArray());
		return app == null ? null : app.getString("id");
	}
}
