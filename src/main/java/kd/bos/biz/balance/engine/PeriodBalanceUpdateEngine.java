/*
 * Keeps a period-based balance table in step with incoming business rows. insertUpdateRecord
 * writes one detail row per input row with the rule's insert SQL. It also collects each distinct
 * key-and-period pair and hands the pairs to tryAddNewBalanceRecord in batches. tryCreate splits
 * each key's records, which cover a range from a start period up to an end period, so that every
 * pair has a record starting at its own period. batchUpdate reads back the snapshot rows stamped
 * with the current updateTime, sums them per key and period, and runs the table's update
 * statements in batches.
 */
package kd.bos.biz.balance.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.engine.policy.ICalPeriodPolicy;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

class PeriodBalanceUpdateEngine extends AbstractBalanceUpdate {

	/**
	 * End period given to a newly created record when its key has no record ending after the new
	 * period, leaving the range open.
	 */
	private static final int END_PER = 999999;

	public PeriodBalanceUpdateEngine(UpdateCtx ctx, UpdateRule rule) {
		super(ctx, rule);
	}

	@Override
	protected final void insertUpdateRecord() {
		// Keyed by calPeriodKey, so several rows with the same dimensions and period add only one
		// entry.
		Map<String, Key> keyMap = new HashMap<>(10000);

		List<Object[]> updateDetail = new ArrayList<>(10000);
		String dimKey = null;
		String insertSql = rule.getInsertSql();
		List<String> keyCols = rule.getUpdateKeyCol();
		ICalPeriodPolicy perCalPolicy = rule.getPerCalPolicy();

		Key key = null;
		int period = 0;

		for (Row row : data) {
			key = BalanceUtil.calKey(row, keyCols);
			// The redundant column values must be on the key before it is stored, because
			// getNewRecord copies them onto created records.
			key.setRddColValues(getRddColValues(row));

			period = perCalPolicy.calPeriodVal(row);

			dimKey = key.getKeyStr();

			keyMap.put(calPeriodKey(dimKey, period), key);

			updateDetail.add(parseUpdateDetail(row, dimKey, period));

			// The key map and the detail list are flushed separately, since duplicates keep the
			// map smaller than the list.
			if (keyMap.size() >= BATCH_SIZE) {
				tryAddNewBalanceRecord(keyMap);
				keyMap.clear();
			}

			if (updateDetail.size() >= BATCH_SIZE) {
				DB.executeBatch(balanceTB.getDbRoute(), insertSql, updateDetail);
				updateDetail.clear();
			}
		}

		if (!keyMap.isEmpty()) {
			tryAddNewBalanceRecord(keyMap);
		}
		// The leftover details are flushed after the balance records have been ensured for the
		// last keys.
		keyMap = null;
		if (!updateDetail.isEmpty()) {
			DB.executeBatch(balanceTB.getDbRoute(), insertSql, updateDetail);
		}
	}

