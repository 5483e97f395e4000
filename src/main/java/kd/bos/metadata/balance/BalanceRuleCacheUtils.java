/*
 * Keeps two kinds of cached state for balance update rules. Version stamps live in the "bpm" app
 * cache, keyed by a fixed prefix plus an entity name; each update stores a fresh id from
 * DB.genGlobalLongId. Rule text lives in the distributed sessionless cache, split into groups
 * whose names begin with the current account id, so each tenant has its own entries. There are
 * three kinds of group: one per rule number, whose entry keys mix a metaType with a caller key;
 * one list grouped by source bill; and one list grouped by balance table. The put methods skip
 * null values, so a get that returns null cannot tell a stored null from a missing entry.
 */
package kd.bos.metadata.balance;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;

/**
 * 反写规则缓存工具类
 */
public class BalanceRuleCacheUtils {
    /**
     * The three group names are joined to the account id by the placeholder formats below; for
     * example, account "A1" and rule number "R01" give the group "A1_BalRule_R01".
     */
    private static final String CACHETYPE_RULELISTBYBILL = "BalRuleList_ByBill";
    private static final String CACHETYPE_RULELISTBYTABLE = "BalRuleList_ByBalTable";
    private static final String CACHETYPE_RULE = "BalRule";
    /**
     * The table and rule version prefixes keep the two stamps apart even when both are stored
     * under the same entity name.
     */
    private static final String TB_CACHE_KEY_PREFIX = "balance_table_";
    private static final String RULE_CACHE_KEY_PREFIX = "balance_rule_";
    private static final String APP_BPM = "bpm";
    private static final String TWO_STR_PLACEHOLDER = "%s_%s";
    private static final String THREE_STR_PLACEHOLDER = "%s_%s_%s";

    /**
     * The new id is stored as the table version, and then updateRuleVersion stamps the rule
     * version under the same name. A balance table change therefore changes both stamps, but only
     * the table version is returned.
     */
    public static Long updateBalVersion(String balEntity) {
        IAppCache cache = AppCache.get(APP_BPM);
        Long version = DB.genGlobalLongId();
        cache.put(TB_CACHE_KEY_PREFIX + balEntity, version);
        updateRuleVersion(balEntity);
        return version;
    }

    /**
     * Only the table stamp is dropped; the rule stamp that updateBalVersion also wrote stays in
     * the cache.
     */
    public static void removeBalVersion(String balEntity) {
        IAppCache cache = AppCache.get(APP_BPM);
        cache.remove(TB_CACHE_KEY_PREFIX + balEntity);
    }

    public static Long getBalTBVersion(String balEntity) {
        IAppCache cache = AppCache.get(APP_BPM);
        return cache.get(TB_CACHE_KEY_PREFIX + balEntity, Long.class);
    }

    public static Long getRuleVersion(String entityName) {
        IAppCache cache = AppCache.get(APP_BPM);
        String key = RULE_CACHE_KEY_PREFIX + entityName;
        return cache.get(key, Long.class);
    }

    /**
     * Each call stores a fresh id under "balance_rule_" + entityName and returns the id it stored.
     * Readers see the new value through getRuleVersion.
     */
    public static Long updateRuleVersion(String entityName) {
        IAppCache cache = AppCache.get(APP_BPM);
        Long version = DB.genGlobalLongId();
        String key = RULE_CACHE_KEY_PREFIX + entityName;
        cache.put(key, version);

        return version;
    }

    /**
     * 获取反写规则缓存，缓存形式：{租户id}_BalRule_{number}
     *
     * @param number   反写规则number
     * @param key      缓存key
     * @param metaType 版本key
     */
    public static String getRuleDistributeCache(String number, String key, int metaType){
        // The group is built the same way as in the put and remove methods below, so all three
        // must keep the same format to reach the same entry.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(THREE_STR_PLACEHOLDER, accountId, CACHETYPE_RULE, number);
        // The cast holds because putRuleDistributeCache only ever stores String values under these
        // groups.
        return (String) cache.get(cacheType, getCacheKey(key, metaType));
    }

