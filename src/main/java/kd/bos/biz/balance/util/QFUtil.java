/*
 * Builds the right-hand side of an SQL id condition from a collection of ids joined by commas.
 */
package kd.bos.biz.balance.util;

import java.util.Collection;

public class QFUtil {

    /**
     * 获取id过滤条件
     * @param ids 单据id
     * @return id过滤条件
     */
    public static String getIdsFilter(Collection<Object> ids) {
        StringBuilder idStr = new StringBuilder();
        int i = 0;
        for (Object billid : ids) {
            if(i != 0) {
                idStr.append(',');
            }
            idStr.append(billid);
            i++;
        }
        // One id yields " = 7", several yield " IN (7,8)", and an empty collection yields " IN
        // ()".
        if(ids.size() == 1) {
            return String.format(" = %s", idStr);
        } else {
            return String.format(" IN (%s)", idStr);
        }
    }

}
