/*
 * Loads and caches a description of one balance table from runtime metadata, and builds the
 * parameterised UPDATE statements that change its rows. getBalanceTB compares a locally remembered
 * version with the version held by BalanceRuleCacheUtils, and on a mismatch it builds a fresh
 * instance through init. init reads the entity metadata and groups field names by BizDataType from
 * a JSON map. It then derives the sorted key columns, a field-to-alias map and a
 * field-to-table-suffix map, plus the period fields or the key column data types, depending on the
 * table type. getUpdateSql lazily turns these maps into SQL texts, each paired with the ordered
 * field names whose values fill its placeholders.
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
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.util.BalanceMonitorLog;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.BalanceEntity;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.RuntimeBalanceInfoMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances are created only through getBalanceTB and the private constructor, and each one is
 * read-only after init except for the two lazily filled SQL maps.
 */
public class BalanceTB implements Serializable {

    private static final long                serialVersionUID             = 1L;

    /**
     * Keyed by CacheKeyUtil.getAcctId() followed by the balance table number, so the same number
     * under different accounts gets separate instances.
     */
    private static Map<String, BalanceTB>    CACHE_TB                     = new ConcurrentHashMap<>();

    /**
     * Holds, under the same key as CACHE_TB, the version last taken from BalanceRuleCacheUtils,
     * and each lookup compares it with the shared version to decide whether the cached instance is
     * stale.
     */
    private static Map<String, Long>         CACHE_TB_VERSION             = new ConcurrentHashMap<>();

    /**
     * Stays -1 only until getBalanceTB assigns the version that triggered this instance's build,
     * which happens before init runs.
     */
    private Long                             version                      = -1L;

    private String                           name;

    private DBRoute                          dbRoute;

    private String                           tb;

    private String                           snapshotTb;

    /**
     * Holds the DIM and MAIN fields, sorted by name and unmodifiable. For realtime tables they are
     * also the columns whose data types init reads.
     */
    private List<String>                     keyCols;

    /**
     * Maps each entity field name to its alias, and the alias is the column name written into
     * every generated SQL statement.
     */
    private Map<String, String>              colFieldMap;

    private String                           mainOccCol;

    /**
     * period 期间余额表，realtime 实时余额表
     */
    private String                           type;

    /**
     * 期间字段
     */
    private String                           periodCol;

    /**
     * Set only for period tables that declare a PERID field, and null otherwise.
     */
    private String                           periodIdCol;

    /**
     * 结束期间字段
     */
    private String                           endPeriodCol;

    /**
     * Maps each BizDataType to the field names declared with it, and is built once by loadBizData
     * from the metadata JSON.
     */
    private Map<BizDataType, Set<String>>    colType;

    /**
     * 字段对应的表名后缀
     */
    private Map<String, String>              colTbMap;

    /**
     * 余额表是否启用
     */
    private boolean                          enable;

    private String                           snapshotPolicy;

    /**
     * 插件类名列表
     */
    private List<String>                     plugins;

    /**
     * Filled only for realtime tables, so it stays null for period tables.
     */
    private Map<String, DataType>            keyColType;

    /**
     * Lazily built by getUpdateSqlWithCoverCol. A version change yields a new instance, so this
     * map is never rebuilt for a changed table.
     */
    private Map<String, List<String>>        updateSqlWithCoverCol;

    private Map<String, List<String>>        updateSqlWithOutCoverCol;

    /**
     * Returns a new mutable set holding the union of the fields of every given type, and skips
     * types that have no entry. A null or empty varargs array gives an empty set. Example: DIM
     * {lot, material} and MAIN {org} give {lot, material, org}.
     */
    public Set<String> getColsByDataType(BizDataType... types) {
        Set<String> cols = new HashSet<>(8);
        if (types != null) {
            Set<String> tempCols = null;
            for (BizDataType type : types) {

                tempCols = colType.get(type);
                if (tempCols != null && !tempCols.isEmpty()) {
                    cols.addAll(tempCols);
                }
            }
        }

        return cols;
    }

    public String getPeriodCol() {
        return periodCol;
    }

    public String getPeriodIdCol() {
        return periodIdCol;
    }

    public String getEndPeriodCol() {
        return endPeriodCol;
    }

