/*
 * Writes balance changes for a batch of bill rows (this.data) as detail inserts, then applies the
 * netted snapshot detail to the balance table. insertUpdateRecord takes one of two paths. matchAll
 * inserts one detail row per bill entry and creates any balance records missing for its keys.
 * matchPart splits entries into additions and deductions, joins the deductions to existing balance
 * rows and draws those rows down in sort-column order. tryCreate inserts balance records only for
 * key strings not yet in the table, and batchUpdate reads the snapshot rows for this.updateTime
 * and the current bill ids, nets them per keycol and runs the rule's update statements in batches.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RealBalanceUpdateEngine extends AbstractBalanceUpdate {
	
	public RealBalanceUpdateEngine(UpdateCtx ctx,UpdateRule rule) {
		super(ctx, rule);
	}

	/**
	 * Returns true when every quantity compares equal to zero, and also for an empty array;
	 * compareTo ignores scale, so 0.00 counts as zero.
	 */
	private boolean isAllZero(BigDecimal[] qtys){
		for(BigDecimal qty : qtys){
			if(qty.compareTo(BigDecimal.ZERO) != 0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sort columns are aliased SORT_COL0, SORT_COL1 and so on, so the final select in queryBalData
	 * and the orderBy in matchPart can refer to them by position.
	 */
	private static String PREFIX_SORT_COL = "SORT_COL";
	
	/**
	 * Loads candidate balance rows for deduction. A row qualifies only if at least one occupation
	 * column is positive, the bill-derived filter fs (which may be null) matches, and the
	 * default-value conditions hold. The result is narrowed to keycol, balkey, the quantity
	 * expressions aliased <col>_bal and the SORT_COLn columns that matchPart reads.
	 */
	private DataSet queryBalData(QFilter fs){
		//可能有重复keyCol
		List<String> updateKeyCols = this.rule.getUpdateKeyCol();
		Set<String> occCols = this.rule.getOccCol4Update();
		QFilter qtyFs = null;
		for(String occCol : occCols){
			if(qtyFs == null){
				qtyFs = new QFilter(occCol,">",0);
			}else{
				qtyFs.or(occCol,">",0);
			}
		}
		// With no occupation columns there is nothing to OR together, so a trivially true
		// condition gives the later and() calls something to attach to.
		if(qtyFs == null){
			qtyFs = new QFilter("1","=","1");
		}
		if(fs != null){
			qtyFs.and(fs);
		}
		
		//补充比较key默认值条件
		List<String> defValCols = this.rule.getDefValCols();
		// Each default-value column must hold its type's empty value; see getDefFs.
		for(String defCol : defValCols){
			qtyFs.and(this.getDefFs(defCol));
		}
		
		List<String> selectColList = new ArrayList<>(32);
		selectColList.add("keycol");
		//补充查询必要字段
		//比较key字段
		selectColList.addAll(updateKeyCols);
		//占用量
		selectColList.addAll(occCols);
		//扩展字段(含维度、影响型)
		selectColList.addAll(this.rule.getExtCols());
		//排序字段
		List<BalanceSortCol> sortCols = rule.getSortCols();
		int len = sortCols.size();
		for(int i = 0 ; i < len ; i++){
			selectColList.add(sortCols.get(i).getCol() + " " + PREFIX_SORT_COL + i);
		}
		
		
		String selectCols = String.join(",", selectColList);
		
		DataSet data = QueryServiceHelper.queryDataSet("", this.balanceTB.getName(), selectCols, qtyFs.toArray(), null);
		// balkey uses the same expression as billkey in matchPart, so the left join pairs bill and
		// balance rows that share every update-key value.
		data = data.addField(concatColAs(updateKeyCols),"balkey");
		
		StringBuilder sb = new StringBuilder();
		sb.append("keycol").append(',').append("balkey");
		Map<String,String> sortQtyConf = rule.getQtyCalConf();
		// Each config entry becomes "expression key_bal"; matchPart looks up each occupation
		// column name plus _bal among these aliases.
		for(Entry<String,String> entry : sortQtyConf.entrySet()){
			sb.append(',').append(entry.getValue()).append(" ").append(entry.getKey()).append("_bal");
		}
		//排序字段
		int len1 = sortCols.size();
		for(int i = 0 ; i < len1 ; i++){
			sb.append(',').append(PREFIX_SORT_COL + i);
		}
		data = data.select(sb.toString());
		return data;
	}
	
	/**
	 * Chooses the empty-value condition from the column's type in the balance table. Numeric
	 * columns must equal 0 and string columns a single space; any other type, or a column missing
	 * from the map, must be null.
	 */
	private QFilter getDefFs(String defCol){
		Map<String,DataType> types = this.balanceTB.getKeyColType();
		DataType type = types.get(defCol);
		QFilter fs = null;
		if(type instanceof NumericType){
			fs = new QFilter(defCol,"=",0);
		}else if(type instanceof StringType){
			fs = new QFilter(defCol,"="," ");
		}else{
			fs = new QFilter(defCol,"is null",null);
		}
		return fs;
	}
	
	/**
	 * Builds a dataset expression that casts each key column to String and joins the parts with
	 * '_'. For example, columns a and b with values 7 and X give the key 7_X.
	 */
	private String concatColAs(List<String> updateKeyCols){
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for(String col : updateKeyCols){
			if(i++ > 0){
				sb.append("+'_'+");
			}
			sb.append(" Cast(").append(col).append(" as String) ");
		}
		return sb.toString();
	}
	
	@Override
	protected final void insertUpdateRecord() {
		if (this.rule.isMatchAll()) {
			this.matchAll();
		} else {
			this.matchPart();
		}
	}

	/**
	 * An entry whose scaled quantities are all non-negative is an addition: it is recorded once in
	 * keyCache and paramCache and inserted after the loop. Any other entry is a deduction that
	 * draws down its joined balance rows, with detail rows saved in batches of 1024.
	 * checkReduceOver runs before handleAddRecord, so an unmet deduction fails the run before any
	 * addition rows are written.
	 */
	private void matchPart() {
		// Still-unmet quantities per deducting entry id; the arrays are changed in place as
		// balances are consumed, and checkReduceOver reads the leftovers.
		Map<Long, BigDecimal[]> billReduceQtyCache = new HashMap<>(10000);
		// Remaining balance per balance keycol, shared across entries, so a quantity taken by one
		// entry is no longer available to the next.
		Map<String, BigDecimal[]> balQtyCache = new HashMap<>(10000);
		Map<Long, Key> keyCache = new HashMap<>(10000);
		Map<Long, Object[]> paramCache = new HashMap<>(10000);
		DataSet billData = this.data.addField(concatColAs(rule.getUpdateKeyCol()), "billkey");
		QFilter fs = getBalFilter(billData); 
		DataSet balData = queryBalData(fs);
		// The left join keeps bill entries that have no matching balance row; their keycol is
		// null, the loop skips them, and their deduction stays unmet.
		JoinDataSet joinData = billData.leftJoin(balData).on("billkey", "balkey");
		DataSet result = joinData.select(billData.getRowMeta().getFieldNames(),balData.getRowMeta().getFieldNames()).finish();
		String[] qtyCols = this.rule.getOccCol4Update().toArray(new String[0]);
		List<BalanceSortCol> sortCols = rule.getSortCols();
		List<String> insertCols = this.rule.getInsertCols();
		int size =  sortCols.size();
		// Sort type "1" means ascending and anything else descending; this order decides which
		// balance rows are drawn first.
		if(size > 0){
			String[] sortInfo = new String[size];
			for(int i = 0 ; i < size ; i++){
				sortInfo[i] = PREFIX_SORT_COL + i + " " + ("1".equals(sortCols.get(i).getSortType()) ? "ASC" : "DESC");
			}
			result = result.orderBy(sortInfo);
		}
		Long entryId = null;
		String keyCol = null;
		BigDecimal[] balQtys = null;
		BigDecimal[] billQtys = null;
		int batchSize = 1024;
		List<Object[]> updateDetail = new ArrayList<>(10000);
		Key key = null;
		List<String> keyCols = this.rule.getUpdateKeyCol();
		for(Row row : result){
			entryId = row.getLong("entryid");
			key = keyCache.get(entryId);
			// An addition entry can appear on several joined rows, and only its first row is used.
			if(key != null){
				continue;
			}
			billQtys = billReduceQtyCache.get(entryId);
			if(billQtys == null){
				billQtys = new BigDecimal[qtyCols.length];
				for(int i = 0 ; i < qtyCols.length ; i++){
					// dataDt scales each bill quantity, and the sign of the result decides whether
					// the entry adds or deducts.
					billQtys[i] = row.getBigDecimal(qtyCols[i]).multiply(this.dataDt);
				}
				//如果都是正数 属于入账
				if(isAddBal(billQtys)){
					key = BalanceUtil.calKey(row, keyCols);
					key.setRddColValues(this.getRddColValues(row));
					keyCache.put(entryId, key);
					paramCache.put(entryId, this.parseUpdateDetail(row, key.getKeyStr()));
					continue;
				}else{
					billReduceQtyCache.put(entryId, billQtys);
				}
			}
			// A fully covered deduction skips its remaining balance rows.
			if(isAllZero(billQtys)){
				continue;
			}
			keyCol = row.getString("keycol");
			// Null here means no balance row matched this entry's key.
			if(keyCol == null){
				continue;
			}
			balQtys = balQtyCache.get(keyCol);
			// A balance row's available quantities are loaded the first time it is seen; later
			// entries reuse the reduced array.
			if(balQtys == null){
				balQtys = new BigDecimal[qtyCols.length];
				balQtyCache.put(keyCol, balQtys);
				for(int i = 0 ; i < qtyCols.length ; i++){
					balQtys[i] = row.getBigDecimal(qtyCols[i] + "_bal");
				}
			}
			if(this.isAllZero(balQtys)){
				continue;
			}
			
			Map<String,Object> defaultParam = this.getDefaultParams();
			defaultParam.put("keycol", keyCol);
			defaultParam.put("billno", row.get("billno"));
			defaultParam.put("entryseq", row.get("entryseq"));
			defaultParam.put("billid", row.get("billid"));
			defaultParam.put("entryid", row.get("entryid"));
			for (String col : this.rule.getCoverCol4Update()) {
				defaultParam.put(col, row.get(col));
			}
			// For each column, take the whole deduction if the balance covers it, otherwise take
			// everything left. Example: a balance of 5 against a bill of -8 writes -5, leaving the
			// bill at -3 and the balance at 0. A following balance row of 4 then writes -3,
			// leaving that balance at 1 and the bill at 0.
			for(int i = 0 ; i < billQtys.length ; i++){
				if(balQtys[i].compareTo(billQtys[i].abs()) >= 0){
					defaultParam.put(BalanceTB.parse2SnapName(qtyCols[i]), billQtys[i]);
					balQtys[i] = balQtys[i].add(billQtys[i]);
					billQtys[i] = BigDecimal.ZERO;
				}else{
					defaultParam.put(BalanceTB.parse2SnapName(qtyCols[i]), balQtys[i].negate());
					billQtys[i] = billQtys[i].add(balQtys[i]);
					balQtys[i] = BigDecimal.ZERO;
				}
			}
			updateDetail.add(BalanceUtil.parseParams(defaultParam, insertCols));
			
			if(updateDetail.size() >= batchSize){
				this.saveDetail(updateDetail);
				updateDetail.clear();
			}
		}
		
		if(!updateDetail.isEmpty()){
			this.saveDetail(updateDetail);
		}
		
		//检查扣零是否扣完 扣完返回正确 没扣完算异常 抛出异常
		this.checkReduceOver(billReduceQtyCache);
		// Additions are written only after the deduction check has passed.
		this.handleAddRecord(keyCache,paramCache);
	}
	/**
	 * Builds a coarse prefilter for the balance query, ANDing (column is null OR column in its
	 * distinct non-null bill values) across update-key columns; exact matching is left to the
	 * join. Example: rows (A,1) and (B,null) give c1 in {A,B} AND (c2 is null OR c2 in {1}).
	 * Returns null when there are no update-key columns, and iterates a copy so billData can still
	 * be joined afterwards.
	 */
	private QFilter getBalFilter(DataSet billData){
		DataSet copy = billData.copy();
		List<String> updateKeyCols = this.rule.getUpdateKeyCol();
		Map<String,Set<Object>> fsValues = new HashMap<>();
		Set<String> nullValueCols = new HashSet<>();
		Set<Object> values = null;
		Object val = null;
		for(Row row : copy){
			for(String updateKeyCol : updateKeyCols){
				val = row.get(updateKeyCol);
				if(val == null){
					nullValueCols.add(updateKeyCol);
					continue;
				}
				values = fsValues.get(updateKeyCol);
				if(values == null){
					values = new HashSet<>();
					fsValues.put(updateKeyCol, values);
				}
				values.add(val);
			}
		}
		QFilter fs = null;
		for(String col : updateKeyCols){
			if(fs == null){
				fs = createFs(col, fsValues, nullValueCols);
			}else{
				fs.and(createFs(col, fsValues, nullValueCols));
			}
		}
		return fs;
	}
	
	/**
	 * A column seen only with nulls gets just the is-null condition, and one seen only with values
	 * gets just the in-list.
	 */
	private QFilter createFs(String col,Map<String,Set<Object>> fsValues,Set<String> nullValueCols){
		QFilter fs = null;
		if(nullValueCols.contains(col)){
			fs = new QFilter(col,"is null",null);
		}
		Set<Object> vals = fsValues.get(col);
		if(vals != null){
			if(fs == null){
				fs = new QFilter(col,"in",vals);
			}else{
				fs.or(col,"in",vals);
			}
		}
		return fs;
	}
	
	/**
	 * Keys are deduplicated by key string before missing balance records are created, so entries
	 * sharing a key create one record, while the insert parameters keep one row per entry.
	 */
	private void handleAddRecord(Map<Long, Key> keyCache,Map<Long, Object[]> billAddQtyCache){
		if(keyCache.isEmpty()){
			return;
		}
		Map<String,Key> keyMap = new HashMap<>(keyCache.size());
		for(Entry<Long, Key> entry : keyCache.entrySet()){
			keyMap.put(entry.getValue().getKeyStr(), entry.getValue());
		}
		this.tryAddNewBalanceRecord(keyMap);
		String insertSql = this.rule.getInsertSql();
		DB.executeBatch(this.balanceTB.getDbRoute(), insertSql, new ArrayList<>(billAddQtyCache.values()));
	}
	
	/**
	 * Any leftover quantity other than zero, positive or negative, counts as unmet.
	 */
	private void checkReduceOver(Map<Long, BigDecimal[]> billReduceQtyCache){
		for(BigDecimal[] qtys :billReduceQtyCache.values()){
			for(BigDecimal qty : qtys){
				if(qty.compareTo(BigDecimal.ZERO) != 0){
					throw new KDBizException(
							ResManager.loadKDString(
									"余额数量不足，没有足够的余额记录可扣减"
									,"BalanceUpdateEngine_2"
									,"bos-biz-balance"));
				}
			}
		}
	}
	
	/**
	 * Returns true when no quantity is negative, so a mix of positives and zeros is an addition,
	 * while a single negative column makes the whole entry a deduction.
	 */
	private boolean isAddBal(BigDecimal[] billQtys){
		for(BigDecimal qty : billQtys){
			if(qty.compareTo(BigDecimal.ZERO) < 0){
				return false;
			}
		}
		return true;
	}

	/**
	 * Treats every entry as matching, so each row yields one detail insert and one key. The key
	 * buffer and the detail buffer flush independently at BATCH_SIZE, and because keyMap is keyed
	 * by string, a key repeated within a batch is created once.
	 */
	private void matchAll() {
		Map<String, Key> keyMap = new HashMap<>(10000);
		List<Object[]> updateDetail = new ArrayList<>(10000);
		String newKeyStr = null;
		String insertSql = this.rule.getInsertSql();
		List<String> keyCols = this.rule.getUpdateKeyCol();
		for (Row row : this.data) {
			Key key = BalanceUtil.calKey(row,keyCols);
			key.setRddColValues(this.getRddColValues(row));
			newKeyStr = key.getKeyStr();
			keyMap.put(newKeyStr, key);
			updateDetail.add(parseUpdateDetail(row,newKeyStr));
			
			if(keyMap.size() >= BATCH_SIZE){
				this.tryAddNewBalanceRecord(keyMap);
				keyMap.clear();
			}
			if(updateDetail.size() >= BATCH_SIZE){
				DB.executeBatch(this.balanceTB.getDbRoute(), insertSql, updateDetail);
				updateDetail.clear();
			}
		}
		
		if(!keyMap.isEmpty()){
			this.tryAddNewBalanceRecord(keyMap);
		}
		keyMap = null;
		if(!updateDetail.isEmpty()){
			DB.executeBatch(this.balanceTB.getDbRoute(), insertSql, updateDetail);
		}
		updateDetail = null;
	}
	
	/**
	 * Builds one insert-parameter row for an entry from its bill identifiers, each occupation
	 * column scaled by dataDt under its snapshot name, and the cover columns as they are, ordered
	 * by the rule's insert columns.
	 */
	private Object[] parseUpdateDetail(Row row,String newKeyStr){
		Map<String,Object> defaultParam = this.getDefaultParams();
		defaultParam.put("keycol", newKeyStr);
		defaultParam.put("billno", row.get("billno"));
		defaultParam.put("entryseq", row.get("entryseq"));
		defaultParam.put("billid", row.get("billid"));
		defaultParam.put("entryid", row.get("entryid"));
		BigDecimal value = null;
		for (String col : this.rule.getOccCol4Update()) {
			value = row.getBigDecimal(col);
			defaultParam.put(BalanceTB.parse2SnapName(col), value.multiply(dataDt));
		}
		for(String col : this.rule.getCoverCol4Update()){
			defaultParam.put(col, row.get(col));
		}
		return BalanceUtil.parseParams(defaultParam, this.rule.getInsertCols());
	}
	
	private void saveDetail(List<Object[]> updateDetail){
		String insertSql = this.rule.getInsertSql();
		DB.executeBatch(this.balanceTB.getDbRoute(), insertSql, updateDetail);
	}

	@Override
	protected final void tryCreate(Map<String, Key> keyMap) {
		QFilter fs = new QFilter("keycol", "in", keyMap.keySet());
		DataSet existKeys = QueryServiceHelper.queryDataSet(RealBalanceUpdateEngine.class.getName(),
				this.balanceTB.getName(), "keycol", fs.toArray(), null);
		for (Row row : existKeys) {
			keyMap.remove(row.getString("keycol"));
		}

		if (keyMap.isEmpty()) {
			return;
		}

		DynamicObject[] records = new DynamicObject[keyMap.size()];
		int index = 0;
		long[] globalLongIds = DB.genGlobalLongIds(keyMap.size());
		for (Key tempKey : keyMap.values()) {
			records[index] = BusinessDataServiceHelper.newDynamicObject(this.balanceTB.getName());
			for (Entry<String,Object> values : tempKey.getColValues().entrySet()) {
				records[index].set(values.getKey(),values.getValue());
			}
			
			this.putRddColValue(records[index], tempKey);
			records[index].set("id", globalLongIds[index]);
			records[index].set("keycol", tempKey.getKeyStr());
			index++;
		}
		SaveServiceHelper.save(records);
	}

	private Set<String> getAllSelectSpCol(Map<String, List<String>> sqlMap) {
		Set<String> cols = new HashSet<>(16);
		for (List<String> tempCols : sqlMap.values()) {
			cols.addAll(tempCols);
		}
		return cols;
	}

	/**
	 * Reads the snapshot rows stamped with this.updateTime for the current bill ids, selecting
	 * status plus every column that any update statement needs. It then nets the rows per keycol:
	 * occupation columns are summed with status B rows negated, and cover columns keep the first
	 * non-null value, to which status B rows contribute nothing.
	 */
	private DataSet getUpdateDetails(Map<String, List<String>> sqlMap) {
		Set<String> allSelectSpCol = this.getAllSelectSpCol(sqlMap);
		Set<String> occCols = this.balanceTB.getOccCols();
		Set<String> coverCols = this.balanceTB.getCoverCols();
		Map<String, String> colFieldMap = this.balanceTB.getColFieldMap();
		StringBuilder sql = new StringBuilder(" SELECT ");
		sql.append("fstatus").append(' ').append("status");
		for (String col : allSelectSpCol) {
			sql.append(',');
			if (occCols.contains(col)) {
				sql.append(BalanceTB.parse2SnapName(colFieldMap.get(col))).append(' ').append(col);
			} else {
				sql.append(colFieldMap.get(col)).append(' ').append(col);
			}
		}
		sql.append(" FROM ").append(this.balanceTB.getSnapshotTb());
		sql.append(" WHERE ").append("fupdatetime").append(" = ").append(this.updateTime);
		sql.append(" AND ").append("fbillid").append(this.getIdsFilter());
		DataSet detail = DB.queryDataSet("kd.bos.biz.balance.engine.RealBalanceUpdateEngine.getUpdateDetails",
				this.balanceTB.getDbRoute(), sql.toString());
		// ---处理空值
		detail = BalanceUtil.handleNullCol(detail);

		String[] selectCols = new String[allSelectSpCol.size()];
		List<String> occColList = new ArrayList<>(selectCols.length - 2);
		List<String> coverColList = new ArrayList<>(selectCols.length - 2);
		int i = 0;
		for (String selectCol : allSelectSpCol) {
			if (occCols.contains(selectCol)) {
				occColList.add(selectCol);
				selectCol = this.setCase4occCol(selectCol);
			} else if (coverCols.contains(selectCol)) {
				coverColList.add(selectCol);
				selectCol = this.setCase4coverCol(selectCol);
			}
			selectCols[i++] = selectCol;
		}
		detail = detail.select(selectCols);
		GroupbyDataSet group = detail.groupBy(new String[] { "keycol" });
		for (String occCol : occColList) {
			group = group.sum(occCol);
		}
		// Without cover columns, keys whose summed occupations are all zero are dropped; for
		// example, +5 plus a B row of 5 sums to 0. With cover columns, every key is kept so its
		// cover values can still be written.
		if(coverColList.isEmpty()){
			StringBuilder fs = new StringBuilder();
			int index = 0;
			for(String col : occColList){
				if(index++ > 0){
					fs.append(" OR ");
				}
				fs.append(col).append(" != 0");
			}
			detail = group.finish().filter(fs.toString());
		}else{
			RowMeta rowMeta = detail.getRowMeta();
			for (String coverCol : coverColList) {
				group = group.agg(new TopRowValueAggFunction("TopRowValue",rowMeta.getField(coverCol).getDataType()),coverCol,coverCol);
			}
			detail = group.finish();
		}
		return detail;
	}

	/**
	 * Wraps a cover column so that status B rows yield null, which TopRowValueAggFunction passes
	 * over.
	 */
	private String setCase4coverCol(String col) {
		StringBuilder selectCol = new StringBuilder();
		selectCol.append(" Case ").append("status");
		selectCol.append(" When '").append("B")
				.append("' then null ");
		selectCol.append(" else ").append(col);
		selectCol.append(" end ").append(col);
		return selectCol.toString();
	}

	/**
	 * Wraps an occupation column so that status B rows count negatively in the later sum; for
	 * example, a B row holding 3 gives -3.
	 */
	private String setCase4occCol(String col) {
		StringBuilder selectCol = new StringBuilder();
		selectCol.append(" Case ").append("status");
		selectCol.append(" When '").append("B")
				.append("' then -");
		selectCol.append(col).append(" else ").append(col);
		selectCol.append(" end ").append(col);
		return selectCol.toString();
	}

	@Override
	protected void batchUpdate(boolean isBizRollBack) {
		//真实版对于逆向异常单据不需要刷新快照基础字段
		//前向的时候默认刷新快照基础字段 逆向操作快照基础字段不刷
		boolean needCoverCols = !isBizRollBack && this.forwardOp;
		Map<String, List<String>> sqlMap = this.balanceTB.getUpdateSql(needCoverCols);
		DataSet details = this.getUpdateDetails(sqlMap);
		Map<String, List<Object[]>> paramGroups = new HashMap<>();
		Set<String> coverCols = this.balanceTB.getColsByDataType(BizDataType.COVER);
		Set<String> occCols = this.balanceTB.getColsByDataType(BizDataType.OCC);
		List<Object[]> params = null;
		Object[] param = null;
		String sql = null;
		List<String> sqlCols = null;
		for (Row row : details) {
			for (Entry<String, List<String>> entry : sqlMap.entrySet()) {
				sql = entry.getKey();
				sqlCols = entry.getValue();
				params = paramGroups.get(sql);
				if (params == null) {
					params = new ArrayList<>(10000);
					paramGroups.put(sql, params);
				}
				param = this.parseParam(row, sqlCols, occCols, coverCols, isBizRollBack);
				if (param != null) {
					params.add(param);
					if (params.size() >= BATCH_SIZE) {
						DB.executeBatch(this.balanceTB.getDbRoute(), sql, params);
						params.clear();
					}
				}
			}
		}
		this.batchExecuteUpdate(paramGroups);
	}
	

	/**
	 * Skips groups left empty by an in-loop flush.
	 */
	private void batchExecuteUpdate(Map<String, List<Object[]>> paramGroups) {
		for (Entry<String, List<Object[]>> entry : paramGroups.entrySet()) {
			List<Object[]> params = entry.getValue();
			if (params == null || params.isEmpty()) {
				continue;
			}
			DB.executeBatch(this.balanceTB.getDbRoute(), entry.getKey(), params);
		}
	}
	
	/**
	 * Fills parameters in the statement's column order, negating occupation values on rollback (a
	 * summed 4 becomes -4). Returns null, so nothing is queued, when every occupation value is
	 * zero and the statement sets no cover column.
	 */
	private Object[] parseParam(Row row, List<String> paramCols, Set<String> occCol, Set<String> coverCols,
			boolean isBizRollBack) {
		Object[] params = new Object[paramCols.size()];
		boolean allZero = true;
		BigDecimal qty = null;
		String col = null;
		boolean hasCoverColUpdate = false;
		int len = params.length;
		for (int i = 0; i < len; i++) {
			col = paramCols.get(i);
			if (coverCols.contains(col)) {
				params[i] = row.get(col);
				hasCoverColUpdate = true;
			} else if (occCol.contains(col)) {
				qty = row.getBigDecimal(col);
				if (allZero && qty.compareTo(BigDecimal.ZERO) != 0) {
					allZero = false;
				}
				params[i] = isBizRollBack ? qty.negate() : qty;
			} else {
				params[i] = row.get(col);
			}
		}
		//一旦存在快照的快照基础字段更新会明细更新 即使对应的占用量字段为0
		return (allZero && !hasCoverColUpdate) ? null : params;
	}

}
