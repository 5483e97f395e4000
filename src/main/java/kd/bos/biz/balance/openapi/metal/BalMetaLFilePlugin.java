/*
 * Web API that returns the deploy files of a balance update rule whose file names carry one of the
 * requested language tags. It reads "id" and "tlangs" from the request, fetches the deploy files
 * from RuleMetaDao, and filters them by the second dot-separated part of each file name.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;

public class BalMetaLFilePlugin implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(BalMetaLFilePlugin.class);

	private Set<String> tlangs;

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		String id = params.get("id").toString();
		// The requested languages are kept in a field that each call overwrites.
		this.tlangs = new HashSet((List) params.get("tlangs"));

		Map<String, Object> map = new HashMap<>();
		map.put("id", id);
		map.put("ver", Long.valueOf(System.currentTimeMillis()).toString());
		try {
			List<DeployFile> dfs = RuleMetaDao.getUpdateRuleDeployFile(id);
			Map<String, Object> files = new HashMap<>(16);
			String localeId = null;
			for (DeployFile file : dfs) {
				String[] name = file.getFileName().split("\\.");
				// Names that split into exactly two parts are skipped; otherwise the second part
				// is the locale, so "rule.en_US.xml" gives "en_US".
				if (name.length != 2) {
					localeId = name[1];
					if (this.tlangs.contains(localeId)) {
						files.put(file.getFileName(), file.getFileContent());
					}
				}
			}
			map.put("files", files);
		} catch (Exception e) {
			log.error("获取多语言文件失败：" + e.getMessage());
			return ApiResult.fail(ResManager.loadKDString("获取多语言文件失败：", "BalMetaLFilePlugin_0",
					"bos-biz-balance") + e.getMessage());
		}
		return ApiResult.success(map);
	}

}