    public Map<String, DataType> getKeyColType() {
        return keyColType;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * Returns null when this process has not yet looked up the table under the current account.
     */
    public static Long getLocalVersion(String balanceTb) {
        String cacheKey = CacheKeyUtil.getAcctId() + balanceTb;
        return CACHE_TB_VERSION.get(cacheKey);
    }

    /**
     * Callers get either the cached instance or a freshly built one. A build error thrown from
     * init leaves nothing in CACHE_TB, but the version entry has already been updated.
     */
    public static BalanceTB getBalanceTB(String balanceTb) {
        String cacheKey = CacheKeyUtil.getAcctId() + balanceTb;
        Long localVersion = getLocalVersion(balanceTb);
        Long cacheVersion = BalanceRuleCacheUtils.getBalTBVersion(balanceTb);
        // A null shared version means the shared entry was removed. The local instance is dropped
        // and the version returned by updateBalVersion becomes the local one.
        if (cacheVersion == null) {
            // 这种情况下缓存被清空删除
            CACHE_TB.remove(cacheKey);
            localVersion = BalanceRuleCacheUtils.updateBalVersion(balanceTb);
            CACHE_TB_VERSION.put(cacheKey, localVersion);
        } else if (!cacheVersion.equals(localVersion)) {
            // 数据发生变更，清除缓存且将版本信息更新到本地
            CACHE_TB.remove(cacheKey);
            localVersion = cacheVersion;
            CACHE_TB_VERSION.put(cacheKey, localVersion);
        }

        BalanceTB tb = CACHE_TB.get(cacheKey);
        if (tb == null) {
            // The version is set before init so that equals and hashCode, which use it, see the
            // build version.
            tb = new BalanceTB();
            tb.version = localVersion;
            tb.init(balanceTb);
            CACHE_TB.put(cacheKey, tb);
        }

        return tb;
    }

    private BalanceTB() {

    }

    /**
     * Besides returning the runtime balance info, this sets the type field as a side effect, so it
     * must run before anything that reads type. Only "period" and "realtime" are accepted, and any
     * other value raises a KDBizException.
     */
    private RuntimeBalanceInfoMeta getBalanceInfo(String balanceTb) {
        String id = new MetadataReader().loadIdByNumber(balanceTb, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        BalanceEntity entity = (BalanceEntity) meta.getRootEntity();
        RuntimeBalanceInfoMeta balMeta = entity.buildBalanceInfoMeta(meta);
        type = entity.getBalanceType();
        if (!"period".equals(type) && !"realtime".equals(type)) {
            throw new KDBizException(
                ResManager.loadResFormat("不支持的余额类型type = %1", "BalanceTB_0", "bos-biz-balance", type));
        }
        return balMeta;
    }

    public String getType() {
        return type;
    }

    private void init(String balanceTb) {

        BalanceMonitorLog.info("开始初始化余额表，" + balanceTb);

        RuntimeBalanceInfoMeta info = getBalanceInfo(balanceTb);

        if (info == null) {
            throw new KDBizException(
                ResManager.loadResFormat("余额表【%1】不存在", "BalanceTB_1", "bos-biz-balance", balanceTb));
        }
        this.name = balanceTb;
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(name);
        this.dbRoute = DBRoute.of(entityType.getDBRouteKey());
        this.tb = info.getTableName();
        this.snapshotTb = info.getSnapshotTable();
        this.snapshotPolicy = info.getSnapshotPolicy();
        // The table counts as enabled only when both the system status and the custom status are
        // "0".
        this.enable = "0".equals(info.getSysStatus())
            && "0".equals(info.getCustStatus());

        this.colType = loadBizData(info.getFieldsXML());

        List<String> localDimCols = new ArrayList<>(16);
        localDimCols.addAll(getColsByDataType(BizDataType.DIM, BizDataType.MAIN));
        // Sorting gives a fixed column order no matter how the HashSets iterate. Example: MAIN
        // {org} and DIM {material, lot} give [lot, material, org].
        Collections.sort(localDimCols);
        this.keyCols = Collections.unmodifiableList(localDimCols);

        Map<String, IDataEntityProperty> cols = entityType.getAllFields();
        Map<String, String> colMap = new HashMap<>(cols.size());
        Map<String, String> colTbMap = new HashMap<>(cols.size());
        String group = null;
        for (IDataEntityProperty col : cols.values()) {
            colMap.put(col.getName(), col.getAlias());
            group = col.getTableGroup();
            // A field with no table group maps to "", which marks the main table. A group "a" maps
            // to "_a", and appending it to tb names that extension table.
            colTbMap.put(col.getName(), group == null ? "" : "_" + group);
        }
        this.colFieldMap = Collections.unmodifiableMap(colMap);
        this.colTbMap = Collections.unmodifiableMap(colTbMap);

        parsePlugins(info.getPluginClass());
        this.mainOccCol = info.getMainOccCol();

        // Period tables must declare PER and ENDPER fields, or the build fails, while PERID is
        // optional.
        if ("period".equals(type)) {
            Set<String> col = getColsByDataType(BizDataType.PER);
            if (col.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("余额表【%1】不存在期间字段，请检查元数据", "BalanceTB_2",
                    "bos-biz-balance", balanceTb));
            }

            // Uses the first element that the set yields.
            this.periodCol = (String)col.toArray()[0];

            col = getColsByDataType(BizDataType.ENDPER);
            if (col.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("余额表【%1】不存在结束期间字段，请检查元数据",
                    "BalanceTB_3", "bos-biz-balance", balanceTb));
            }
            this.endPeriodCol = (String)col.toArray()[0];

            col = getColsByDataType(BizDataType.PERID);
            if (!col.isEmpty()) {
                this.periodIdCol = (String)col.toArray()[0];
            }
        } else if ("realtime".equals(type)) {
            Map<String, DataType> localKeyColType = new HashMap<>(32);
            // The filter "1" = 2 matches no rows, so only the row metadata of the query is used,
            // to record each key column's data type.
            String selectCols = String.join(",", keyCols);
            // 查询一个恒为空的结果集，仅用于获取维度字段的数据类型
            try (DataSet data = QueryServiceHelper.queryDataSet("kd.bos.biz.balance.model.BalanceTB.init", name, selectCols,
                new QFilter("1", "=", 2).toArray(), null)) {
                RowMeta rowMeta = data.getRowMeta();
                for (String keyCol : keyCols) {
                    localKeyColType.put(keyCol, rowMeta.getField(keyCol).getDataType());
                }
            }
            keyColType = Collections.unmodifiableMap(localKeyColType);
        }

        BalanceMonitorLog.info("余额表初始化成功");

    }