    /**
     * 放置反写规则缓存，缓存形式：{租户id}_BalRule_{number}
     *
     * @param number   反写规则number
     * @param key      缓存key
     * @param metaType 版本key
     * @param val      缓存值
     */
    public static void putRuleDistributeCache(String number, String key, int metaType, String val) {
        // A null value is ignored rather than stored, so an entry that already exists is neither
        // replaced nor cleared by a null.
        if (val == null) {
            return;
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(THREE_STR_PLACEHOLDER, accountId, CACHETYPE_RULE, number);
        cache.put(cacheType, getCacheKey(key, metaType), val);
    }

    /**
     * 移除反写规则缓存，缓存形式：{租户id}_BalRule_{number}
     *
     * @param number   反写规则number
     * @param key      缓存key
     * @param metaType 版本key
     */
    public static void removeRuleDistributeCache(String number, String key, int metaType){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(THREE_STR_PLACEHOLDER, accountId, CACHETYPE_RULE, number);
        // Only the single metaType and key entry is removed; the rest of the rule's group stays in
        // place.
        cache.remove(cacheType, getCacheKey(key, metaType));
    }

    /**
     * 移除反写规则缓存，缓存形式：{租户id}_BalRule_{number}
     *
     * @param numbers   多个反写规则number
     */
    public static void removeRuleDistributeCache(String... numbers){
        // One group name is built per number, in the same order, and all of them are removed in a
        // single call. Every entry of each rule is dropped, whatever its key or metaType.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String[] cacheTypes = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++){
            cacheTypes[i] = String.format(THREE_STR_PLACEHOLDER, accountId, CACHETYPE_RULE, numbers[i]);
        }
        cache.remove(cacheTypes);
    }

    /**
     * 获取反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBill
     *
     * @param sourceEntityNumber 来源单据
     */
    public static String getBillRuleListDistributeCache(String sourceEntityNumber){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        // Every source bill of one tenant shares this single group, and the source entity number
        // is the entry key inside it.
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYBILL);
        return (String) cache.get(cacheType, sourceEntityNumber);
    }

    /**
     * 放置反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBill
     *
     * @param sourceEntityNumber 来源单据
     * @param val      缓存值
     */
    public static void putBillRuleListDistributeCache(String sourceEntityNumber, String val){
        if (val == null) {
            return;
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYBILL);
        cache.put(cacheType, sourceEntityNumber, val);
    }

    /**
     * 移除反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBill
     *
     * @param sourceEntityNumber 来源单据
     */
    public static void removeBillRuleListDistributeCache(String sourceEntityNumber){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYBILL);
        cache.remove(cacheType, sourceEntityNumber);
    }

    /**
     * 移除反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBill
     */
    public static void removeBillRuleListDistributeCache(){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYBILL);
        // Removing the whole group clears the cached lists of every source bill for the current
        // account at once.
        cache.remove(cacheType);
    }


    /**
     * 获取反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBalTable
     *
     * @param balanceTableNumber 余额表
     */
    public static String getTableRuleListDistributeCache(String balanceTableNumber){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYTABLE);
        // This mirrors the by-bill lookup, but the entry key is the balance table number inside
        // the tenant's by-table group.
        return (String) cache.get(cacheType, balanceTableNumber);
    }

    /**
     * 放置反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBalTable
     *
     * @param balanceTableNumber 余额表
     * @param val      缓存值
     */
    public static void putTableRuleListDistributeCache(String balanceTableNumber, String val){
        if (val == null) {
            return;
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYTABLE);
        cache.put(cacheType, balanceTableNumber, val);
    }

    /**
     * 移除反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBalTable
     *
     * @param balanceTableNumber 余额表
     */
    public static void removeTableRuleListDistributeCache(String balanceTableNumber){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYTABLE);
        cache.remove(cacheType, balanceTableNumber);
    }

    /**
     * 移除反写规则缓存，缓存形式：{租户id}_BalRuleList_ByBalTable
     */
    public static void removeTableRuleListDistributeCache(){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String accountId = CacheKeyUtil.getAcctId();
        String cacheType = String.format(TWO_STR_PLACEHOLDER, accountId, CACHETYPE_RULELISTBYTABLE);
        // This clears the by-table list of every balance table for the current account.
        cache.remove(cacheType);
    }

    /**
     * The metaType comes first and then the key, after a leading underscore; for example, key
     * "zh_CN" with metaType 2 gives "_2_zh_CN". The same key under two metaTypes therefore gives
     * two separate entries.
     */
    private static String getCacheKey(String key, int metaType){
        return String.format("_%s_%s", metaType, key);
    }
}