	@Override
	protected void batchUpdate(boolean isBizRollBack) {
		// Cover columns are written only on a forward, non-rollback run.
		boolean needCoverCols = !isBizRollBack && forwardOp;
		Map<String, List<String>> sqlMap = balanceTB.getUpdateSql(needCoverCols);
		DataSet details = getUpdateDetails();
		Map<String, List<Object[]>> paramGroups = new HashMap<>();
		List<Object[]> params = null;
		Object[] param = null;

		Set<String> qtyCols = balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT, BizDataType.INIT,
				BizDataType.IN, BizDataType.OUT, BizDataType.BAL);
		String sql = null;
		List<String> sqlCols = null;
		// Each aggregated row produces one parameter set per update statement, and each statement
		// keeps its own batch.
		for (Row row : details) {
			for (Entry<String, List<String>> entry : sqlMap.entrySet()) {
				sql = entry.getKey();
				sqlCols = entry.getValue();
				params = paramGroups.get(sql);
				if (params == null) {
					params = new ArrayList<>(10000);
					paramGroups.put(sql, params);
				}
				// Gets the instance's bizRollback field, not the isBizRollBack argument.
				param = parseParam(row, sqlCols, qtyCols, bizRollback);
				if (param != null) {
					params.add(param);
					if (params.size() >= BATCH_SIZE) {
						DB.executeBatch(balanceTB.getDbRoute(), sql, params);
						params.clear();
					}
				}
			}
		}
		// Runs whatever is left in every statement's batch after the loop.
		batchExecuteUpdate(paramGroups);
	}

	private void batchExecuteUpdate(Map<String, List<Object[]>> paramGroups) {
		for (Entry<String, List<Object[]>> entry : paramGroups.entrySet()) {
			List<Object[]> params = entry.getValue();
			if (params != null && !params.isEmpty()) {
				DB.executeBatch(balanceTB.getDbRoute(), entry.getKey(), params);
			}
		}
	}

	private DataSet getUpdateDetails() {

		Map<String, String> colFieldMap = balanceTB.getColFieldMap();
		String periodCol = balanceTB.getPeriodCol();
		String fperiodCol = colFieldMap.get(periodCol);

		// Only INIT columns are read; each brings its _in and _out companions, and the snapshot
		// column names come from parse2SnapName.
		List<String> qtyCols = new ArrayList<>(balanceTB.getColsByDataType(BizDataType.INIT));

		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT ").append("fkeycol").append(" ").append("keycol");
		sql.append(",").append(fperiodCol).append(" ").append(periodCol);
		sql.append(",").append("fstatus").append(" ").append("status");

		String inQtyCol = null;
		String outQtyCol = null;
		String fqtyCol = null;
		String finQtyCol = null;
		String foutQtyCol = null;
		for (String qtyCol : qtyCols) {
			inQtyCol = qtyCol + "_in";
			outQtyCol = qtyCol + "_out";
			fqtyCol = BalanceTB.parse2SnapName(colFieldMap.get(qtyCol));
			finQtyCol = BalanceTB.parse2SnapName(colFieldMap.get(inQtyCol));
			foutQtyCol = BalanceTB.parse2SnapName(colFieldMap.get(outQtyCol));

			sql.append(",").append(fqtyCol).append(" ").append(qtyCol);
			sql.append(",").append(finQtyCol).append(" ").append(inQtyCol);
			sql.append(",").append(foutQtyCol).append(" ").append(outQtyCol);
		}

		Set<String> coverCols = balanceTB.getCoverCols();
		for (String coverCol : coverCols) {
			sql.append(",").append(colFieldMap.get(coverCol)).append(" ").append(coverCol);
		}
		sql.append(" FROM ").append(balanceTB.getSnapshotTb());
		// Only snapshot rows written with this run's updateTime are read.
		sql.append(" WHERE ").append("fupdatetime").append(" = ").append(updateTime);

		DataSet detail = DB.queryDataSet("kd.bos.biz.balance.engine.PeriodBalanceUpdateEngine.getUpdateDetails",
				balanceTB.getDbRoute(), sql.toString());

		detail = BalanceUtil.handleNullCol(detail);

		StringBuilder selectCol = new StringBuilder();
		selectCol.append("keycol").append(",").append(periodCol);
		for (String qtyCol : qtyCols) {
			appendCol(selectCol, qtyCol);
			appendCol(selectCol, qtyCol + "_in");
			appendCol(selectCol, qtyCol + "_out");
		}

		for (String coverCol : coverCols) {
			appendCoverCol(selectCol, coverCol);
		}

		// The case expressions keep each column's own name as alias, so the groupBy, sum and agg
		// calls below can refer to it unchanged.
		DataSet select = detail.select(selectCol.toString());

		GroupbyDataSet group = select.groupBy(new String[] { "keycol", periodCol });

		for (String qtyCol : qtyCols) {
			group = group.sum(qtyCol).sum(qtyCol + "_in").sum(qtyCol + "_out");
		}

		RowMeta rowMeta = detail.getRowMeta();
		for (String coverCol : coverCols) {
			// Cover columns are not summed; TopRowValueAggFunction picks one value per group,
			// typed like the source column.
			group = group.agg(new TopRowValueAggFunction("TopRowValue", rowMeta.getField(coverCol).getDataType()),
					coverCol, coverCol);
		}
		detail = group.finish();
		String balQtyCol = null;
		for (String qtyCol : qtyCols) {
			inQtyCol = qtyCol + "_in";
			outQtyCol = qtyCol + "_out";
			balQtyCol = qtyCol + "_bal";
			// The balance is computed after grouping. For example, qty 10, in 5 and out 3 give a
			// qty_bal of 12.
			detail = detail.addField(qtyCol + " + " + inQtyCol + " - " + outQtyCol, balQtyCol);
		}

		Set<String> yearQtyCols = balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);

		if (!yearQtyCols.isEmpty()) {
			// The year bounds are added only when the table has YEAR_IN or YEAR_OUT columns; they
			// are the period divided by 100 then multiplied by 100, and that value plus 100.
			detail = detail.addField(periodCol + "/100*100", "per_year_start");
			detail = detail.addField("per_year_start" + "+ 100", "per_year_end");
		}
		return detail;
	}

	// rows in status 'B' carry no cover value
	private void appendCoverCol(StringBuilder selectCol, String coverCol) {
		selectCol.append(", Case ").append("status");
		selectCol.append(" When '").append("B").append("' then null ");
		selectCol.append(" else ").append(coverCol);
		selectCol.append(" end ").append(coverCol);
	}

	// rows in status 'B' are counted negatively
	private void appendCol(StringBuilder selectCol, String qtyCol) {
		selectCol.append(", Case ").append("status");
		selectCol.append(" When '").append("B").append("' then -");
		selectCol.append(qtyCol).append(" else ").append(qtyCol);
		// The alias keeps the original column name so the grouped sum reads it directly.
		selectCol.append(" end ").append(qtyCol);
	}

	/**
	 * Builds values in paramCols order and returns null when every quantity column is zero. It
	 * also returns null when paramCols has no quantity column at all, and the caller then skips
	 * the statement for that row.
	 */
	private Object[] parseParam(Row row, List<String> paramCols, Set<String> qtyCols, boolean isBizRollBack) {
		Object[] params = new Object[paramCols.size()];
		boolean allZero = true;
		BigDecimal qty = null;
		String col = null;
		int len = params.length;
		for (int i = 0; i < len; i++) {
			col = paramCols.get(i);
			if (qtyCols.contains(col)) {
				// A null quantity would fail at compareTo, so the dataset must already carry
				// non-null numbers here.
				qty = row.getBigDecimal(col);
				if (allZero && qty.compareTo(BigDecimal.ZERO) != 0) {
					allZero = false;
				}
				params[i] = isBizRollBack ? qty.negate() : qty;
			} else {
				params[i] = row.get(col);
			}
		}
		return allZero ? null : params;
	}

	/**
	 * 创建当期当前记录的期初时间，该接口适用于向现有余额表补记录
	 */
	@Override
	protected final void tryCreate(Map<String, Key> keyMap) {

		// 分组分期
		TreeMap<Integer, List<String>> periodGroup = new TreeMap<>();
		String key = null;
		Integer period = null;
		// Keys have the form period_dimKey, so splitting at the first underscore keeps any
		// underscores inside the dimension key.
		for (String keyStr : keyMap.keySet()) {
			String[] periodKey = unCalPeriodKey(keyStr);
			key = periodKey[1];
			period = Integer.parseInt(periodKey[0]);

			List<String> keys = periodGroup.get(period);
			if (keys == null) {
				keys = new ArrayList<>();
				periodGroup.put(period, keys);
			}
			keys.add(key);
		}
		// TreeMap order handles periods in ascending order, and each period's records are saved
		// before the next period queries the table.
		for (Entry<Integer, List<String>> entry : periodGroup.entrySet()) {
			tryCreateSinglePeriod(entry.getKey(), entry.getValue(), keyMap);
		}

	}

	private void tryCreateSinglePeriod(int period, List<String> keys, Map<String, Key> keyMap) {
		Set<String> cols = balanceTB.getColsByDataType(BizDataType.BAL);
		String periodCol = balanceTB.getPeriodCol();
		String endPeriodCol = balanceTB.getEndPeriodCol();
		cols.add("id");
		cols.add("keycol");
		cols.add(periodCol);
		cols.add(endPeriodCol);

		Set<String> yearCols = balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
		cols.addAll(yearCols);

		String selectCols = String.join(",", cols);

		QFilter fs = new QFilter("keycol", "in", keys);
		// Only records whose end period lies after the new period can contain it or follow it.
		fs.and(endPeriodCol, ">", period);
		DataSet datas = QueryServiceHelper.queryDataSet(
				"kd.bos.biz.balance.engine.PeriodBalanceUpdateEngine.tryCreateSinglePeriod",
				balanceTB.getName(), selectCols, fs.toArray(), null);

		int startPer = -1;
		int endPer = -1;
		Map<String, DynamicObject> insertParams = new HashMap<String, DynamicObject>(16);
		List<Object[]> updateParams = new ArrayList<>();
		Set<String> notExistKeys = new HashSet<>(keys);
		Set<String> initQtyCols = balanceTB.getColsByDataType(BizDataType.INIT);

		Set<String> handledKey = new HashSet<>();
		String key = null;
		String keyStr = null;
		// Rows come back in no fixed order. Once a key reaches the first or second case it is in
		// handledKey, and its later rows are ignored.
		for (Row row : datas) {
			key = row.getString("keycol");
			keyStr = calPeriodKey(key, period);
			notExistKeys.remove(key);

			if (handledKey.contains(key)) {
				continue;
			}
			startPer = row.getInteger(periodCol);
			endPer = row.getInteger(endPeriodCol);
			// A record already starts at this period, so any record planned earlier for the key is
			// dropped.
			if (startPer == period) {
				handledKey.add(key);
				insertParams.remove(key);
			} else if (startPer < period && period < endPer) {
				handledKey.add(key);
				DynamicObject record = insertParams.get(key);
				if (record == null) {
					record = getNewRecord(keyMap.get(keyStr));
					insertParams.put(key, record);
				}
				record.set(periodCol, period);
				record.set(endPeriodCol, row.get(endPeriodCol));
				for (String qtyCol : initQtyCols) {
					Object qty = row.get(qtyCol + "_bal");
					record.set(qtyCol, qty);
					record.set(qtyCol + "_bal", qty);
				}
				handleYearCols(period, yearCols, startPer, row, record);

				Object[] param = new Object[2];
				param[0] = period;
				param[1] = row.get("id");
				updateParams.add(param);
			} else {
				DynamicObject record = insertParams.get(key);
				if (record == null) {
					record = getNewRecord(keyMap.get(keyStr));
					insertParams.put(key, record);
				} else {
					if (record.getInt(endPeriodCol) <= row.getInteger(periodCol)) {
						continue;
					}
				}
				record.set(periodCol, period);
				record.set(endPeriodCol, row.get(periodCol));
				handleYearCols(period, yearCols, startPer, row, record);
			}
		}

		// Keys with no record ending after the period get a fresh record open to END_PER.
		for (String notExistKey : notExistKeys) {
			DynamicObject record = getNewRecord(keyMap.get(calPeriodKey(notExistKey, period)));
			record.set(periodCol, period);
			record.set(endPeriodCol, END_PER);
			insertParams.put(notExistKey, record);
		}
		if (!insertParams.isEmpty()) {
			// Ids are generated together for all new records before one save; end periods are
			// updated only after the save.
			long[] ids = DB.genGlobalLongIds(insertParams.size());
			int i = 0;
			for (DynamicObject record : insertParams.values()) {
				record.set("id", ids[i++]);
			}
			SaveServiceHelper.save(insertParams.values().toArray(new DynamicObject[0]));
			if (!updateParams.isEmpty()) {
				DB.executeBatch(balanceTB.getDbRoute(), getUpdatePeriodSQL(), updateParams);
			}
		}
	}

	private void handleYearCols(int period, Set<String> yearCols, int startPer, Row row, DynamicObject record) {
		// Integer division compares years. 202301 and 202305 share 2023, so the year values are
		// copied; 202212 against 202305 sets them to zero.
		if (startPer / 100 == period / 100) {
			for (String yearCol : yearCols) {
				record.set(yearCol, row.get(yearCol));
			}
		} else {
			for (String yearCol : yearCols) {
				record.set(yearCol, BigDecimal.ZERO);
			}
		}
	}

	/**
	 * The new record carries the key's dimension values, its redundant column values and its key
	 * string.
	 */
	private DynamicObject getNewRecord(Key key) {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject(balanceTB.getName());

		for (Entry<String, Object> values : key.getColValues().entrySet()) {
			record.set(values.getKey(), values.getValue());
		}
		putRddColValue(record, key);

		record.set("keycol", key.getKeyStr());
		return record;
	}

	private String calPeriodKey(String dimKey, int period) {
		// For example, period 202305 and dimension key abc give 202305_abc.
		return period + "_" + dimKey;
	}

	private String[] unCalPeriodKey(String key) {
		int index = key.indexOf("_");
		return new String[] { key.substring(0, index), key.substring(index + 1) };
	}

	private Object[] parseUpdateDetail(Row row, String newKeyStr, int period) {
		Map<String, Object> defaultParam = getDefaultParams();
		defaultParam.put("keycol", newKeyStr);
		defaultParam.put(balanceTB.getPeriodCol(), period);

		String periodIdCol = balanceTB.getPeriodIdCol();
		// The period id is copied only when the table defines a period id column and the rule's
		// period policy is "2".
		if (StringUtils.isNotBlank(periodIdCol) && "2".equals(rule.getPeriodPolicy())) {
			defaultParam.put(balanceTB.getPeriodIdCol(), row.get(balanceTB.getPeriodIdCol()));
		}

		defaultParam.put("billno", row.get("billno"));
		defaultParam.put("entryseq", row.get("entryseq"));
		defaultParam.put("billid", row.get("billid"));
		defaultParam.put("entryid", row.get("entryid"));

		BigDecimal value = null;
		for (String col : rule.getOccCol4Update()) {
			value = row.getBigDecimal(col);
			// Each occurrence amount is stored under its snapshot name after being multiplied by
			// dataDt.
			defaultParam.put(BalanceTB.parse2SnapName(col), value.multiply(dataDt));
		}

		for (String col : rule.getCoverCol4Update()) {
			defaultParam.put(col, row.get(col));
		}
		// The map is turned into values in the order of the rule's insert columns, matching
		// insertSql.
		return BalanceUtil.parseParams(defaultParam, rule.getInsertCols());
	}

	public String getUpdatePeriodSQL() {
		String tb = balanceTB.getTb();
		StringBuilder sql = new StringBuilder(" UPDATE ");
		// The target is the table name followed by the text mapped for the end-period column; the
		// parameters are the new end period and then the record id, as filled in
		// tryCreateSinglePeriod.
		sql.append(tb).append(balanceTB.getColTbMap().get(balanceTB.getEndPeriodCol()));
		sql.append(" SET ").append(balanceTB.getColFieldMap().get(balanceTB.getEndPeriodCol())).append(" = ? WHERE ");
		sql.append("fid").append(" = ?");
		return sql.toString();
	}

}
