// Stand-in for the host platform's MetadataService: reads the runtime balance update rules (T_BAL_UpdateRule data) by number, source bill or balance table.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataService {
	private static final String BY_DESIGN = "SELECT r.fdata FROM t_bal_updaterule r INNER JOIN t_bal_updateruledesign d ON d.fid = r.fid WHERE d.%s = ? ORDER BY r.fnumber";

	public String loadBalanceRule(String number) {
		List<String> data = query("SELECT fdata FROM t_bal_updaterule WHERE fnumber = ?", number);
		return data.isEmpty() ? null : data.get(0);
	}

	public List<String> loadBalanceRuleByBill(String sourceEntityNumber) {
		return query(String.format(BY_DESIGN, "fsourceentitynumber"), sourceEntityNumber);
	}

	public List<String> loadBalanceRuleByBalTable(String balanceTableNumber) {
		return query(String.format(BY_DESIGN, "fbalancetablenumber"), balanceTableNumber);
	}

	private static List<String> query(String sql, String value) {
		return DB.query(DBRoute.meta, sql, new Object[] { value }, rs -> {
			List<String> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		});
	}
}
