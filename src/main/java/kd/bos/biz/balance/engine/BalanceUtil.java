/*
 * Static helpers for the balance engines. They query the source bill rows a rule needs, compute
 * row keys as Base64 SHA-256 digests of non-default column values, build length-limited error text
 * with a trace id and stack frames, and fill null numeric columns with zero. The source query
 * returns the columns billid and entryid, each mapped target and period column under its target
 * alias, then billno and entryseq. The last two are filled with constants when the rule has no
 * number column or no entry.
 */
package kd.bos.biz.balance.engine;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.NumericType;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

class BalanceUtil {

    private static final String AS = " AS ";

    public static String getKeyStr(String message) {
        // SHA-256 over the UTF-8 bytes, Base64-encoded with padding, so every key string is 44
        // characters (32 digest bytes).
        return getSHA256Base64Str(message);
    }

    private static String getSHA256Base64Str(String message) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(String.format("BalanceUtil:[%s] args:[%s]", e.getMessage(), message));
        }
    }

    /**
     * Treats null, a blank string and any BigDecimal numerically equal to zero (0.00 included) as
     * defaults. Any other type counts as default only if its toString is exactly "0": an Integer 0
     * does, but a Double 0.0, which prints as "0.0", does not.
     */
    public static boolean isDbDefaultValue(Object value) {
        if (null == value)
            return true;
        else if (value.getClass() == String.class)
            return StringUtils.isBlank((String)value);
        else if (value.getClass() == BigDecimal.class)
            return ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0;
        else
            return value.toString().equals("0");
    }

    public static DataSet getData(UpdateCtx ctx, UpdateRule rule) {
        return getSrcData(rule, ctx.getBillIds());
    }

    @SuppressWarnings({"unused", "unchecked"})
    private static DataSet getSrcData(UpdateRule rule, Set<Object> billIds) {
        // Restricts rows to the given bill ids, ANDed with the rule's own filter when it has one.
        QFilter fs = new QFilter("id", "in", billIds);
        QFilter ruleFilter = rule.getFilter();
        if (ruleFilter != null) {
            fs.and(ruleFilter);
        }

        // 只查询需要的字段，可以减少DB流出
        String selectCols = getBillCols4Select(rule);
        ORM orm = ORM.create();
        // 分录及其上级实体使用INNER JOIN，其余使用默认JOIN
        final String entryName = rule.getEntryName();
        if (entryName != null) {
            // A joined name gets INNER when it is the entry itself or one of its ancestors: for
            // entry "a.b", both "a.b" and "a" join INNER, so bills without matching entry rows
            // yield no rows; every other join keeps the default.
            orm.hint().setJoinHinter(name -> {
                return !entryName.equals(name) && !entryName.startsWith(name + '.') ? ORMHint.JoinHint.DEFAULT
                    : ORMHint.JoinHint.INNER;
            });
        }
        DataSet srcData =
            orm.queryDataSet("kd.bos.biz.balance.engine.BalanceUtil.getSrcData", rule.getEntityNumber(), selectCols,
                fs.toArray(), null);
        // 补充单号信息
        if (StringUtils.isBlank(rule.getSrcNumberCol())) {
            // Constant columns keep the output shape the same for every rule: '-' as billno when
            // no number column is configured, and 0 as entryseq when the rule has no entry.
            srcData = srcData.addField("'-'", "billno");
        }
        if (rule.getEntryName() == null) {
            srcData = srcData.addField("0", "entryseq");
        }
        return srcData;
    }

    /**
     * @param rule
     * @return
     */
    private static String getBillCols4Select(UpdateRule rule) {
        // Target map keys become aliases and their values are resolved through the full-name map.
        // For example, target map {qty -> f1}, full name f1 -> entry.qty and entry "entry" give
        // "id AS billid,<entry pk> AS entryid,entry.qty AS qty,entry.seq AS entryseq", plus billno
        // when a number column exists.
        StringBuilder srcSelectCols = new StringBuilder();
        Map<String, String> targetSrcColMap = rule.getTargetSrcColMap(); // 目标分录字段与关联字段之间的关系
        Map<String, String> srcColFullNameMap = rule.getSrcColFullNameMap();// 单据字段映射
        srcSelectCols.append("id").append(AS).append("billid");
        srcSelectCols.append(',').append(rule.getEntryPkName()).append(AS).append("entryid");
        String colName = null;
        for (Map.Entry<String, String> col : targetSrcColMap.entrySet()) {
            colName = col.getValue();
            srcSelectCols.append(',').append(srcColFullNameMap.get(colName)).append(AS).append(col.getKey());
        }
        Map<String, String> periodColMap = rule.getPeriodColMap();
        for (Map.Entry<String, String> col : periodColMap.entrySet()) {
            colName = col.getValue();
            srcSelectCols.append(',').append(srcColFullNameMap.get(colName)).append(AS).append(col.getKey());
        }
        // 存在单号字段就查询，不然由调用方填充'-'
        if (StringUtils.isNotBlank(rule.getSrcNumberCol())) {
            srcSelectCols.append(',').append(rule.getSrcNumberCol()).append(AS).append("billno");
        }
        if (rule.getEntryName() != null) {
            srcSelectCols.append(',').append(rule.getEntryName()).append(".seq").append(AS)
                .append("entryseq");
        }
        return srcSelectCols.toString();
    }

    /**
     * 处理信息太长的问题
     * 
     * @param e
     * @param size
     * @return
     */
    public static String parseMsg(Exception e, int size) {
        return parseMsg(e, size, e.getMessage());
    }

    /**
     * 处理信息太长的问题
     * 
     * @param e
     * @param size
     * @return
     */
    public static String parseMsg(Exception e, int size, String shortMsg) {
        // A null short message falls back to the exception's own message.
        if (shortMsg == null) {
            shortMsg = e.getMessage();
        }
        // The text starts with the current trace id, then the message, then one frame per line,
        // each prefixed with " at ".
        StringBuilder msgStr = new StringBuilder("traceId=").append(TraceIdUtil.getCurrentTraceIdString()).append(',');
        msgStr.append(shortMsg);
        StackTraceElement[] stackTrace = e.getStackTrace();
        int i = 0, len = stackTrace.length;
        for (; i < len; i++) {
            // Length is checked before each frame is appended; once it exceeds size, no more frames
            // are added and the text is cut to exactly size.
            if (msgStr.length() > size) {
                break;
            }
            msgStr.append("\r\n at ").append(stackTrace[i]);
        }
        // Example: size 100, with prefix and message taking 80 characters. The first frame brings
        // the length to 150, the next check stops the loop, and the text is cut back to 100, so
        // the last frame may be partial.
        if (msgStr.length() > size) {
            msgStr.setLength(size);
        }
        return msgStr.toString();
    }

    /**
     * Returns values in the order of cols; a name missing from the map yields null at its
     * position.
     */
    public static Object[] parseParams(Map<String, Object> param, List<String> cols) {
        Object[] params = new Object[cols.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = param.get(cols.get(i));
        }
        return params;
    }

    /**
     * Default values are left out of both the hashed text and the value map, so a row with a zero
     * or blank column gets the same key as a row lacking that column. The text follows keyCols
     * order: a="X", b=0 hashes "a:X,", so callers must pass the columns in a consistent order.
     */
    public static Key calKey(Row row, List<String> keyCols) {
    	Map<String, Object> values = new HashMap<>(keyCols.size());
        StringBuilder sb = new StringBuilder();
        for (String keyCol : keyCols) {
            Object value = row.get(keyCol);
            if (!BalanceUtil.isDbDefaultValue(value)) {
                sb.append(keyCol).append(':').append(value).append(',');
                values.put(keyCol, value);
            }
        }
        return new Key(BalanceUtil.getKeyStr(sb.toString()), values);
    }

    /**
     * Keeps every column, in its original order, under its alias; numeric columns are wrapped so
     * that nulls read as 0, e.g. qty becomes "case when qty is Null then 0 else qty end qty".
     */
    public static DataSet handleNullCol(DataSet detail) {
        RowMeta rowMeta = detail.getRowMeta();
        Field[] fields = rowMeta.getFields();
        int i = 0, len = fields.length;
        String[] cols = new String[len];
        DataType type;
        for (; i < len; i++) {
            type = fields[i].getDataType();
            cols[i] = fields[i].getAlias();
            if (type instanceof NumericType) {
                cols[i] = "case when " + cols[i] + " is Null then 0 else " + cols[i] + " end " + cols[i];
            }
        }
        return detail.select(cols);
    }
}
