/*
 * Shared names for balance tables: field names paired with their "f"-prefixed table columns, the
 * realtime and period type values, suffixes for in, out, balance and yearly columns, and period
 * field names.
 */
package kd.bos.biz.balance.model;

public interface IBalance {
    String F_ID = "id";
    String TF_ID = "fid";
    String TF_KEY = "fkeycol";
    String F_KEY = "keycol";
    String TYPE_REAL = "realtime";
    String TYPE_PERIOD = "period";
    String SUFFIX_IN = "_in";
    String SUFFIX_OUT = "_out";
    String SUFFIX_BAL = "_bal";
    String SUFFIX_YEAR_OUT = "_yearout";
    String SUFFIX_YEAR_IN = "_yearin";
    String PERIOD_YEAR_START = "per_year_start";
    String PERIOD_YEAR_END = "per_year_end";
    String PER_YEAR = "per_year";
    String PER_MONTH = "per_month";
    String PER_DATE = "per_date";
    String PER_PERIOD = "per_period";

    String IS_UNIQUE_ERROR = "isUniqueError";
}