    public String getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public String getMainOccCol() {
        return mainOccCol;
    }

    /**
     * The JSON maps field name to type code, and this inverts it into type to field names.
     * Example: {"a":"x","b":"x"} gives {BizDataType.getType("x"): {a, b}}.
     */
    private Map<BizDataType, Set<String>> loadBizData(String fieldsXML) {
        Map<String, String> dataMap = SerializationUtils.fromJsonString(fieldsXML, Map.class);
        Map<BizDataType, Set<String>> result = new HashMap<>(8);
        BizDataType bizType = null;
        Set<String> cols = null;
        for (Map.Entry<String, String> data : dataMap.entrySet()) {
            bizType = BizDataType.getType(data.getValue());
            cols = result.get(bizType);
            if (cols == null) {
                cols = new HashSet<>();
                result.put(bizType, cols);
            }
            cols.add(data.getKey());
        }

        return result;

    }

    /**
     * A blank plugin string yields an empty list. Otherwise the JSON array of class names is
     * parsed and wrapped unmodifiable.
     */
    private void parsePlugins(String plugins) {
        if (!StringUtils.isBlank(plugins)) {
            List<String> tempPlugins = SerializationUtils.fromJsonStringToList(plugins, String.class);
            this.plugins = Collections.unmodifiableList(tempPlugins);
        } else {
            this.plugins = Collections.emptyList();
        }
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getColFieldMap() {
        return colFieldMap;
    }

    public String getName() {
        return name;
    }

    public String getTb() {
        return tb;
    }

    public String getSnapshotTb() {
        return snapshotTb;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public List<String> getKeyCols() {
        return keyCols;
    }

    public Set<String> getOccCols() {
        return getColsByDataType(BizDataType.OCC);
    }

    public Set<String> getCoverCols() {
        return getColsByDataType(BizDataType.COVER);
    }

    /**
     * Appends the snapshot suffix, so "t" becomes "t_sp".
     */
    public static String parse2SnapName(String name) {
        return name + "_sp";
    }

    /**
     * Hashing, like equals, uses only name and version, so two builds of the same table at the
     * same version compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BalanceTB other = (BalanceTB)obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }

    public boolean isEnable() {
        return enable;
    }

    public Map<String, String> getColTbMap() {
        return colTbMap;
    }

    /**
     * 获取余额表更新的sql
     * 
     * @param needCoverCols 是否更新覆盖字段
     * @return sql 与其参数字段的映射
     */
    public Map<String, List<String>> getUpdateSql(boolean needCoverCols) {
        // Each variant is built once per instance. In every entry the list gives, in order, the
        // field names whose values bind to the statement's placeholders.
        return needCoverCols ? getUpdateSqlWithCoverCol() : getUpdateSqlWithOutCoverCol();
    }

    private Map<String, List<String>> getUpdateSqlWithCoverCol() {
        if (updateSqlWithCoverCol == null) {
            updateSqlWithCoverCol =
                "period".equals(type) ? getPeriodUpdateSql(true) : getRealUpdateSql(true);
        }
        return updateSqlWithCoverCol;
    }

    private Map<String, List<String>> getUpdateSqlWithOutCoverCol() {
        if (updateSqlWithOutCoverCol == null) {
            updateSqlWithOutCoverCol =
                "period".equals(type) ? getPeriodUpdateSql(false) : getRealUpdateSql(false);
        }
        return updateSqlWithOutCoverCol;
    }

    /**
     * Groups OCC fields, and COVER fields when asked, by table suffix, then emits one statement
     * per group. The blank suffix, which includes null, targets the main table by fkeycol, and any
     * other suffix targets that extension table. occCols is passed on so concatSet knows which
     * fields are increments.
     */
    private Map<String, List<String>> getRealUpdateSql(boolean needCoverCols) {

        Map<String, List<String>> colsGroup = new HashMap<>(4);
        Set<String> occCols = getColsByDataType(BizDataType.OCC);
        groupCols(colsGroup, occCols);

        if (needCoverCols) {
            Set<String> coverCols = getColsByDataType(BizDataType.COVER);
            groupCols(colsGroup, coverCols);
        }

        Map<String, List<String>> sqls = new HashMap<>(4);
        String tbExt = null;
        List<String> tbCols = null;

        for (Map.Entry<String, List<String>> entry : colsGroup.entrySet()) {
            tbExt = entry.getKey();
            tbCols = entry.getValue();

            if (StringUtils.isBlank(tbExt)) {
                addRealMainTbSql(sqls, tbCols, occCols);
                continue;
            }

            addRealExtTbSql(sqls, tbExt, tbCols, occCols);
        }

        return Collections.unmodifiableMap(sqls);

    }

    /**
     * Example with tb "t_bal", suffix "_a", OCC field q and alias fq: " UPDATE t_bal_a SET fq=fq+?
     * WHERE fid= (SELECT fid FROM t_bal WHERE fkeycol=?)" with parameters [q, keycol]. The
     * subquery finds the main row's fid for the key.
     */
    private void addRealExtTbSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
        Set<String> occCols) {
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb).append(tbExt).append(" SET ");
        concatSet(allCols, occCols, sql);
        sql.append(" WHERE ").append("fid").append("= (SELECT ");
        sql.append("fid").append(" FROM ").append(tb);
        sql.append(" WHERE ").append("fkeycol").append("=?)");

        // The parameter order copies allCols, which is the order concatSet wrote the SET parts in,
        // and keycol is appended last for the WHERE placeholder.
        List<String> cols = new ArrayList<>(allCols);
        cols.add("keycol");
        cols = Collections.unmodifiableList(cols);
        sqls.put(sql.toString(), cols);
    }

