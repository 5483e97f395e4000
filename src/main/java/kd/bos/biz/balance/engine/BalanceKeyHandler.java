/*
 * Rebuilds the key string stored in each balance row from the configured key columns, merges rows
 * that now share a key, and points snapshot rows at the new keys. reSetKey reads every balance row
 * and computes its key with calKeyStr. It then deletes duplicate rows, updates the balance table
 * and finally the snapshot table, using batched SQL on the table's database route.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 类说明:余额维度处理
 */
class BalanceKeyHandler {

    /**
     * Recomputes every row's key from the current key columns. The first row seen for a key is
     * kept and later rows with the same key are deleted. Kept rows whose key changed get the new
     * key, and snapshot rows holding the old key are moved to it. Snapshot rows of a deleted
     * row move to the kept row's key.
     */
    public static void reSetKey(BalanceTB balanceTb){
        List<String> keyCols = balanceTb.getKeyCols();
        StringBuilder cols = new StringBuilder();
        cols.append("id");
        cols.append(',').append("keycol");
        cols.append(',').append(StringUtils.join(keyCols,","));
        // No filter is passed, so every row of the balance entity is read; which of several
        // duplicates survives depends on the order in which the query returns rows.
        DataSet balanceData = QueryServiceHelper.queryDataSet(BalanceKeyHandler.class.getName(),
                balanceTb.getName(),cols.toString(),null,null);
        String key = null;
        String oldKey = null;
        Set<Object> deleteId = new HashSet<>();
        Set<String> existKeys = new HashSet<>();
        /**
         * 主键-->新维度
         */
        List<Object[]> params = new ArrayList<>();
        /**
         * 新维度-->老维度
         */
        List<Object[]> spParams = new ArrayList<>();
        Object id = null;
        boolean addSuccess = true;
        try (balanceData) {
            for (Row row : balanceData) {
                key = calKeyStr(row,keyCols);
                oldKey = row.getString("keycol");
                id = row.getLong("id");
                // existKeys.add returns false for a key already seen. For example, if rows 1 and 2
                // both compute 'K' and row 2 is stored with old key 'K2', then row 2 is deleted
                // and the pair ('K','K2') moves its snapshot rows to row 1's key.
                addSuccess = existKeys.add(key);
                // A kept row whose key did not change needs no update.
                if(addSuccess && !key.equals(oldKey)){
                    params.add(new Object[]{key,id});
                    spParams.add(new Object[]{key,oldKey});
                }else if(!addSuccess){
                    //维度存在，待删除
                    deleteId.add(id);
                    if(!key.equals(oldKey)){
                        spParams.add(new Object[]{key,oldKey});
                    }
                }
            }
        }
        if(!deleteId.isEmpty()){
            DeleteServiceHelper.delete(balanceTb.getName(),new QFilter("id","in",deleteId).toArray());
        }
        /**
         * 更新维度
         */
        if(!params.isEmpty()){
            //更新业务实体表
            StringBuilder updateSql = new StringBuilder(" UPDATE ");
            updateSql.append(balanceTb.getTb());
            // Each params entry is {newKey, id}, matching the two placeholders in order.
            updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ").append("fid").append(" = ? ");
            DB.executeBatch(balanceTb.getDbRoute(), updateSql.toString(), params);
        }
        if(!spParams.isEmpty()){
            //更新影响到的流水表数据
            StringBuilder updateSql = new StringBuilder(" UPDATE ");
            updateSql.append(balanceTb.getSnapshotTb());
            // Each spParams entry is {newKey, oldKey}, so every snapshot row holding the old key
            // takes the new one.
            updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ")
                    .append("fkeycol").append(" = ? ");
            DB.executeBatch(balanceTb.getDbRoute(), updateSql.toString(), spParams);
        }
    }

    private static String calKeyStr(Row row,List<String> keyCols){
        // Columns holding the database default value are left out. For key columns a=5 and b at
        // its default this builds 'a:5,', and that text then goes through BalanceUtil.getKeyStr.
        StringBuilder sb = new StringBuilder();
        for (String keyCol : keyCols) {
            Object value = row.get(keyCol);
            if(!BalanceUtil.isDbDefaultValue(value)){
                sb.append(keyCol).append(':').append(value).append(',');
            }
        }
        return BalanceUtil.getKeyStr(sb.toString());
    }
}
