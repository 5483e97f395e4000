/*
 * Turns one balance update rule element into a ready-to-use rule for the balance engine, with its
 * collections wrapped as unmodifiable. getUpdateRule runs initRule, which reads the actions and
 * status flags and loads the balance table definition. It then parses the filter, field mappings,
 * period mapping, source full names, update and key columns and insert columns in a fixed order,
 * because each later step reads fields filled by earlier ones. The getters expose the results.
 * getGroupUpdateCols groups the written columns by table, and getInsertSql builds a parameterized
 * insert into the snapshot table from the same column list.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.engine.RuleCompatibleUtil;
import kd.bos.biz.balance.engine.UpdateCol;
import kd.bos.biz.balance.engine.policy.CalPeriodByDate;
import kd.bos.biz.balance.engine.policy.CalPeriodByPeriod;
import kd.bos.biz.balance.engine.policy.CalPeriodByYearMonth;
import kd.bos.biz.balance.engine.policy.CalPeriodToZero;
import kd.bos.biz.balance.engine.policy.ICalPeriodPolicy;
import kd.bos.biz.balance.util.BalanceMonitorLog;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UpdateRule implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String entityNumber;
	private String balanceNo;
	private String ruleNo;
	//快照表
	private BalanceTB balanceTB;
	// 单据分录字段
	private String entryName;
	// 更新规则筛选条件
	private QFilter filter;
	// 更新动作
	private Set<String> update;
	// 回滚动作
	private Set<String> rollback;
	// 更新数据列（occ）
	private Set<String> occCol4Update;
	// 覆盖字段
	private Set<String> coverCol4Update;
	
	/**
	 * Target columns whose balance data type is RDD; unlike occ and cover columns they are neither
	 * added to the insert columns nor grouped by getGroupUpdateCols.
	 */
	private Set<String> rddCol4Update;
	
	// 目标列：源单据列
	private Map<String,String> targetSrcColMap;
	// 计算可用量公式列表
	private Map<String,String> qtyCalConf;
	//公式中使用的字段，非源数据实体列
	private Set<String> extCols;
	// 源单据列全名，包括从分录来的字段名称
	private Map<String, String> srcColFullNameMap;
	private List<String> updateKeyCol;
	/**
	 * Set to 1 when the element's update type is "0" and to -1 for any other value, so it acts as
	 * a sign for the update.
	 */
	private int updateType = 0;
	// 默认值设值字段
	private List<String> defValCols;
	/**
	 * Becomes false when any key column is mapped with value type "5"; only then is qtyCalConf
	 * filled for occ columns.
	 */
	private boolean matchAll = true;
	
	/**
	 * insertCols and insertFields are parallel lists: the entry at index i of one names the same
	 * column as the entry at index i of the other.
	 */
	private List<String> insertCols;
	private List<String> insertFields;
	
	private ICalPeriodPolicy perCalPolicy;
	/**
	 * Period filter code read only for "period" tables: "0" year and month fields, "1" business
	 * date, "2" period field, "3" to-zero policy; stays null for other tables.
	 */
	private String periodPolicy;
	private Map<String,String> periodColMap;
	
	private List<BalanceSortCol> sortCols;
	private String srcNumberCol;
	
	private boolean sysEnable;
	private boolean custEnable;
	
	
	public Map<String, String> getQtyCalConf() {
		return qtyCalConf;
	}

	public ICalPeriodPolicy getPerCalPolicy() {
		return perCalPolicy;
	}

	public String getPeriodPolicy() {
		return periodPolicy;
	}

	public Map<String, String> getPeriodColMap() {
		return periodColMap;
	}

	public List<BalanceSortCol> getSortCols() {
		return sortCols;
	}

	public Set<String> getRddCol4Update() {
		return rddCol4Update;
	}
	
	public Set<String> getExtCols() {
		return extCols;
	}

	/**
	 * A rule is active only when the system status is "0" and the custom status is "1".
	 */
	public boolean isEnable(){
		return sysEnable && custEnable;
	}
	
	public boolean isSysEnable(){
		return sysEnable;
	}

	public boolean isMatchAll() {
		return matchAll;
	}
	
	public boolean isCustEnable(){
		return custEnable;
	}

	/**
	 * Private, so instances come only from getUpdateRule and every field is filled by initRule.
	 */
	private UpdateRule() {
	}
	
	public String getId() {
    	return id;
    }
	
	public static UpdateRule getUpdateRule(BalanceUpdateRuleElement rule){
		UpdateRule updateRule = new UpdateRule();
		updateRule.initRule(rule);
		return updateRule;
	}
	
	/**
	 * Builds twelve fixed system columns, then one entry per occ and cover column, then period
	 * columns. Example: a period table with policy "2" and a period id column, mapping two occ and
	 * one cover column, gives 12+2+1+2 = 17 entries in each list.
	 */
	private void setInsertCols(){
		List<String> cols = new ArrayList<>(40);
		cols.add("id");
		cols.add("billno");
		cols.add("entryseq");
		cols.add("keycol");
		cols.add("billname");
		cols.add("updatetime");
		cols.add("updatetype");
		cols.add("updaterule");
		cols.add("status");
		cols.add("billid");
		cols.add("entryid");
		cols.add("isnew");
		
		List<String> fields = new ArrayList<>(40);
		fields.add("fid");
		fields.add("fbillno");
		fields.add("fentryseq");
		fields.add("fkeycol");
		fields.add("fbillname");
		fields.add("fupdatetime");
		fields.add("fupdatetype");
		fields.add("fupdateruleid");
		fields.add("fstatus");
		fields.add("fbillid");
		fields.add("fentryid");
		fields.add("fisnew");
		
		Map<String, String> colFieldMap = balanceTB.getColFieldMap();
		// Occ columns pass through parse2SnapName for both the column and its field, so they match
		// snapshot names; cover columns are used as they are.
		for(String occ : occCol4Update){
			cols.add(BalanceTB.parse2SnapName(occ));
			fields.add(BalanceTB.parse2SnapName(colFieldMap.get(occ)));
		}
		
		for(String cover : coverCol4Update){
			cols.add(cover);
			fields.add(colFieldMap.get(cover));
		}
		
		String type = balanceTB.getType();
		if("period".equals(type)){
			String periodCol = balanceTB.getPeriodCol();
			cols.add(periodCol);
			fields.add(colFieldMap.get(periodCol));
			String periodIdCol = balanceTB.getPeriodIdCol();
			// The period id column is added only for policy "2", the same case in which
			// parsePeriodCols maps it to a source field.
			if(StringUtils.isNotBlank(periodIdCol) && "2".equals(periodPolicy)){
				cols.add(periodIdCol);
				fields.add(colFieldMap.get(periodIdCol));
			}
		}
		
		insertCols = Collections.unmodifiableList(cols);
		insertFields = Collections.unmodifiableList(fields);
	}
	
	public List<String> getInsertCols(){
		return insertCols;
	}
	
	public List<String> getInsertFields(){
		return insertFields;
	}
	
	public Set<String> getOccCol4Update() {
		return occCol4Update;
	}

	public Set<String> getRollback() {
		return rollback;
	}

	public String getEntryName() {
		return entryName;
	}
	
	/**
	 * With entryName "entry" this gives "entry.id"; a null entryName means no mapped source field
	 * lies in an entry, so the header id is used.
	 */
	public String getEntryPkName(){
		if(entryName == null){
			return "id";
		}
		return entryName + ".id";
	}

	public List<String> getUpdateKeyCol() {
		return updateKeyCol;
	}
	
	private void initRule(BalanceUpdateRuleElement ruleElement) {
		BalanceMonitorLog.info("开始初始化规则，" + (ruleElement != null ? ruleElement.getId() : "规则为空"));
		// **************单据源字段基础信息解析

		entityNumber = ruleElement.getSourceEntityNumber();
		ruleNo = ruleElement.getNumber();
		id = ruleElement.getId();

		// 更新动作，多个用逗号分割
		String actions = ruleElement.getUpdate();
		// Both action lists are comma separated and blank items are dropped by toSet, so
		// "audit,,submit" gives {audit, submit}.
		if (StringUtils.isNotBlank(actions)) {
			String[] updateKeys = actions.split(",");
			update = toSet(updateKeys);
		} else {
			update = Collections.emptySet();
		}
		// 回滚动作
		actions = ruleElement.getRollback();
		if (StringUtils.isNotBlank(actions)) {
			String[] rollbackKeys = actions.split(",");
			rollback = toSet(rollbackKeys);
		} else {
			rollback = Collections.emptySet();
		}
		// 规则状态
		sysEnable = "0".equals(ruleElement.getSysStatus());
		custEnable = "1".equals(ruleElement.getCustStatus());
		
		updateType = "0".equals(ruleElement.getUpdateType()) ? 1 : -1;

		balanceNo = ruleElement.getBalanceTableNumber();
		// The balance table must be loaded before any parse step below, since they all read its
		// columns and type.
		balanceTB = BalanceTB.getBalanceTB(balanceNo);
		
		//规则兼容
		handleCompatible(ruleElement);
		// 单据上的过滤条件
		parseFilter(ruleElement);
		// 目标列和源列的匹配关系
		parseTargetSrcColMap(ruleElement);
		
		// Must come after parseTargetSrcColMap and before parseSrcColFullNameMap, which resolves
		// the values of both periodColMap and targetSrcColMap.
		parsePeriodCols(ruleElement);

		// 源列的元数据全名
		parseSrcColFullNameMap();
		// 发生列、覆盖列、rdd列
		parseUpdateCols();
		// parseUpdateCols and parseUpdateKeyCol both depend on targetSrcColMap being set.
		parseUpdateKeyCol();
		
		sortCols = ruleElement.getSortEntryRows();
		
		// Last, because it reads the occ and cover sets and periodPolicy.
		setInsertCols();
		BalanceMonitorLog.info("规则初始化成功");
	}
	
	/**
	 * 期间字段映射及期间计算策略
	 * @param ruleElement
	 */
	private void parsePeriodCols(BalanceUpdateRuleElement ruleElement){
		Map<String,String> localPeriodColMap = new HashMap<>(4);
		if ("period".equals(balanceTB.getType())){
			periodPolicy = ruleElement.getPeriodFilterType();
			// A code other than "0" to "3" leaves perCalPolicy null and the map empty.
			switch (periodPolicy) {
			case "3":
				perCalPolicy = new CalPeriodToZero();
				break;
			case "2":
				
				String periodIdCol = balanceTB.getPeriodIdCol();
				if(periodIdCol != null){
					localPeriodColMap.put(periodIdCol, ruleElement.getPeriodField());
				}
				// The year and month are read through the period field, e.g. period field "period"
				// and year field "year" give "period.year".
				localPeriodColMap.put("per_year", ruleElement.getPeriodField()+'.'+ruleElement.getYearField());
				localPeriodColMap.put("per_month", ruleElement.getPeriodField()+'.'+ruleElement.getMonthField());
				perCalPolicy = new CalPeriodByPeriod();
				break;
			case "1":
				localPeriodColMap.put("per_date", ruleElement.getBizDateField());
				perCalPolicy = new CalPeriodByDate();
				break;
			case "0":
				localPeriodColMap.put("per_year", ruleElement.getYearField());
				localPeriodColMap.put("per_month", ruleElement.getMonthField());
				perCalPolicy = new CalPeriodByYearMonth();
				break;
			default:
				break;
			}
		}
		
		// Tables of any other type get an empty map.
		periodColMap = Collections.unmodifiableMap(localPeriodColMap);
	}
	
	
	private void parseUpdateKeyCol() {
		List<String> balanceKeyCols = balanceTB.getKeyCols();
		
		// Keeps only key columns that have a direct (value type "0") mapping, in the table's key
		// order.
		List<String> localCols = new ArrayList<>(balanceKeyCols.size());
		for(String keyCol : balanceKeyCols){
			if(targetSrcColMap.containsKey(keyCol)){
				localCols.add(keyCol);
			}
		}
		
		updateKeyCol = Collections.unmodifiableList(localCols);
    }
	
	private Set<String> toSet(String[] keys){
		// Blank keys are skipped and duplicates collapse, so the result can be empty.
		Set<String> tempSet = new HashSet<String>(keys.length);
		for (String key : keys) {
			if (StringUtils.isNotBlank(key)) {
				tempSet.add(key);
			}
		}
		return Collections.unmodifiableSet(tempSet);
	}
	
	private void parseUpdateCols(){
		Set<String> occCols = balanceTB.getColsByDataType(BizDataType.OCC,BizDataType.INIT,BizDataType.IN,BizDataType.OUT);
		Set<String> coverCols = balanceTB.getColsByDataType(BizDataType.COVER);
		Set<String> rddCols = balanceTB.getColsByDataType(BizDataType.RDD);
		Set<String> occCol4UpdateSet = new HashSet<String>(occCols.size());
		Set<String> coverCol4UpdateSet = new HashSet<String>(coverCols.size());
		Set<String> rddCol4UpdateSet = new HashSet<String>(rddCols.size());
		// Each target column lands in at most one set, checked in the order occ, cover, rdd;
		// mapped columns of other types, such as key columns, are ignored here.
		for(String targetCol : targetSrcColMap.keySet()){
			if(occCols.contains(targetCol)){
				occCol4UpdateSet.add(targetCol);
			} else if (coverCols.contains(targetCol)){
				coverCol4UpdateSet.add(targetCol);
			} else if (rddCols.contains(targetCol)){
				rddCol4UpdateSet.add(targetCol);
			}
		}
		
		// A rule with no mapped occ-type column is rejected, because it would have nothing to
		// accumulate.
		if(occCol4UpdateSet.isEmpty()){
			throw new KDBizException(ResManager.loadResFormat("余额更新规则【%1】至少需要配置一个发生数据字段", "UpdateRule_4","bos-biz-balance",
					getRuleNo()));
		}
		occCol4Update = Collections.unmodifiableSet(occCol4UpdateSet);
		coverCol4Update = Collections.unmodifiableSet(coverCol4UpdateSet);
		rddCol4Update = Collections.unmodifiableSet(rddCol4UpdateSet);
	}
	
	// 变更为单据全名
	private void parseSrcColFullNameMap() {
		Map<String, String> localSrcCols = new HashMap<String, String>(36);
		MainEntityType srcEntity = MetadataServiceHelper.getDataEntityType(entityNumber);
		// srcNumberCol stays null when the source entity is not a bill type.
		if(srcEntity instanceof BillEntityType){
			srcNumberCol = ((BillEntityType)srcEntity).getBillNo();
		}
		
		Collection<String> values = targetSrcColMap.values();
		for (String col : values) {
			// Keys are the configured names as written, so callers can look up a mapping value
			// directly to get its full path.
			localSrcCols.put(col, getColFullName(srcEntity, col));
		}
		
		values = periodColMap.values();
		for (String col : values) {
			localSrcCols.put(col, getColFullName(srcEntity, col));
		}
		
		srcColFullNameMap = Collections.unmodifiableMap(localSrcCols);
	}
	
	// 维度字段中存在取值类型为5的映射时返回false
	private boolean isMatchAll(List<BalanceFieldMapItem> items, Set<String> keyCols) {
		for(BalanceFieldMapItem item : items){
			if(keyCols.contains(item.getTargetField()) && "5".equals(item.getValType())){
				return false;
			}
		}
		return true;
	}

	private void handleCompatible(BalanceUpdateRuleElement ruleElement) {
		// Copied into a new set so adding the cover columns leaves the table's own occ set
		// unchanged.
		Set<String> occEntryCols = new HashSet<>(balanceTB.getOccCols());
		occEntryCols.addAll(balanceTB.getCoverCols());
		
		RuleCompatibleUtil.handleCompatible(ruleElement,balanceTB.getKeyCols(),occEntryCols);
	}
	
	// 余额字段_单据全名
	private void parseTargetSrcColMap(BalanceUpdateRuleElement ruleElement) {
		BalanceFieldMapPolicy colsMap = ruleElement.getFieldMapPolicy();
		// 字段映射明细
		List<BalanceFieldMapItem> items = colsMap.getBalanceFieldMapItems();
		
		Map<String,String> localColsMap = new HashMap<>(items.size());
		List<String> localDefValCols = new ArrayList<>();
		// 可用量计算公式
		Map<String,String> localQtyFormula = new HashMap<>(items.size());
		
		String billCol = null;
		String balCol = null;
		String valType = null;
		
		Set<String> localExtCols = new HashSet<>();
    	Set<String> keyCols = new HashSet<>(balanceTB.getKeyCols());
    	Set<String> occCols = balanceTB.getOccCols();
    	matchAll = isMatchAll(items, keyCols);
		
		for(BalanceFieldMapItem item : items){
			
			balCol = item.getTargetField();
			billCol = item.getSourceField();
			valType = item.getValType();
			
			// Value type "0" is a direct source mapping and "4" a default value column; other
			// types add nothing to these maps.
			if("0".equals(valType)){
				localColsMap.put(balCol, billCol);
				// Quantity formulas are collected only when some key column uses value type "5".
				if(!matchAll && occCols.contains(balCol)){
					addQtyConf(localQtyFormula,localExtCols,item);
				}
			} else if ("4".equals(valType)){
				localDefValCols.add(balCol);
			}
		}
		targetSrcColMap = Collections.unmodifiableMap(localColsMap);
		qtyCalConf = Collections.unmodifiableMap(localQtyFormula);
		defValCols = Collections.unmodifiableList(localDefValCols);
		
		// Formula variables that are themselves mapped balance columns are removed. Example:
		// formula "qty - lockqty" with only qty mapped leaves extCols {lockqty}.
		for(String balField : localColsMap.keySet()){
			localExtCols.remove(balField);
		}
		extCols = Collections.unmodifiableSet(localExtCols);
	}

	public List<String> getDefValCols(){
		return defValCols;
	}
	
	private void addQtyConf(Map<String, String> localQtyFormula,Set<String> localFormulaCols,BalanceFieldMapItem item){
		String balCol = item.getTargetField();
		if(balanceTB.getOccCols().contains(balCol)){
			BalanceFormula sortQtyFormula = item.getOccAvbQtyFormula();
			if(sortQtyFormula != null){
				String expression = sortQtyFormula.getExpression();
				// A missing or blank formula maps the column to itself, so its own value is used
				// as the quantity.
				if(StringUtils.isBlank(expression)){
					localQtyFormula.put(balCol, balCol);
				} else {
					localQtyFormula.put(balCol, expression);
					// Every variable named in the expression is recorded so it can later be
					// removed from or kept in extCols.
					String[] varCols = FormulaEngine.extractVariables(expression);
					for(String varCol : varCols){
						localFormulaCols.add(varCol);
					}
				}
			} else {
				localQtyFormula.put(balCol, balCol);
			}
		}
	}

	private void parseFilter(BalanceUpdateRuleElement ruleElement) {
		BalanceCondition condition = ruleElement.getDfPolicy()
				.getBalanceCondition();
		// Without a condition or filter condition, filter stays null, meaning the rule has no
		// extra bill filter.
		if (condition == null) {
			return;
		}
		FilterCondition fc = condition.getFilterCondition();
		if (fc == null) {
			return;
		}
		FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(ruleElement.getSourceEntityNumber()),fc);
		fb.buildFilter();
		filter = fb.getQFilter();
	}
	
	public QFilter getFilter() {
        return filter;
    }

	public Map<String, String> getTargetSrcColMap() {
		return targetSrcColMap;
	}

	/**
	 * Only update actions count as forward; isMatchUpdate also accepts rollback actions.
	 */
	public boolean isForwardOp(String op) {
		return update.contains(op);
	}
	
	public int getUpdateType(){
		return updateType;
	}

	public Map<String, String> getSrcColFullNameMap() {
		return srcColFullNameMap;
	}
	
	public String getRuleNo() {
		return ruleNo;
	}
	
	/**
	 * Resolves a source field to its path from the main entity. Example: "qty" in entry "entry"
	 * first becomes "entry.qty"; the next parent is the main entity, so "entry" is recorded as the
	 * entry name and "entry.qty" returned. A header field returns unchanged, and a suffix after
	 * the first dot such as "material.number" is ignored for the lookup.
	 */
	private String getColFullName(MainEntityType srcEntity,String colName) {
		String simpleName = colName;
		int index = colName.indexOf(".");
		if(index > 0){
			simpleName = colName.substring(0,index);
		}
		
		IDataEntityProperty pro = srcEntity.findProperty(simpleName);
		if(pro == null){
			throw new KDBizException(ResManager.loadResFormat("余额更新规则【%1】，字段映射解析错误:元数据【%2】不存在字段【%3】，请检查元数据或更新规则是否配置正确", "UpdateRule_1","bos-biz-balance",
					ruleNo,srcEntity.getName(),colName));
		}
		IDataEntityType parent = null;
		int count = 0;
		do {
			// Walks up at most five parent levels (count 0 to 4); a deeper field raises the second
			// error below.
			parent = parent == null ? pro.getParent() : parent.getParent();
			if (parent instanceof MainEntityType) {
				if(count > 0){
					// 字段来自分录时，取其所在分录的全名
					String currentEntryName = simpleName.substring(0, simpleName.lastIndexOf("."));
					checkAndUpdateEntryName(currentEntryName);
				}
				return colName;
			}
			colName = parent.getName() + "." + colName;
			simpleName = parent.getName() + "." + simpleName;
		} while (++count <= 4);
		throw new KDBizException(ResManager.loadResFormat("余额更新规则【%1】，元数据【%2】循环解析字段【%3】错误，请检查元数据或更新规则是否配置正确", "UpdateRule_2","bos-biz-balance",
				ruleNo,srcEntity.getName(),colName));
	}
	
	/**
	 * Source fields may come from one entry or its nested entries; the longer path wins, so
	 * "entry" and "entry.subentry" keep "entry.subentry". The dot in the prefix check keeps
	 * "entry" from matching "entry2", which throws.
	 */
	private void checkAndUpdateEntryName(String currentEntryName) {
		if(currentEntryName == null){
			return;
		}
		
		if(entryName == null){
			entryName = currentEntryName;
			return;
		}
		
		if(entryName.equals(currentEntryName)
				|| entryName.startsWith(currentEntryName + ".")
				|| currentEntryName.startsWith(entryName + ".")){
			entryName = entryName.length() > currentEntryName.length() ? entryName : currentEntryName;
			return;
		}
		
		throw new KDBizException(ResManager.loadResFormat("余额更新规则【%1】，字段映射来源单据字段不能同时来自两个不同的分录【%2】【%3】", "UpdateRule_3","bos-biz-balance",
				ruleNo,entryName,currentEntryName));
	}
	
	public BalanceTB getBalanceTB() {
		return balanceTB;
	}

	// 适配更新动作
	public boolean isMatchUpdate(String op) {
		return update.contains(op) || rollback.contains(op);
	}
	
	public String getEntityNumber() {
		return entityNumber;
	}
	

	public Set<String> getUpdate() {
		return update;
	}
	
	@Override
	public String toString() {
		return "UpdateRule [entityNumber=" + entityNumber + ", ruleNo="
				+ ruleNo + "]";
	}

	public String getBalanceNo() {
		return balanceNo;
	}
	
	public String getSrcNumberCol(){
		return srcNumberCol;
	}
	
	
	public Map<String,UpdateCol> getGroupUpdateCols() {
		// Looks up each occ and cover column's table in colTbMap and creates one UpdateCol per
		// table the first time it appears.
		Map<String,UpdateCol> tbCols = new HashMap<>(2);
		
		Set<String> occCols = getOccCol4Update();
		Map<String, String> colTbMap = balanceTB.getColTbMap();
		
		String tb = null;
		UpdateCol cols = null;
		for(String occCol : occCols){
			tb = colTbMap.get(occCol);
			cols = tbCols.get(tb);
			if(cols == null){
				cols = new UpdateCol(tb);
				tbCols.put(tb, cols);
			}
			cols.addOccCol(occCol);
		}
		
		Set<String> coverCols = getCoverCol4Update();
		for(String coverCol : coverCols){
			tb = colTbMap.get(coverCol);
			cols = tbCols.get(tb);
			if(cols == null){
				cols = new UpdateCol(tb);
				tbCols.put(tb, cols);
			}
			cols.addCoverCol(coverCol);
		}
		
		return Collections.unmodifiableMap(tbCols);
	}

	public Set<String> getCoverCol4Update() {
		return coverCol4Update;
	}

	/**
	 * Example with fields a, b, c: " INSERT INTO snap (a,b,c) VALUES (?,?,?)"; parameters must be
	 * bound in insertFields order, which is also insertCols order.
	 */
	public String getInsertSql() {
		List<String> insertFields = getInsertFields();
		StringBuilder sql = new StringBuilder(" INSERT INTO ");
		sql.append(balanceTB.getSnapshotTb());
		sql.append(" (").append(StringUtils.join(insertFields, ','));
		sql.append(") VALUES (");
		for(int i = 0; i < insertFields.size(); i++){
			if(i!=0){
				sql.append(',');
			}
			sql.append('?');
		}
		sql.append(')');
		
		return sql.toString();
    }
}