    private void addRealMainTbSql(Map<String, List<String>> sqls, List<String> allCols, Set<String> occCols) {
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb).append(" SET ");
        concatSet(allCols, occCols, sql);
        sql.append(" WHERE ").append("fkeycol").append("=?");

        List<String> cols = new ArrayList<>(allCols);
        cols.add("keycol");
        cols = Collections.unmodifiableList(cols);
        sqls.put(sql.toString(), cols);
    }

    /**
     * OCC fields become increments (col=col+?) and all other fields become plain assignments
     * (col=?). Each adds one placeholder, written in allCols order with commas between.
     */
    private void concatSet(List<String> allCols, Set<String> occCols, StringBuilder sql) {
        int i = 0;
        String fcol = null;
        for (String col : allCols) {
            fcol = colFieldMap.get(col);
            if (i > 0) {
                sql.append(',');
            }
            if (occCols.contains(col)) {
                sql.append(fcol).append('=').append(fcol).append("+?");
            } else {
                sql.append(fcol).append('=').append("?");
            }

            i++;
        }
    }

    /**
     * Groups fields by their table suffix from colTbMap and keeps insertion order within each
     * group. A field missing from colTbMap lands under the null key, which the callers' isBlank
     * check treats as the main table.
     */
    private void groupCols(Map<String, List<String>> colsGroup, Collection<String> cols) {
        Map<String, String> colTbMap = getColTbMap();
        String tempTb = null;
        List<String> tempCols = null;
        for (String qtyCol : cols) {
            tempTb = colTbMap.get(qtyCol);
            tempCols = colsGroup.get(tempTb);
            if (tempCols == null) {
                tempCols = new ArrayList<>(16);
                colsGroup.put(tempTb, tempCols);
            }
            tempCols.add(qtyCol);
        }
    }

    /**
     * Uses INIT fields as the quantity fields. For each table group it emits the period statements
     * for that group plus a yearly-total statement. The local variable tb holds a table suffix and
     * hides the field tb, which the helper methods still use as the main table name.
     */
    private Map<String, List<String>> getPeriodUpdateSql(boolean needCoverCols) {
        Map<String, List<String>> colGroup = new HashMap<>(4);
        Set<String> qtyCols = getColsByDataType(BizDataType.INIT);
        groupCols(colGroup, qtyCols);

        if (needCoverCols) {
            Set<String> coverCols = getColsByDataType(BizDataType.COVER);
            groupCols(colGroup, coverCols);
        }

        Map<String, List<String>> sqls = new HashMap<>(4);
        String tb = null;
        List<String> tbCols = null;

        for (Map.Entry<String, List<String>> entry : colGroup.entrySet()) {
            tb = entry.getKey();
            tbCols = entry.getValue();

            if (StringUtils.isBlank(tb)) {
                addPeriodMainTbSql(sqls, tbCols, qtyCols);
            } else {
                addPeriodExtTbSql(sqls, tb, tbCols, qtyCols);
            }

            // colGroup.get(tb) is the same list as tbCols, so the yearly statement covers the same
            // fields as the period statements of this group.
            addYearPeriodSql(sqls, tb, colGroup.get(tb), qtyCols);
        }

        return Collections.unmodifiableMap(sqls);

    }

    /**
     * A statement is emitted only when at least one quantity field has a matching _yearin or
     * _yearout field. It adds to those fields on every row of the key whose period lies in
     * [per_year_start, per_year_end). Example: q with only q_yearin present gives "SET <alias of
     * q_yearin>=<alias of q_yearin> + ? " with parameters [q_in, keycol, per_year_start,
     * per_year_end].
     */
    private void addYearPeriodSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
        Set<String> qtyCols) {
        List<String> setParts = new ArrayList<>(allCols.size() * 2);
        List<String> params = new ArrayList<>(setParts.size() + 3);
        parseSetPartAndParams(allCols, setParts, params, qtyCols);

        if (!params.isEmpty()) {
            String fperiodCol = colFieldMap.get(periodCol);
            StringBuilder sql = new StringBuilder(" UPDATE ");
            sql.append(tb).append(tbExt).append(" SET ");
            sql.append(String.join(",", setParts));

            if (StringUtils.isBlank(tbExt)) {
                sql.append(" WHERE ").append("fkeycol").append("=? AND ");
                sql.append(fperiodCol).append(">=? AND ").append(fperiodCol).append("<?");
            } else {
                sql.append(" WHERE ").append("fid");
                sql.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
                sql.append(" WHERE ").append("fkeycol").append(" = ? AND ");
                sql.append(fperiodCol).append(">=? AND ").append(fperiodCol).append("<?)");
            }
            params.add("keycol");
            params.add("per_year_start");
            params.add("per_year_end");
            sqls.put(sql.toString(), params);

        }
    }

    /**
     * COVER fields are skipped. For each quantity field q, q_yearin is fed from q_in and q_yearout
     * from q_out, and only when that YEAR_IN or YEAR_OUT field exists.
     */
    private void parseSetPartAndParams(List<String> allCols, List<String> setParts, List<String> params,
        Set<String> qtyCols) {
        Set<String> tbYearQtyCols = getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
        String yearCol = null;
        String fyearCol = null;
        for (String col : allCols) {
            if (qtyCols.contains(col)) {
                yearCol = col + "_yearin";
                if (tbYearQtyCols.contains(yearCol)) {
                    fyearCol = colFieldMap.get(yearCol);
                    setParts.add(fyearCol + "=" + fyearCol + " + ? ");
                    params.add(col + "_in");
                }

                yearCol = col + "_yearout";
                if (tbYearQtyCols.contains(yearCol)) {
                    fyearCol = colFieldMap.get(yearCol);
                    setParts.add(fyearCol + "=" + fyearCol + " + ? ");
                    params.add(col + "_out");
                }
            }
        }
    }

    /**
     * Builds two statements for an extension table. The first adds to the quantity, _in, _out and
     * _bal fields in the row of the given period. The second moves the quantity and balance of
     * every later period. COVER fields are overwritten in both.
     */
    private void addPeriodExtTbSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
        Set<String> qtyCols) {
        StringBuilder sql1 = new StringBuilder(" UPDATE ");
        sql1.append(tb).append(tbExt).append(" SET ");

        StringBuilder sql2 = new StringBuilder(" UPDATE ");
        sql2.append(tb).append(tbExt).append(" SET ");

        List<String> paramCols1 = new ArrayList<>(allCols.size() * 4);
        List<String> paramCols2 = new ArrayList<>(allCols.size() * 2);
        Map<String, String> colFieldMap = getColFieldMap();
        String inQtyCol = null;
        String outQtyCol = null;
        String balQtyCol = null;
        String fqtyCol = null;
        String finQtyCol = null;
        String foutQtyCol = null;
        String fbalQtyCol = null;
        String fperiodCol = colFieldMap.get(periodCol);
        int i = 0;
        for (String setCol : allCols) {
            if (i++ > 0) {
                sql1.append(',');
                sql2.append(',');
            }
            if (qtyCols.contains(setCol)) {
                inQtyCol = setCol + "_in";
                outQtyCol = setCol + "_out";
                balQtyCol = setCol + "_bal";
                fqtyCol = colFieldMap.get(setCol);
                finQtyCol = colFieldMap.get(inQtyCol);
                foutQtyCol = colFieldMap.get(outQtyCol);
                fbalQtyCol = colFieldMap.get(balQtyCol);
                sql1.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ?,");
                sql1.append(finQtyCol).append(" = ").append(finQtyCol).append(" + ?,");
                sql1.append(foutQtyCol).append(" = ").append(foutQtyCol).append(" + ?,");
                sql1.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");

                paramCols1.add(setCol);
                paramCols1.add(inQtyCol);
                paramCols1.add(outQtyCol);
                paramCols1.add(balQtyCol);

                sql2.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ?,");
                sql2.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");

                // Both placeholders of the later-period statement take the balance change, so each
                // later period's quantity and balance shift by the same amount.
                paramCols2.add(balQtyCol);
                paramCols2.add(balQtyCol);
            } else {
                sql1.append(colFieldMap.get(setCol)).append(" = ? ");
                sql2.append(colFieldMap.get(setCol)).append(" = ? ");
                paramCols1.add(setCol);
                paramCols2.add(setCol);
            }
        }
        sql1.append(" WHERE ").append("fid");
        sql1.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
        sql1.append(" WHERE ").append("fkeycol").append(" = ? AND ").append(fperiodCol)
            .append(" = ?) ");

        // The last two placeholders of the current-period statement are the key and the exact
        // period. The later-period statement below ends with the same two, but compares the period
        // with ">".
        paramCols1.add("keycol");
        paramCols1.add(periodCol);

        sql2.append(" WHERE ").append("fid");
        sql2.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
        sql2.append(" WHERE ").append("fkeycol").append(" = ? AND ").append(fperiodCol)
            .append(" > ?) ");
        paramCols2.add("keycol");
        paramCols2.add(periodCol);

        paramCols1 = Collections.unmodifiableList(paramCols1);
        paramCols2 = Collections.unmodifiableList(paramCols2);

        // 这个sql更新当前期间
        sqls.put(sql1.toString(), paramCols1);

        // 这个sql更新当前期间以后所有的期间的余额
        sqls.put(sql2.toString(), paramCols2);

    }

    /**
     * Builds one main-table statement for the given period and every later one, using CASE to tell
     * them apart. For quantity field q the parameters are q, q_in, q_out, period, q_in, period,
     * q_out, period, q_bal. Example at period P: on the row for P, fq+=q and the _in and _out
     * fields grow. On later rows, fq+=q+(in−out) and the _in and _out fields stay unchanged. On
     * all these rows the balance field grows by q_bal.
     */
    private void addPeriodMainTbSql(Map<String, List<String>> sqls, List<String> allCols, Set<String> qtyCols) {
        StringBuilder sql = new StringBuilder(" UPDATE ");
        // Each quantity field needs at most nine parameters and the WHERE clause needs two, so
        // this size fits without growing.
        List<String> cols = new ArrayList<>(allCols.size() * 9 + 2);

        sql.append(tb).append(" SET ");

        Map<String, String> colFieldMap = getColFieldMap();
        String inQtyCol = null;
        String outQtyCol = null;
        String balQtyCol = null;
        String fqtyCol = null;
        String finQtyCol = null;
        String foutQtyCol = null;
        String fbalQtyCol = null;

        String fperiodCol = colFieldMap.get(periodCol);

        int i = 0;
        for (String setCol : allCols) {

            if (i++ > 0) {
                sql.append(",");
            }

            if (qtyCols.contains(setCol)) {
                inQtyCol = setCol + "_in";
                outQtyCol = setCol + "_out";
                balQtyCol = setCol + "_bal";
                fqtyCol = colFieldMap.get(setCol);
                finQtyCol = colFieldMap.get(inQtyCol);
                foutQtyCol = colFieldMap.get(outQtyCol);
                fbalQtyCol = colFieldMap.get(balQtyCol);
                // 当前期间的期初不加收入减支出，之后期间的期初都加上收入减支出的变化量
                sql.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ? + ").append("(? - ?) * CASE WHEN ")
                    .append(fperiodCol).append("= ? THEN 0 ELSE 1 END,");

                // 期间等于传入期间时，收入、支出才增加
                sql.append(finQtyCol).append(" = ").append(finQtyCol).append(" + ? * CASE WHEN ").append(fperiodCol)
                    .append("= ? THEN 1 ELSE 0 END,");
                sql.append(foutQtyCol).append(" = ").append(foutQtyCol).append(" + ? * CASE WHEN ").append(fperiodCol)
                    .append("= ? THEN 1 ELSE 0 END,");
                sql.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");

                cols.add(setCol);
                cols.add(inQtyCol);
                cols.add(outQtyCol);
                cols.add(periodCol);
                cols.add(inQtyCol);
                cols.add(periodCol);
                cols.add(outQtyCol);
                cols.add(periodCol);
                cols.add(balQtyCol);
            } else {
                sql.append(colFieldMap.get(setCol)).append(" = ? ");
                cols.add(setCol);
            }

        }
        // Selects every row of the key whose period is at or after the given one. This is why the
        // CASE parts above must tell the current period apart from later ones.
        sql.append(" WHERE ").append("fkeycol").append("=? AND ").append(fperiodCol).append(">=?");
        cols.add("keycol");
        cols.add(periodCol);

        cols = Collections.unmodifiableList(cols);

        sqls.put(sql.toString(), cols);
    }

    /**
     * Returns the internal map itself, not an unmodifiable view, so a caller that changes it
     * changes the column classification that later SQL builds read.
     */
    public Map<BizDataType, Set<String>> getColType() {
        return colType;
    }

}
