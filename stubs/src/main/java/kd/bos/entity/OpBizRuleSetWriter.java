// Stand-in for the host platform's OpBizRuleSetWriter: binds a biz rule to an entity's operations (table t_meta_opbizruleset), read by the operation runner.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OpBizRuleSetWriter {

	/** Replaces the operation keys the biz rule is bound to on the entity. */
	public static void saveOpBizRuleSet(String entityNumber, String bizRuleId, List<String> opKeys) {
		DB.execute(DBRoute.meta, "DELETE FROM t_meta_opbizruleset WHERE fentitynumber = ? AND fbizruleid = ?",
				new Object[] { entityNumber, bizRuleId });
		DB.execute(DBRoute.meta, "INSERT INTO t_meta_opbizruleset (fentitynumber, fbizruleid, fopkeys) VALUES (?, ?, ?)",
				new Object[] { entityNumber, bizRuleId, String.join(",", opKeys) });
	}

	/** The biz rules bound to the entity's operation. */
	public static List<String> loadBizRules(String entityNumber, String opKey) {
		return DB.query(DBRoute.meta, "SELECT fbizruleid, fopkeys FROM t_meta_opbizruleset WHERE fentitynumber = ?",
				new Object[] { entityNumber }, rs -> {
					List<String> rules = new ArrayList<>();
					while (rs.next()) {
						if (Arrays.asList(rs.getString(2).split(",")).contains(opKey)) {
							rules.add(rs.getString(1));
						}
					}
					return rules;
				});
	}
}
